package testsupport;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.garrotor.droid.journalcourier.v2.NavigationActivity;
import com.garrotor.droid.journalcourier.v2.SplashActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The app's start as Android does it, for the tests of the jobs that run from it. */
public final class AppStart {

    private static final List<ActivityController<? extends Activity>> STARTED =
            new ArrayList<ActivityController<? extends Activity>>();

    private AppStart() {
    }

    /** The user leaves the app: the activities started here are destroyed, their views off the screen. */
    public static void leave() {
        for (int i = STARTED.size() - 1; i >= 0; i--) {
            if (!STARTED.get(i).get().isDestroyed()) {
                STARTED.get(i).pause().stop().destroy();
            }
        }
        STARTED.clear();
    }

    /** Launches the manifest's launcher activity. */
    public static ActivityController<SplashActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        return started(Robolectric.buildActivity(SplashActivity.class, launcher).setup());
    }

    /** The main screen the start opens. */
    public static ActivityController<NavigationActivity> mainScreen() throws Exception {
        return next(launch().get(), NavigationActivity.class);
    }

    private static <T extends Activity> ActivityController<T> started(ActivityController<T> activity) {
        STARTED.add(activity);
        return activity;
    }

    /** The user taps the text the activity shows: the view showing it, or the nearest one around it that takes taps. */
    public static void tap(Activity activity, String text) {
        View shown = find(activity.getWindow().getDecorView(), text);
        if (shown == null) {
            throw new AssertionError("nothing shows " + text);
        }
        for (View view = shown; view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
            if (view.hasOnClickListeners()) {
                view.performClick();
                return;
            }
            if (view.getParent() instanceof AdapterView && ((AdapterView<?>) view.getParent()).getOnItemClickListener() != null) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        throw new AssertionError(text + " takes no taps");
    }

    /** Whether the activity shows the text. */
    public static boolean shows(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text) != null;
    }

    private static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
            return null;
        }
        CharSequence shown = view instanceof TextView ? ((TextView) view).getText()
                : view.createAccessibilityNodeInfo().getText();
        return shown != null && text.equals(shown.toString()) ? view : null;
    }

    /** The activity of that type the shown one starts next (the app's clock runs until it does), set up. */
    public static <T extends Activity> ActivityController<T> next(Activity shown, Class<T> type) throws Exception {
        Intent[] started = new Intent[1];
        Await.until(type.getSimpleName(), Duration.ofMillis(100),
                () -> (started[0] = shadowOf(shown).getNextStartedActivity()) != null);
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        return started(Robolectric.buildActivity(type, started[0]).setup());
    }
}
