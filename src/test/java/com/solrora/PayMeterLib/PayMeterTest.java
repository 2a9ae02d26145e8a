package com.solrora.PayMeterLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;
import testsupport.Await;

@RunWith(RobolectricTestRunner.class)
public class PayMeterTest {

    private PayMeter meter;
    private Delegate delegate;

    /** Keeps the last answer the PayMeter gave. */
    private static final class Delegate implements PayMeterDelegate {
        volatile String event;
        volatile PMErr reason;
        volatile JSONObject dict;

        private void on(String what, JSONObject answer, PMErr error) {
            dict = answer;
            reason = error;
            event = what;
        }

        @Override
        public void payMeterContentAuthorized(PayMeterAgent agent, JSONObject answer) {
            on("authorized", answer, null);
        }

        @Override
        public void payMeterRequiresLogin(PayMeterAgent agent, JSONObject answer) {
            on("requiresLogin", answer, null);
        }

        @Override
        public void payMeterFailed(PayMeterAgent agent, PMErr error) {
            on("failed", null, error);
        }

        @Override
        public void payMeterWarning(PayMeterAgent agent, JSONObject answer) {
            on("warning", answer, null);
        }

        @Override
        public void payMeterLoginSuccess(PayMeterAgent agent, JSONObject answer) {
            on("loginSuccess", answer, null);
        }

        @Override
        public void payMeterOffLineAccessAuthorized(String contentId) {
            on("offline", null, null);
        }

        @Override
        public void payMeterLoginFailed(PayMeterAgent agent, PMErr error) {
            on("loginFailed", null, error);
        }
    }

    @Before
    public void setUp() {
        StandInServer.start();
        meter = new PayMeter(RuntimeEnvironment.getApplication(), null, null, "Journal Courier");
        delegate = new Delegate();
    }

    @Test
    public void authorizationIsRefusedWithLoginRequired() throws Exception {
        meter.authorizeContent("story-1", StandInServer.url("/paymeter/authorize"), delegate);

        Await.until("PayMeter answer", () -> delegate.event != null);
        assertEquals("requiresLogin", delegate.event);
        assertEquals("200", delegate.dict.getString("statusCode"));
        assertEquals(delegate.dict.getString("sessionIdentifier"), meter.getSessionID());
        assertNull(meter.getSubscriberInfo());
    }

    @Test
    public void loginWithWrongCredentialsFails() throws Exception {
        meter.login("reader@example.com", "wrong", StandInServer.url("/paymeter/signin/%@"), delegate);

        Await.until("PayMeter answer", () -> delegate.event != null);
        assertEquals("loginFailed", delegate.event);
        assertEquals(PMErr.PMErrHTTPLoginFailure, delegate.reason);
        assertEquals("", meter.getUsername());
    }

    @Test
    public void requestsWithoutContentOrUrlFailAtOnce() {
        assertNull(meter.authorizeContent("", StandInServer.url("/paymeter/authorize"), delegate));
        assertEquals(PMErr.PMErrContentNotSpecified, delegate.reason);

        assertNull(meter.authorizeContent("story-1", "", delegate));
        assertEquals(PMErr.PMErrBadURL, delegate.reason);

        assertNull(meter.login("reader", "secret", null, delegate));
        assertEquals(PMErr.PMErrBadURL, delegate.reason);
        assertTrue(meter.getSessionID().isEmpty());
    }
}
