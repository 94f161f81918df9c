/*
 * Declares a single no-argument onComplete callback with no result.
 */
package hdn.android.countdown.job;

public interface JobCompleteCallback {
    void onComplete();
}
