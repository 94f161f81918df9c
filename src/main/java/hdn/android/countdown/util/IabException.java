/*
 * Exception that carries an IabResult. Each constructor ends in the (IabResult, Exception) one,
 * which takes the exception message from the result.
 */
package hdn.android.countdown.util;

public class IabException extends Exception {
    IabResult mResult;

    public IabException(int r, String message) {
        this(new IabResult(r, message));
    }

    public IabException(int r, String message, Exception cause) {
        this(new IabResult(r, message), cause);
    }

    public IabException(IabResult r) {
        this(r, null);
    }

    public IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }

    public IabResult getResult() {
        return mResult;
    }
}
