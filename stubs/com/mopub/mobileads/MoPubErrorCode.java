// Stand-in for the MoPub SDK error codes (only the one the project uses).
package com.mopub.mobileads;

public enum MoPubErrorCode {
    ADAPTER_CONFIGURATION_ERROR
}
