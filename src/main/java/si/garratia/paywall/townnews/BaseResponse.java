/*
 * Common base type, so a request can return either a parsed reply or an Error.
 */
package si.garratia.paywall.townnews;

public abstract class BaseResponse {

    public BaseResponse() {
        
    }
}
