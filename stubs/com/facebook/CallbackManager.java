// Stand-in for the Facebook SDK 4.x activity-result router; no sign-in activity is ever started, so no result is routed.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // Always false here, whereas the SDK's manager passes the result on to the
                    // registered callbacks.
                    return false;
                }
            };
        }
    }
}
