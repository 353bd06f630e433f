/*
 * Three int constants held as fixed values and referred to by name.
 */
package app.res;

public final class ResourceIds {
    public static final int firstId = 2131296420;
    public static final int secondId = 2131296497;
    public static final int thirdId = 2131296568;
}
