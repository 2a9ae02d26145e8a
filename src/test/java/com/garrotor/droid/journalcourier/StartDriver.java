package com.garrotor.droid.journalcourier;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServer;
import testsupport.AndroidHost;
import testsupport.AppUser;

/**
 * The start command (mvn -Pstart test; not part of the normal test run): does the host's part of starting the app
 * and nothing more. Starts the stand-in server, launches the manifest's launcher activity, lets the main looper and
 * the background work run, follows each activity started, and when the screen has settled (or -Dstart.wait ms have
 * passed) prints its visible texts and saves it as target/screens/[activity].png. Android's part for the app's
 * services (created, started and bound with their own binders), the user's "Allow" on a runtime-permission request
 * and the web engine's page loads are AndroidHost's; following the activities and reading the screen, AppUser's. With
 * -Dstart.uri=[deep link] the user then leaves the app and opens the link: the activity of the app's VIEW intent
 * filter starts from it (a link into an app never started finds no edition registered, and the app answers with its
 * error).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = {AndroidHost.class, AndroidHost.WebEngine.class})
public class StartDriver {

    private static final long WAIT = Long.getLong("start.wait", 30000);
    /** Settled: nothing changed on the screen for this long (ms), on the real clock and on the app's. */
    private static final long SETTLED = 2000;
    private static final long SETTLED_CLOCK = 15000;
    /** The app's clock moves on by this much (ms) each step, five times the real time a step takes. */
    private static final long STEP = 100;

    @Test
    public void start() throws Exception {
        StandInServer.start();
        String uri = System.getProperty("start.uri", "");
        AppUser user = AppUser.launch();
        boolean settled = settle(user);
        if (!uri.isEmpty()) {
            // the link is opened on a device where the app was started before: the user leaves it, then a link in
            // another app opens it through its VIEW intent filter
            user.leave();
            user.path().add("| " + uri);
            user.open(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            settled = settle(user);
        }

        Activity screen = user.top();
        File png = new File("target/screens/" + screen.getClass().getSimpleName() + ".png");
        save(screen, png);
        StringBuilder out = new StringBuilder("\n==== Start: ").append(String.join(" -> ", user.path())).append('\n');
        out.append("Screen: ").append(screen.getClass().getName())
                .append(settled ? "" : " (still changing after " + WAIT + " ms)").append('\n');
        for (String text : user.texts()) {
            out.append("  ").append(text.replace("\n", "\n  ")).append('\n');
        }
        out.append("PNG: ").append(png.getPath()).append('\n');
        System.out.println(out);
    }

    /**
     * Runs the main looper and the background work, the user following each activity started, until nothing has
     * changed on the screen for a while or the wait is over. False if it never settled.
     */
    private static boolean settle(AppUser user) throws Exception {
        long start = System.currentTimeMillis();
        long changed = start;
        long unchanged = 0;
        String shown = "";
        while (System.currentTimeMillis() - start < WAIT && (unchanged < SETTLED_CLOCK
                || System.currentTimeMillis() - changed < SETTLED)) {
            // the app's clock runs ahead of the real one (a step moves it on by STEP), so that its own timeouts
            // come within the wait
            boolean started = user.step();
            unchanged += STEP;
            Thread.sleep(STEP / 5);
            String texts = String.join("\n", user.texts());
            if (started || !texts.equals(shown)) {
                shown = texts;
                changed = System.currentTimeMillis();
                unchanged = 0;
            }
        }
        return unchanged >= SETTLED_CLOCK && System.currentTimeMillis() - changed >= SETTLED;
    }

    /** Draws the activity's window and the dialogs over it (dimmed behind them, centred) into a PNG. */
    private static void save(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        for (Dialog dialog : AppUser.dialogs(activity)) {
            View window = dialog.getWindow().getDecorView();
            canvas.drawColor(Color.argb(128, 0, 0, 0));
            canvas.save();
            canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }
}
