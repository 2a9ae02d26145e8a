package testsupport;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test support: the host's part in running the app from its start, as Android does it: launches the manifest's
 * launcher activity, runs the main looper with its clock, starts the activities the app starts, reads what a
 * screen shows and taps what a user taps.
 */
public final class App {

    private App() {
    }

    /** The manifest's launcher activity, created and resumed. */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        return Robolectric.buildActivity(type, launcher).setup().get();
    }

    /** Runs the main looper, its clock going on, until the condition holds. */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** The activity the given one starts next, created and resumed once it is started. */
    public static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        Intent[] started = new Intent[1];
        await(type.getSimpleName(), () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }

    /** Waits until the activity shows all the texts; returns what it shows then. */
    public static List<String> shows(Activity activity, String... texts) throws Exception {
        List<String> shown = new ArrayList<String>();
        await(String.join(", ", texts), () -> {
            shown.clear();
            collect(activity.getWindow().getDecorView(), shown);
            return shown.containsAll(java.util.Arrays.asList(texts));
        });
        return shown;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        } else {
            CharSequence text = view instanceof TextView ? ((TextView) view).getText()
                    : view.createAccessibilityNodeInfo().getText();
            if (text != null) {
                texts.add(text.toString());
            }
        }
    }

    /** Taps the shown view with the text: its nearest ancestor that takes clicks, or its item in a list. */
    public static void tap(Activity activity, String text) throws Exception {
        View[] found = new View[1];
        await(text, () -> (found[0] = find(activity.getWindow().getDecorView(), text)) != null);
        for (View view = found[0]; view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
            if (view.hasOnClickListeners()) {
                view.performClick();
                return;
            }
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        throw new AssertionError(text + " takes no tap");
    }

    /** Taps the link to the URL in a shown page: the web view asks its client whether the app takes the link. */
    public static void tapLink(Activity activity, String url) throws Exception {
        List<WebView> pages = new ArrayList<WebView>();
        collect(activity.getWindow().getDecorView(), WebView.class, pages);
        for (WebView page : pages) {
            ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(page).getLastLoadDataWithBaseURL();
            if (loaded != null && loaded.data.contains("href=\"" + url + "\"")) {
                shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
                return;
            }
        }
        throw new AssertionError("no page shows a link to " + url);
    }

    /** The shown views of the type. */
    public static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view) && view.isShown()) {
            found.add(type.cast(view));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), type, found);
        }
    }

    private static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
