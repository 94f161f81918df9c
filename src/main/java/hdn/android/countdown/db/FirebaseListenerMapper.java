/*
 * Declares a public class with no fields or methods of its own.
 */
package hdn.android.countdown.db;

public class FirebaseListenerMapper {
}
