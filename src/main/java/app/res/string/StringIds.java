/*
 * Holds four fixed int constants that other code refers to by name.
 */
package app.res.string;

public final class StringIds {
    public static final int firstStringId = 2131755012;
    public static final int secondStringId = 2131755289;
    public static final int thirdStringId = 2131755301;
    public static final int fourthStringId = 2131755302;
}
