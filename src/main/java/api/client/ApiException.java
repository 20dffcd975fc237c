/*
 * Checked exception for failed cloud calls. The four static factories differ only in name; each
 * joins the message with an optional detail through withDetail.
 */
package api.client;

/** A cloud call that failed: the transport, or the status the server answered with (message: its detail). */
public class ApiException extends Exception {

    public ApiException(String message) {
        super(message);
    }

    /**
     * Wraps a transport failure; Exception's constructor takes the cause's text as the message.
     */
    public ApiException(Throwable cause) {
        super(cause);
    }

    public static ApiException authError(String message, String detail) {
        return withDetail(message, detail);
    }

    public static ApiException accountExpired(String message, String detail) {
        return withDetail(message, detail);
    }

    public static ApiException networkLimitReached(String message, String detail) {
        return withDetail(message, detail);
    }

    public static ApiException apiError(String message, String detail) {
        return withDetail(message, detail);
    }

    /**
     * A null detail keeps the message alone; otherwise "denied" with detail "bad token" becomes
     * "denied: bad token".
     */
    private static ApiException withDetail(String message, String detail) {
        return new ApiException(detail == null ? message : message + ": " + detail);
    }
}
