package si.garratia.paywall.townnews;

/**
 * A failed TownNews call: EXTERNAL when the service answered with its error body (code, status, message),
 * UNKNOWN when no usable answer came back.
 */
public class Error extends BaseResponse {

    public enum ErrorType {
        UNKNOWN, EXTERNAL
    }

    private final ErrorType type;
    private int code;
    private String status;
    private String message;

    public Error(ErrorType type) {
        this.type = type;
    }

    public ErrorType getType() {
        return type;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
