package com.garrotor.droid.journalcourier.v2.videoplayer.cast;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The item playing on a cast device as the players see it through {@link CastPlayerControl}. This host publishes no
 * cast route that could answer loadMedia, so the item's length is set on the manager itself.
 */
@RunWith(RobolectricTestRunner.class)
public class CastManagerTest {

    @After
    public void forgetTheManager() throws Exception {
        field("instance").set(null, null);
    }

    private static Field field(String name) throws Exception {
        Field field = CastManager.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @Test
    public void anItemAtItsEndFinishesOnceThoughThePlayerAsksForThePositionAgain() throws Exception {
        CastManager.init(RuntimeEnvironment.getApplication());
        final CastPlayerControl control = new CastPlayerControl();
        final List<Integer> finishedAt = new ArrayList<Integer>();
        CastManager.getInstance().addListener(new CastManager.CastManagerListener() {
            @Override
            public void onCastManagerItemFinished() {
                finishedAt.add(control.getCurrentPosition());
            }

            @Override
            public void onCastManagerConnected() {
            }

            @Override
            public void onCastManagerItemPrepared(boolean buffering) {
            }

            @Override
            public void onCastManagerPlayingStatusUpdate(boolean isPlaying) {
            }

            @Override
            public void onCastManagerDisconnected() {
            }
        });
        field("durationMs").setInt(CastManager.getInstance(), 6000);

        control.setPlaying(true);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(7));
        assertEquals(6000, control.getCurrentPosition());
        assertEquals(Collections.singletonList(6000), finishedAt);
    }
}
