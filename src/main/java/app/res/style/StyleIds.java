/*
 * Holds one fixed int constant that other code refers to by name.
 */
package app.res.style;

public final class StyleIds {
    public static final int appStyle = 2131689552;
}
