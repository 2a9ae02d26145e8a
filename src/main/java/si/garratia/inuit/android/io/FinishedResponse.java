/*
 * Holds the outcome of a processed request: the request together with either an error or a result.
 * Instances come only from the two factories. Each factory throws IllegalArgumentException for a
 * null request or a null outcome, so exactly one of getError and getResult is non-null.
 */
package si.garratia.inuit.android.io;

import si.garratia.inuit.android.util.Descriptor;

/**
 * Class describing finished state of a request.
 */
/*package*/ class FinishedResponse<TRequest, TResult> {
    private Throwable error;
    private Descriptor<TResult> result;
    private TRequest request;

    /**
     * Private, so only the factories create instances.
     */
    private FinishedResponse(TRequest request) {
        this.request = request;
    }

    public static <TRequest, TResult> FinishedResponse<TRequest, TResult> createError(TRequest request, Throwable error) {
        if (error == null || request == null) {
            throw new IllegalArgumentException("Error cannot be null");
        }
        FinishedResponse<TRequest, TResult> response = new FinishedResponse<TRequest, TResult>(request);
        response.error = error;
        return response;
    }

    public static <TRequest, TResult> FinishedResponse<TRequest, TResult> createSuccess(TRequest request, Descriptor<TResult> result) {
        if (result == null || request == null) {
            throw new IllegalArgumentException("Success result cannot be null");
        }
        FinishedResponse<TRequest, TResult> response = new FinishedResponse<TRequest, TResult>(request);
        response.result = result;
        return response;
    }

    public Throwable getError() {
        return error;
    }

    public Descriptor<TResult> getResult() {
        return result;
    }

    public TRequest getRequest() {
        return request;
    }
}
