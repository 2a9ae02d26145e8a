/*
 * Pass-through activity that reads the "message_data" JSON extra when it resumes. It starts either
 * the web view activity or the intent carried in "notification_intent", passes the same message
 * data on, and finishes itself once stopped.
 */
package com.elnotec.sdk.messages;

import android.app.Activity;
import android.content.Intent;

import com.elnotec.sdk.activities.ROXWebviewActivity;
import com.elnotec.system.logging.Log2;

import org.json.JSONException;
import org.json.JSONObject;

public class ELNOTECIntentLauncher extends Activity {

    @Override
    protected void onResume() {
        super.onResume();
        Intent currIntent = getIntent();

        try {
            JSONObject jsonObject = new JSONObject(currIntent.getStringExtra("message_data"));
            // The "action" field is itself a JSON string. If it is missing, optString gives "" and
            // parsing throws, so nothing is launched and only a warning is logged.
            JSONObject actionJson = new JSONObject(jsonObject.optString("action"));

                if (actionJson.optString("action").equalsIgnoreCase("webview")) {
                    Intent webview_intent = new Intent(this, ROXWebviewActivity.class);
                    webview_intent.putExtra("message_data", currIntent.getStringExtra("message_data"));
                    startActivity(webview_intent);
                } else {
                    Intent interIntent = (Intent) currIntent.getParcelableExtra("notification_intent");
                    interIntent.putExtra("message_data", currIntent.getStringExtra("message_data"));
                    startActivity(interIntent);
                }
        } catch (JSONException e) {
            Log2.warn("Couldn't log opened action, json exception", e);
        }
    }

    @Override
    protected void onStop() {
        // Finishing on stop keeps the launcher from lingering after it has handed off.
        super.onStop();
        finish();
    }

}
