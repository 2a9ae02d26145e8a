package com.garrotor.droid.journalcourier;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.webkit.WebView;

import com.garrotor.droid.journalcourier.v2.NavigationActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import standin.StandInServer;

/**
 * A test's user of the app: starts it from the manifest's launcher as the start command does, then taps, types and
 * goes back on what the screen shows. Meanwhile the main looper (its clock going on) and the background work run,
 * each activity the app starts is launched over the current one, and one that finishes hands its result back to
 * the one under it, which comes back to the front.
 */
public final class AppUser {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack =
            new ArrayList<ActivityController<? extends Activity>>();
    private final Map<Activity, Intent> startedBy = new IdentityHashMap<Activity, Intent>();

    private AppUser() {
    }

    /** Starts the stand-in server and the app, and waits for the app's main screen. */
    public static AppUser start() throws Exception {
        StandInServer.start();
        AppUser user = new AppUser();
        user.launch(user.app.getPackageManager().getLaunchIntentForPackage(user.app.getPackageName()));
        user.top(NavigationActivity.class);
        return user;
    }

    /** The activity in front. */
    public Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** The activity in front once it is of the type. */
    public <T extends Activity> T top(Class<T> type) throws Exception {
        await(type.getSimpleName() + " in front", () -> type.isInstance(top()));
        return type.cast(top());
    }

    /** The texts the screen shows (its dialogs' after "[dialog]"). */
    public List<String> texts() {
        return StartDriver.texts(top());
    }

    /** Waits until the screen shows all these texts. */
    public void sees(String... texts) throws Exception {
        await("the screen to show " + Arrays.toString(texts), () -> texts().containsAll(Arrays.asList(texts)));
    }

    /** Taps the view showing the text (or described by it), on a dialog over the screen first. */
    public void tap(String text) throws Exception {
        View[] found = new View[1];
        await("a view showing " + text, () -> (found[0] = find(text)) != null);
        tap(found[0]);
    }

    /** Taps the shown view with the id, on a dialog over the screen first. */
    public void tap(int id) throws Exception {
        View[] found = new View[1];
        await("a shown view " + app.getResources().getResourceEntryName(id), () -> (found[0] = find(id)) != null);
        tap(found[0]);
    }

    /** Taps the view (or the clickable view, or the list item, it is part of). */
    public void tap(View view) throws Exception {
        View v = view;
        while (v != null && !v.hasOnClickListeners() && !(v.getParent() instanceof AdapterView)) {
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        if (v == null) {
            view.performClick();
        } else if (v.hasOnClickListeners()) {
            v.performClick();
        } else {
            // as a touch does, only on an item the list lets be chosen (not on a header, say)
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int position = list.getPositionForView(v);
            if (!(list.getAdapter() instanceof ListAdapter) || ((ListAdapter) list.getAdapter()).isEnabled(position)) {
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
            }
        }
        step();
    }

    /** Touches the view (a finger down on it). */
    public void touch(View view) throws Exception {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        step();
    }

    /** Types the texts into the shown text fields, in order, those of a dialog over the screen first. */
    public void type(String... texts) throws Exception {
        List<EditText> fields = new ArrayList<EditText>();
        for (View root : roots()) {
            collect(root, EditText.class, fields);
        }
        for (int i = 0; i < texts.length; i++) {
            fields.get(i).setText(texts[i]);
        }
        step();
    }

    /** The back key. */
    public void back() throws Exception {
        top().onBackPressed();
        step();
    }

    /** Lets the app run until the condition holds (at most 20 s). */
    public void await(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what + "; the screen shows " + texts());
            }
            step();
            Thread.sleep(20);
        }
    }

    /** The main looper's clock moves on a little; activities started are launched, those finished leave. */
    private void step() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next != null && StartDriver.resolve(app, next)) {
            ActivityController<? extends Activity> current = stack.get(stack.size() - 1);
            current.pause().stop();
            if (current.get().isFinishing()) {
                current.destroy();
                stack.remove(current);
            }
            launch(next);
        }
        while (stack.size() > 1 && top().isFinishing()) {
            ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
            done.pause().stop().destroy();
            ActivityController<? extends Activity> back = stack.get(stack.size() - 1);
            try {
                shadowOf(back.get()).receiveResult(startedBy.get(done.get()), shadowOf(done.get()).getResultCode(),
                        shadowOf(done.get()).getResultIntent());
            } catch (RuntimeException notForResult) {
                // started without asking for a result
            }
            back.restart().resume();
        }
        announcePageLoads(top().getWindow().getDecorView());
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        startedBy.put(controller.get(), intent);
        stack.add(controller);
        step();
    }

    /** The windows shown: the dialogs over the screen, the topmost first, then the screen's own. */
    private List<View> roots() {
        List<View> roots = new ArrayList<View>();
        List<Dialog> dialogs = StartDriver.dialogs(top());
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            roots.add(dialogs.get(i).getWindow().getDecorView());
        }
        roots.add(top().getWindow().getDecorView());
        return roots;
    }

    private View find(int id) {
        for (View root : roots()) {
            View view = root.findViewById(id);
            if (view != null && view.isShown()) {
                return view;
            }
        }
        return null;
    }

    /** The shown view with the text, a clickable one first. */
    private View find(String text) {
        for (View root : roots()) {
            List<View> views = new ArrayList<View>();
            collect(root, View.class, views);
            View first = null;
            for (View view : views) {
                if (text.equals(String.valueOf(view.getContentDescription())) || text.equals(textOf(view))) {
                    if (view.isClickable()) {
                        return view;
                    }
                    first = first == null ? view : first;
                }
            }
            if (first != null) {
                return first;
            }
        }
        return null;
    }

    /** A text view's text; the text a view that draws its own tells accessibility services. */
    private static String textOf(View view) {
        CharSequence text = view instanceof TextView ? ((TextView) view).getText()
                : view instanceof ViewGroup ? null : view.createAccessibilityNodeInfo().getText();
        return text == null ? null : text.toString().trim();
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> out) {
        if (!view.isShown()) {
            return;
        }
        if (type.isInstance(view)) {
            out.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, out);
            }
        }
    }

    /** The pages each web view was last told to load, once their loading has been announced. */
    private static final Map<WebView, Object> ANNOUNCED = new WeakHashMap<WebView, Object>();

    /** Robolectric's web views load nothing: each page a web view was given is reported to its client as loaded. */
    private static void announcePageLoads(View view) {
        if (view instanceof WebView) {
            WebView webView = (WebView) view;
            ShadowWebView shadow = shadowOf(webView);
            ShadowWebView.LoadDataWithBaseURL data = shadow.getLastLoadDataWithBaseURL();
            Object page = data != null ? data : shadow.getLastLoadedUrl();
            if (page != null && ANNOUNCED.get(webView) != page && shadow.getWebViewClient() != null) {
                ANNOUNCED.put(webView, page);
                String url = data != null ? data.baseUrl : (String) page;
                shadow.getWebViewClient().onPageStarted(webView, url, null);
                shadow.getWebViewClient().onPageFinished(webView, url);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                announcePageLoads(group.getChildAt(i));
            }
        }
    }
}
