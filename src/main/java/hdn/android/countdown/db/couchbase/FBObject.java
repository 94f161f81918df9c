/*
 * Abstract base type whose only member is a logging tag.
 */
package hdn.android.countdown.db.couchbase;

public abstract class FBObject {

    public static final String TAG = FBObject.class.getName();


}
