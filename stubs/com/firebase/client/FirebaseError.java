// Stand-in for the legacy Firebase client com.firebase.client.FirebaseError (only a sign-in with a token nobody knows fails).
package com.firebase.client;

public class FirebaseError {
}
