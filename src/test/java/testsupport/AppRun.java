package testsupport;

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

import com.garrotor.droid.journalcourier.v2.NavigationActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import standin.StandInServer;

/**
 * The app run as a user runs it, from its launcher (test support): the stand-in server comes up, the manifest's
 * launcher activity starts, and the activities the app starts and finishes come and go as Android has them, while the
 * main looper runs with its clock going on.
 */
public final class AppRun {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<WebView, Object> told = new WeakHashMap<>();

    private AppRun() {
    }

    /** Starts the app from its launcher and waits for its main screen. */
    public static AppRun start() throws Exception {
        StandInServer.start();
        AppRun run = new AppRun();
        run.launch(run.app.getPackageManager().getLaunchIntentForPackage(run.app.getPackageName()));
        run.until("the main screen", () -> run.top() instanceof NavigationActivity);
        return run;
    }

    /** The activity on top. */
    public Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** Runs the app until the condition holds, following the activities it starts and finishes. */
    public void until(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what + "; the screen shows " + texts());
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started == null) {
                started = shadowOf(top()).getNextStartedActivity();
            }
            if (started != null && started.getComponent() != null) {
                launch(started);
            }
            while (stack.size() > 1 && top().isFinishing()) {
                stack.remove(stack.size() - 1).pause().stop().destroy();
                stack.get(stack.size() - 1).restart().resume();
            }
            tellLoaded(top().getWindow().getDecorView());
        }
    }

    /** Waits for the top screen to show this text, then clicks it. */
    public void click(String text) throws Exception {
        click(shown("a view showing " + text, view -> text.equals(textOf(view))));
    }

    /** Clicks the view as a tap does: the first of it and its parents that takes clicks, or the list it is an item of. */
    public void click(View view) {
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                return;
            }
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** Waits for the top screen to show a view with this id, and returns the first. */
    @SuppressWarnings("unchecked")
    public <T extends View> T view(int id) throws Exception {
        return (T) shown("a view " + app.getResources().getResourceEntryName(id), view -> view.getId() == id);
    }

    /** Waits for a shown web view given a page that holds the text, and returns that page. */
    public String page(String text) throws Exception {
        return shadowOf(pageView(text)).getLastLoadDataWithBaseURL().data;
    }

    /** Waits for a shown web view whose page links to the url, then taps the link. */
    public void tapLink(String url) throws Exception {
        WebView page = pageView("href=\"" + url + "\"");
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
    }

    /** The texts the top screen shows. */
    public List<String> texts() {
        return texts(top().getWindow().getDecorView());
    }

    /** The texts the shown views under this one show. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private WebView pageView(String text) throws Exception {
        return (WebView) shown("a page with " + text, view -> {
            ShadowWebView.LoadDataWithBaseURL page = view instanceof WebView
                    ? shadowOf((WebView) view).getLastLoadDataWithBaseURL() : null;
            return page != null && page.data.contains(text);
        });
    }

    /** A web view tells its client when a page given to it has loaded (Robolectric's loads nothing): this does. */
    private void tellLoaded(View view) {
        if (view instanceof WebView) {
            ShadowWebView web = shadowOf((WebView) view);
            Object page = web.getLastLoadDataWithBaseURL() != null ? web.getLastLoadDataWithBaseURL() : web.getLastLoadedUrl();
            if (page != null && told.get(view) != page && web.getWebViewClient() != null) {
                told.put((WebView) view, page);
                String url = page instanceof String ? (String) page : web.getLastLoadDataWithBaseURL().baseUrl;
                web.getWebViewClient().onPageStarted((WebView) view, url, null);
                web.getWebViewClient().onPageFinished((WebView) view, url);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                tellLoaded(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private View shown(String what, Predicate<View> test) throws Exception {
        View[] found = new View[1];
        until(what, () -> (found[0] = first(top().getWindow().getDecorView(), test)) != null);
        return found[0];
    }

    private void launch(Intent intent) throws Exception {
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause().stop();
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        stack.add(Robolectric.buildActivity(type, intent).setup());
    }

    private static View first(View view, Predicate<View> test) {
        if (!view.isShown()) {
            return null;
        }
        if (test.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = first(((ViewGroup) view).getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        } else if (textOf(view) != null) {
            texts.add(textOf(view));
        }
    }

    /** The text a view shows: a text view's, or what a view drawing its own text tells accessibility; null if none. */
    private static String textOf(View view) {
        if (view instanceof ViewGroup) {
            return null;
        }
        CharSequence text = view instanceof TextView ? ((TextView) view).getText()
                : view.createAccessibilityNodeInfo().getText();
        return text == null || text.length() == 0 ? null : text.toString().trim();
    }
}
