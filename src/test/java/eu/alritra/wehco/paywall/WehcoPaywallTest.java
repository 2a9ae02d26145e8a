package eu.alritra.wehco.paywall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import com.garrotor.droid.journalcourier.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;
import testsupport.Await;

@RunWith(RobolectricTestRunner.class)
public class WehcoPaywallTest {

    private Activity activity;
    private Paywall paywall;
    private final List<String> events = new ArrayList<String>();
    private final Runnable completed = () -> events.add("completed");
    private final Runnable canceled = () -> events.add("canceled");

    @Before
    public void setUp() {
        StandInServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        paywall = new Paywall(activity, 2,
                new TimesFreePressPublisher(StandInServer.url("/wehco/verifyaccount"), null));
    }

    @Test
    public void freeViewsCountDownThenLoginIsAskedAndRefused() throws Exception {
        assertTrue(paywall.checkAccess("a1", completed, canceled));
        assertTrue(paywall.checkAccess("a2", completed, canceled));
        assertTrue(paywall.checkAccess("a1", completed, canceled));
        assertFalse(paywall.checkAccess("a3", completed, canceled));

        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(login.isShowing());
        ((EditText) login.findViewById(R.id.username)).setText("reader@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("wrong");
        login.findViewById(R.id.button_login).performClick();

        String refused = activity.getString(R.string.wehco_error_message);
        Await.until("refusal toast", () -> refused.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(paywall.isLoggedIn());
        assertTrue(login.isShowing());
        assertTrue(events.isEmpty());
    }

    @Test
    public void cancellingTheLoginTellsTheCaller() {
        paywall.checkAccess("a1", completed, canceled);
        paywall.checkAccess("a2", completed, canceled);
        paywall.checkAccess("a3", completed, canceled);

        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        login.findViewById(R.id.username).requestFocus();
        login.findViewById(R.id.button_cancel).performClick();

        assertEquals("[canceled]", events.toString());
        assertFalse(login.isShowing());
    }
}
