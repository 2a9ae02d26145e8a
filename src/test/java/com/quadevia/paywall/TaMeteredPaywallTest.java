package com.quadevia.paywall;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;
import testsupport.Await;

@RunWith(RobolectricTestRunner.class)
public class TaMeteredPaywallTest {

    private static final String APP_ID = "journalcourier";

    private TaMeteredPaywall paywall;
    private final List<String> events = new CopyOnWriteArrayList<String>();

    @Before
    public void setUp() {
        StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        TaMeteredPaywall.instance = null; // each test starts as a fresh install
        TaMeteredPaywall.initInstance(app, app.getSharedPreferences("ta_metered_paywall", Context.MODE_PRIVATE));
        paywall = TaMeteredPaywall.getInstance();
        paywall.setCallbacks(new TaMeteredPaywallBaseCallbacks() {
            @Override
            public void ta_onInitPaywallSuccess(String appId, String[] params) {
                events.add("init");
            }

            @Override
            public void ta_onInitPaywallError(int status, String appId, String[] params) {
                events.add("initError " + status);
            }

            @Override
            public void ta_onValidationSuccess(String appId, String aci, String[] params) {
                events.add("allowed " + aci);
            }

            @Override
            public void ta_onValidationFail(String appId, String aci, String[] params) {
                events.add("refused " + aci);
            }

            @Override
            public void ta_onValidationError(int status, String appId, String aci, String[] params) {
                events.add("error " + status + " " + aci);
            }
        });
    }

    private String last(int count) throws Exception {
        Await.until(count + " answers", () -> events.size() >= count);
        return events.get(count - 1);
    }

    @Test
    public void initFollowsTheConfigAndValidationRefusesOnceTheMeterIsUsedUp() throws Exception {
        paywall.ta_initPaywall(APP_ID, false, null);
        assertEquals("init", last(1));
        assertEquals(1, paywall.getInitStatus(APP_ID));

        for (int i = 1; i <= 3; i++) {
            paywall.ta_validateContent(APP_ID, "20240115/fullstory/" + i, false, true, null);
            assertEquals("allowed 20240115/fullstory/" + i, last(1 + i));
        }
        paywall.ta_validateContent(APP_ID, "20240115/fullstory/4", false, true, null);
        assertEquals("refused 20240115/fullstory/4", last(5));
    }

    @Test
    public void rulesDecideTheProductTypeAndReadArticlesStayOpen() throws Exception {
        paywall.ta_initPaywall(APP_ID, false, null);
        last(1);

        // "premium" matches the premium rule, which has no free articles
        paywall.ta_validateContent(APP_ID, "20240115/premium/7", false, true, null);
        assertEquals("refused 20240115/premium/7", last(2));

        paywall.ta_validateContent(APP_ID, "20240115/fullstory/8", false, true, null);
        assertEquals("allowed 20240115/fullstory/8", last(3));
        // read before: allowed at once, without asking the service
        assertEquals(2, paywall.ta_validateContent(APP_ID, "20240115/fullstory/8", false, true, null));
        assertEquals("allowed 20240115/fullstory/8", last(4));
    }

    @Test
    public void unknownAppIsRefusedAtInitAndCannotValidate() throws Exception {
        paywall.ta_initPaywall("unknown-app", false, null);
        assertEquals("initError -2", last(1));

        assertEquals(-5, paywall.ta_validateContent("unknown-app", "20240115/fullstory/1", false, true, null));
        assertEquals("error -5 20240115/fullstory/1", last(2));
    }
}
