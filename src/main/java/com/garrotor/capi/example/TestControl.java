/*
 * Example console screen whose buttons fire API calls: register, list locales, open the hierarchy
 * screen, search, show the stored preferences and set one. Answers come back through the listener
 * methods, which append lines to a text console or open dialogs. Failure callbacks store the
 * VerveError in error before calling showDialog, because onCreateDialog reads that field to build
 * its message. Registering without a locale may call onRegistrationLocaleNeeded, whose chooser
 * then registers with the picked locale; onDestroy closes the shared API.
 */
package com.garrotor.capi.example;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.ContentListener;
import com.garrotor.capi.ContentRequest;
import com.garrotor.capi.ContentResponse;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.HierarchyListener;
import com.garrotor.capi.Locale;
import com.garrotor.capi.LocaleListener;
import com.garrotor.capi.RegistrationListener;
import com.garrotor.capi.SearchListener;
import com.garrotor.capi.SearchRequest;
import com.garrotor.capi.SearchResponse;
import com.garrotor.capi.UserPreferences;
import com.garrotor.capi.Verve;
import com.garrotor.capi.VerveError;
import com.garrotor.whitelabeldevel.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TestControl extends Activity implements RegistrationListener,
        HierarchyListener, LocaleListener, ContentListener, SearchListener {

    /**
     * Dialog ids passed to showDialog and switched on in onCreateDialog.
     */
    private static final int DIALOG_REGISTER_SUCCESS = 1;
    private static final int DIALOG_REGISTER_FAILED = 2;
    private static final int DIALOG_ERROR = 4;
    private Verve api;
    /**
     * Last failure from a callback; it has to be set before showDialog for the failure and error
     * dialogs.
     */
    private VerveError error;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.api = VerveTestApp.getApi(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Listeners are set on every start; setOnClickListener replaces the previous one, so each
        // button has only one.
        Button but = (Button) this.findViewById(R.id.registerButton);
        but.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                TestControl.this.log("Register with verve without a defined locale");
                // The answer comes through onRegistrationFinished, onRegistrationFailed or
                // onRegistrationLocaleNeeded.
                api.registerWithVerve(TestControl.this);
            }

        });

        Button localeBut = (Button) this.findViewById(R.id.buttonGetLocales);
        localeBut.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                TestControl.this.log("Retrieving locales");
                api.getLocales(TestControl.this);
            }

        });

        Button contentBut = (Button) this.findViewById(R.id.Button01);
        contentBut.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                Intent intent = new Intent(TestControl.this,
                        HierarchyActivity.class);
                startActivity(intent);
            }

        });

        Button searchBut = (Button) this.findViewById(R.id.buttonSearch);
        searchBut.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                EditText edit = (EditText) TestControl.this.findViewById(R.id.editSearch);
                TestControl.this.log("Searching for " + edit.getText());
                // The search is scoped to a block built here with only its id set.
                DisplayBlock block = new DisplayBlock();
                block.setId(269443);
                SearchRequest request = new SearchRequest(block, edit.getText().toString());
                api.search(request, TestControl.this);
            }

        });
        
        Button button1 = (Button) this.findViewById(R.id.button1);
        button1.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(TestControl.this);
                UserPreferences prefs = api.getUserPreferences();
                Map<String, String> list = prefs.entries();
                // One extra slot holds the header: a map {a=1} gives ["Preferences [1]", "a=1"],
                // with entries after the header in the map's iteration order.
                final CharSequence[] cs = new CharSequence[list.size()+1];
                cs[0] = "Preferences ["+list.size()+"]";
                
                int index = 1;
                for (Map.Entry<String, String> entry : list.entrySet()) {
                    cs[index++] = entry.getKey()+"="+entry.getValue();
                }
                DialogInterface.OnClickListener l = null;
                builder.setItems(cs, l);
                builder.show();                   
            }
        });
        Button button2 = (Button) this.findViewById(R.id.button2);
        button2.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View arg0) {
                AlertDialog.Builder alert = new AlertDialog.Builder(TestControl.this);
                alert.setTitle("Title");
                alert.setMessage("Message");

                // Set an EditText view to get user input 
                final EditText input = new EditText(TestControl.this);
                alert.setView(input);

                alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {              
                     String value = input.getText().toString();
                     // Splits at the first '='; index > 0 needs a non-empty key, so "=x" or text
                     // without '=' is ignored. "k=a=b" sets key "k" to "a=b", and "k=" sets an
                     // empty value; the changed preferences are then written back through
                     // setPrefrences.
                     int index = value.indexOf('=');
                     if (index > 0) {
                         UserPreferences prefs = api.getUserPreferences();
                         prefs.setValue(value.substring(0, index), value.substring(index+1));
                         api.setPrefrences(prefs);
                     }
                  }
                });

                alert.show();
            }
        });
    }

    /**
     * Appends one line to the console, then posts the scroll so it runs after the TextView has
     * handled the appended text; the scroll offset is clamped at 0.
     */
    protected void log(String string) {
        final TextView tv = (TextView) this.findViewById(R.id.textConsole);
        tv.append(string + "\n");
        tv.post(new Runnable() {

            public void run() {
                tv.scrollTo(0, Math.max(0, tv.getHeight() - tv.getScrollY()));
            }

        });
    }

    public void onRegistrationLocaleNeeded(final List<Locale> locales) {
        this.log("Locales needed. Need to select one from: "
                + locales.toString());
        this.showLocales(locales);
    }

    /**
     * Single-choice list with nothing preselected (-1); tapping a row registers with that locale
     * and dismisses. Used both when registration needs a locale and for the plain locale list, so
     * a pick from either starts registration.
     */
    public void showLocales(final List<Locale> locales) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select locale");
        ListAdapter adapter = new ArrayAdapter<Locale>(this,
                R.layout.locale_list_item, locales);
        builder.setSingleChoiceItems(adapter, -1,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        Locale locale = locales.get(which);
                        TestControl.this.log("Registering " + locale);
                        api.registerWithVerve(locale, TestControl.this);
                        dialog.dismiss();
                    }

                });

        AlertDialog box = builder.create();
        box.show();
    }

    public void onRegistrationFinished() {
        this.log("Registration sucessfull");
    }

    public void onRegistrationFailed(VerveError error) {
        this.log("Registration failed:" + error);
        this.error = error;
        this.showDialog(DIALOG_REGISTER_FAILED);
    }

    /**
     * Reuses the registration-failed dialog for locale failures.
     */
    public void onLocalesFailed(VerveError error) {
        this.error = error;
        this.showDialog(DIALOG_REGISTER_FAILED);
    }

    public void onLocalesRecieved(List<Locale> locales) {
        this.showLocales(locales);

    }

    /**
     * Android calls this only the first time an id is shown on this activity and reuses the dialog
     * afterwards, so the message reflects error as it was at that first call. Unknown ids fall
     * through to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder;
        Dialog dialog;

        switch (id) {
        case DIALOG_REGISTER_SUCCESS:
            builder = new AlertDialog.Builder(this);
            builder.setTitle("Registration");
            builder.setMessage("Sucessfully registered");
            dialog = builder.create();
            break;
        case DIALOG_REGISTER_FAILED:
            builder = new AlertDialog.Builder(this);
            builder.setTitle("Registration failed");
            builder.setMessage(this.error.toString());
            dialog = builder.create();
            break;
        case DIALOG_ERROR:
            builder = new AlertDialog.Builder(this);
            builder.setTitle("Error");
            builder.setMessage(this.error.toString());
            dialog = builder.create();
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The instance closed here is the one VerveTestApp keeps and also gives HierarchyActivity.
        this.api.close();
    }

    public void onHierarchyFailed(VerveError error) {
        this.error = error;
        this.log("Hiearchy failed:" + error);
        this.showDialog(DIALOG_ERROR);
    }

    public void onHierarchyRecieved(DisplayBlock result) {
        // helper works as a stack: each polled block's children go to its front, giving a
        // pre-order walk of the root's descendants with the root left out. Children A (holding A1)
        // and B give rows A, A1, B; picking a row requests that block's content.
        LinkedList<DisplayBlock> helper = new LinkedList<DisplayBlock>();
        final List<DisplayBlock> outlines = new ArrayList<DisplayBlock>();
        helper.addAll(result.getDisplayBlocks());
        while (!helper.isEmpty()) {
            DisplayBlock outline = helper.poll();
            outlines.add(outline);
            helper.addAll(0, outline.getDisplayBlocks());
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Catagories");
        ListAdapter adapter = new ArrayAdapter<DisplayBlock>(this,
                R.layout.locale_list_item, outlines);
        builder.setSingleChoiceItems(adapter, -1,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        DisplayBlock block = outlines.get(which);
                        api.getContent(new ContentRequest(block), TestControl.this);
                        dialog.dismiss();
                    }

                });

        AlertDialog box = builder.create();
        box.show();
    }

    public void onContentRecieved(ContentResponse result) {
    }

    public void onContentFailed(VerveError e) {
    }

    public void onSearchFinished(SearchResponse response) {
        // Logs one console line per item title.
        for (ContentItem item : response.getItems()) {
            log("Found:" + item.getTitle());
        }
    }

    public void onSearchFailed(VerveError e) {
        // Shown directly and not stored in error, so the managed dialogs are untouched.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(e.toString());
        builder.create().show();
    }
}
