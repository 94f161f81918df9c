// Stand-in for the Facebook SDK 4.x login button: a plain Button showing the sign-in state; with no service to sign into, a click
// reports cancel, and when signed in a click logs out (the current access token becomes null).
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

import java.util.List;

public class LoginButton extends Button {
    private FacebookCallback<LoginResult> callback;
    private AccessToken current = AccessToken.getCurrentAccessToken();

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        showState();
        new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                current = currentAccessToken;
                showState();
            }
        };
    }

    private void showState() {
        setText(current == null ? "Log in with Facebook" : "Log out");
    }

    /**
     * The permissions are ignored.
     */
    public void setReadPermissions(List<String> permissions) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        // Logs out at once, whereas the SDK's button first asks the user to confirm.
        if (current != null) {
            AccessToken.setCurrentAccessToken(null);
        } else if (callback != null) {
            callback.onCancel();
        }
        return handled;
    }
}
