// Stand-in for the legacy Firebase client com.firebase.client.FirebaseError (the in-process tree never fails).
package com.firebase.client;

public class FirebaseError {
}
