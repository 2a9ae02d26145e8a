package si.garratia.inuit.android.io;

/**
 * Settings that allow fine tuning of the loader code's performance
 *
 */
class Constants {
    /**
     * Flag to show logging of loader behaviour and performance.
     */
    public static final boolean LOADER_DEBUG = false;
    /**
     * Number of milliseconds a loader thread will live until termination (if there are no requests
     * that need to be processed).
     */
    public static final long LOADER_IDLE_THREAD_TIMEOUT = 5000;
    /**
     * Number of milliseconds the single batch can be collected into the same response for first
     * response.
     */
    public static final int LOADER_BATCH_DELAY = 100;

    /**
     * Size of the buffers used for file downloads.
     */
    public static final int LOADER_BUFFER_SIZE = 8192;
}
