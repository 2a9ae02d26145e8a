package com.garrotor.capi.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garrotor.capi.VerveError;
import com.garrotor.whitelabeldevel.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;
import testsupport.Await;

/**
 * The content API's example app with its own application, as its manifest (src/example/AndroidManifest.xml) names
 * it: its main screen's buttons against the content stand-in. (The tests run under the app's manifest, so the main
 * screen is built directly; mvn -Pstart,example test starts it from its own.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VerveTestApp.class)
public class TestControlTest {

    @Test
    public void theExampleRefusesAnEarlySearchThenRegistersSearchesAndShowsPreferencesAndSections() throws Exception {
        StandInServer.start();
        ActivityController<TestControl> controller = Robolectric.buildActivity(TestControl.class).setup();
        TestControl control = controller.get();
        TextView console = (TextView) control.findViewById(R.id.textConsole);
        ((EditText) control.findViewById(R.id.editSearch)).setText("bridge");

        // searching before registering: the content API refuses the request at once, the example shows the error
        control.findViewById(R.id.buttonSearch).performClick();
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(VerveError.Cause.OopsSomethingWentWrong.getErrorMessage(),
                shadowOf(refused).getMessage().toString());
        refused.dismiss();

        control.findViewById(R.id.buttonGetLocales).performClick();
        Await.until("editions shown", () -> ShadowAlertDialog.getLatestAlertDialog() != refused);
        AlertDialog editions = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(3, editions.getListView().getAdapter().getCount());
        editions.dismiss();

        control.findViewById(R.id.registerButton).performClick();
        Await.until("editions to register with", () -> ShadowAlertDialog.getLatestAlertDialog() != editions);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Await.until("registered", () -> console.getText().toString().contains("Registration sucessfull"));

        control.findViewById(R.id.buttonSearch).performClick();
        Await.until("search results", () -> console.getText().toString()
                .contains("Found:Lakefront bridge reopens after two years of repairs"));

        control.findViewById(R.id.button1).performClick();
        ListAdapter shown = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        List<String> preferences = new ArrayList<String>();
        for (int i = 0; i < shown.getCount(); i++) {
            preferences.add(shown.getItem(i).toString());
        }
        assertTrue(preferences.toString(), preferences.contains("category_layout=thumbnails"));

        control.findViewById(R.id.Button01).performClick();
        Intent started = shadowOf(control).getNextStartedActivity();
        HierarchyActivity sections = Robolectric.buildActivity(HierarchyActivity.class, started).setup().get();
        Await.until("sections listed", () -> sections.getListAdapter() != null);
        ListAdapter list = sections.getListAdapter();
        assertEquals("Journal Courier", list.getItem(0).toString());
        assertEquals("Top Stories", list.getItem(1).toString());
        assertTrue(list.getCount() > 15);
        controller.destroy();
    }
}
