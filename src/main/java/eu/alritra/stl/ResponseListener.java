/*
 * Receives a typed response or an error, with the paywall that produced it.
 */
package eu.alritra.stl;

public interface ResponseListener<T> {

	public void onResponse(Paywall paywall, T response, Throwable error);

}
