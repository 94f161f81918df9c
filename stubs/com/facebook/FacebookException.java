// Stand-in for the Facebook SDK 4.x exception type.
package com.facebook;

public class FacebookException extends RuntimeException {
}
