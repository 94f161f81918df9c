package hdn.android.countdown.util;

/**
 * Represents the result of an in-app billing operation.
 * A result is composed of a response code (an integer) and possibly a
 * message (String). You can get those by calling
 * {@link #getResponse()} and {@link #getMessage()}, respectively. You
 * can also inquire whether a result is a success or a failure by
 * calling {@link #isSuccess()} and {@link #isFailure()}.
 */
public class IabResult {
    int response;
    String message;

    /**
     * A null or blank message is replaced by the response code's description. Otherwise the
     * description is appended, as in "Purchase failed (response: <description>)".
     */
    public IabResult(int r, String m) {
        response = r;

        if ((m == null) || (m.trim().length() == 0)) {
            message = IabHelper.getResponseDesc(r);
        } else {
            message = m + " (response: " + IabHelper.getResponseDesc(r) + ")";
        }
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        // response code 0 means OK
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public String toString() {
        return "IabResult: " + getMessage();
    }
}
