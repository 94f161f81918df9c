/*
 * Lets code read and assign an int id on any implementing object, such as Style.
 */
package hdn.android.countdown.domain;

/**
 * An object with an int id that the local object store may assign.
 */
public interface IDHolder {

    int getId();

    void setId(int id);
}
