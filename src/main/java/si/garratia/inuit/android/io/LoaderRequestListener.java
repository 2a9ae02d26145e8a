package si.garratia.inuit.android.io;

import si.garratia.inuit.android.util.Descriptor;

/**
 * Has separate hooks for loading and canceling requests
 */
interface LoaderRequestListener<TResult> {

    /**
     * This callback is called before the request starts loading
     */
    void onLoadingStarted();

    /**
     * Called if the request async has been terminated
     */
    void onLoadingCanceled();

    /**
     * This callback is called after the result has been received
     * 
     * @param result The descriptor to the result
     */
    void onLoaded(Descriptor<TResult> result);

    /**
     * Called if the loading has failed
     * 
     * @param trw The exception stating failure reason
     */
    void onLoadFailed(Throwable trw);

}
