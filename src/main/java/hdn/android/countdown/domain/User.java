/*
 * A holder of keyword, gender and age values with getters only, so its fields are filled by a
 * deserializer or stay null and 0.
 */
package hdn.android.countdown.domain;

/**
 * Older local user record, kept in the object store; it feeds ad targeting.
 */
public class User {

    private String mopubKeywords;
    private String gender;
    private int age;

    public String getMopubKeywords() {
        return mopubKeywords;
    }

    public String getGender() {
        return gender;
    }

    public int getAge() {
        return age;
    }
}
