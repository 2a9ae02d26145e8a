package si.garratia.paywall.townnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;
import testsupport.Await;

@RunWith(RobolectricTestRunner.class)
public class TownNewsPaywallTest {

    private FragmentActivity activity;
    private Paywall paywall;
    private final List<String> events = new ArrayList<String>();

    private final Paywall.AccessCallback callback = new Paywall.AccessCallback() {
        @Override
        public void onAccessAllowed() {
            events.add("allowed");
        }

        @Override
        public void onAccessDenied() {
            events.add("denied");
        }

        @Override
        public void onLoginSuccess() {
            events.add("login");
        }

        @Override
        public void onLoginFailed() {
            events.add("loginFailed");
        }
    };

    @Before
    public void setUp() {
        StandInServer.start();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        paywall = new Paywall(activity, StandInServer.url("/townnews"), "api-key", "api-secret", "2/day", "0/day");
    }

    private Dialog loginDialog() throws Exception {
        Await.until("login dialog", () -> {
            activity.getSupportFragmentManager().executePendingTransactions();
            PaywallDialog dialog = (PaywallDialog) activity.getSupportFragmentManager().findFragmentByTag("PaywallDialog");
            return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing();
        });
        return ((PaywallDialog) activity.getSupportFragmentManager().findFragmentByTag("PaywallDialog")).getDialog();
    }

    @Test
    public void freeAllowanceIsUsedThenLoginIsRefused() throws Exception {
        paywall.authorizeContent("a1", false, callback);
        paywall.authorizeContent("a2", false, callback);
        paywall.authorizeContent("a1", false, callback);
        paywall.authorizeContent("a3", false, callback);
        assertEquals("[allowed, allowed, allowed, denied]", events.toString());

        Dialog dialog = loginDialog();
        ((EditText) dialog.findViewById(R.id.townNewsUsername)).setText("reader");
        ((EditText) dialog.findViewById(R.id.townNewsPassword)).setText("wrong");
        dialog.findViewById(R.id.townNewsLoginButton).performClick();

        TextView error = (TextView) dialog.findViewById(R.id.townNewsError);
        Await.until("refusal shown", () -> error.getVisibility() == View.VISIBLE);
        assertEquals("Invalid username or password", error.getText().toString());
        assertEquals(null, paywall.getUserId());
    }

    @Test
    public void storedCredentialsAreCheckedAgainAndRefused() throws Exception {
        activity.getSharedPreferences(SettingsManager.PAYWALL_SETTINGS, Context.MODE_PRIVATE).edit()
                .putString(SettingsManager.USERNAME, "former-subscriber")
                .putString(SettingsManager.PASSWORD, "old-password").commit();
        Paywall premium = new Paywall(activity, StandInServer.url("/townnews"), "api-key", "api-secret", "2/day",
                "0/day");

        premium.authorizeContent("p1", true, callback);

        Await.until("answer", () -> !events.isEmpty());
        assertEquals("[denied]", events.toString());
        assertNotNull(loginDialog());
    }
}
