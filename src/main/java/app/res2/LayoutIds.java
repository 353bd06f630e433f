/*
 * Holds one layout resource identifier as a compile-time constant.
 */
package app.res2;

public final class LayoutIds {

    public final static int layoutId = 2131296438;
}
