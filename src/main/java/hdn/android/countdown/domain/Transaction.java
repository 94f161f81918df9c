/*
 * Declares an empty class with no fields or methods.
 */
package hdn.android.countdown.domain;

public class Transaction {
}
