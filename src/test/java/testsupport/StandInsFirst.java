package testsupport;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import standin.StandInServer;

/**
 * Host support (a Robolectric plugin, listed in META-INF/services): the stand-in server is up before each test's
 * application is made, as the services the app calls are there before it starts (its start already calls them).
 * The background tasks of the app before have ended by then ({@link BackgroundTasks}).
 */
public final class StandInsFirst implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        StandInServer.start();
        try {
            BackgroundTasks.awaitEnded(20000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
