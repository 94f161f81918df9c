// Stand-in for the Facebook SDK 4.x Graph API response type.
package com.facebook;

public class GraphResponse {
}
