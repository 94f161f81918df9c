/*
 * Lets an asynchronous request report that it ended in success or in error, with no result data.
 */
package hdn.android.countdown.util;

/**
 * Completion callback of an asynchronous request.
 */
public interface MyCallback {

    void onSuccess();

    void onError();
}
