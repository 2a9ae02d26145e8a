package eu.alritra.dispatch.paywall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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

import standin.StandInServer;
import testsupport.Await;

@RunWith(RobolectricTestRunner.class)
public class DispatchPaywallTest {

    private Activity activity;
    private Paywall paywall;
    private final List<Object> results = new ArrayList<Object>();

    private final AccessCallback callback = new AccessCallback() {
        @Override
        public void accessAllowed() {
            results.add("allowed");
        }

        @Override
        public void accessDenied(ErrorCode errorCode) {
            results.add(errorCode);
        }
    };

    @Before
    public void setUp() {
        StandInServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        paywall = new Paywall(activity, "journalcourier-digital", StandInServer.url("/dispatch"), null, null, null,
                null, null, "Journal Courier", null, null);
    }

    private static AlertDialog dialogTitled(Activity activity, int title) throws Exception {
        String text = activity.getString(title);
        Await.until("dialog " + text, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && text.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void signingInWithWrongCredentialsEndsNotSignedIn() throws Exception {
        paywall.checkAccess(callback);
        dialogTitled(activity, R.string.dispatch_pw_you_are_not_signed_in_title)
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Await.until("login form", () -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.username) != null);
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) login.findViewById(R.id.username)).setText("reader@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("wrong");
        login.findViewById(R.id.button).performClick();

        dialogTitled(activity, R.string.dispatch_pw_incorrect_login_title);
        assertNull(paywall.getUserId());
        assertEquals(0, results.size());
    }

    @Test
    public void unknownTokenLeadsToTheSignInPromptAndNoThanksDenies() throws Exception {
        activity.getSharedPreferences(activity.getPackageName(), Activity.MODE_PRIVATE).edit()
                .putString("token", "expired-token").putString("username", "reader@example.com").commit();

        paywall.checkAccess(callback);
        dialogTitled(activity, R.string.dispatch_pw_you_are_not_signed_in_title)
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        Await.until("refusal", () -> !results.isEmpty());
        assertEquals(1, results.size());
        assertEquals(ErrorCode.PWPaywallStatusNotAuthenticated, results.get(0));
    }
}
