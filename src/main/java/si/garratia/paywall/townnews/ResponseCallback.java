/*
 * Reports an asynchronous result as either an Object or an Error.
 */
package si.garratia.paywall.townnews;

public interface ResponseCallback {

  void onSuccess(Object object);

  void onError(Error error);
}
