package testsupport;

import com.parse.ParseReset;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Host support (a Robolectric plugin, listed in META-INF/services): each test starts the app in a new Application
 * but the same JVM, where Parse keeps the initialization of the previous start in static state and refuses a second
 * one; before each test's application is made, that state is cleared, as a new process would have it.
 */
public final class FreshParse implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        ParseReset.reset();
    }
}
