/*
 * Reports a paywall request's result: the parsed response, or null with the exception.
 */
package eu.alritra.lcni;

public interface Callback {

    void onExecute(Paywall paywall, Response response, Exception error);

}
