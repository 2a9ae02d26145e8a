package com.garrotor.capi.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garrotor.whitelabeldevel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;
import testsupport.Await;

@RunWith(RobolectricTestRunner.class)
public class TestControlTest {

    @Test
    public void theExampleRegistersListsEditionsSearchesAndShowsTheSections() throws Exception {
        StandInServer.start();
        ActivityController<TestControl> controller = Robolectric.buildActivity(TestControl.class).setup();
        TestControl control = controller.get();
        TextView console = (TextView) control.findViewById(R.id.textConsole);

        control.findViewById(R.id.buttonGetLocales).performClick();
        Await.until("editions shown", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog editions = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(3, editions.getListView().getAdapter().getCount());
        editions.dismiss();

        control.findViewById(R.id.registerButton).performClick();
        Await.until("editions to register with", () -> ShadowAlertDialog.getLatestAlertDialog() != editions);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Await.until("registered", () -> console.getText().toString().contains("Registration sucessfull"));

        ((EditText) control.findViewById(R.id.editSearch)).setText("bridge");
        control.findViewById(R.id.buttonSearch).performClick();
        Await.until("search results", () -> console.getText().toString()
                .contains("Found:Lakefront bridge reopens after two years of repairs"));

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
