/*
 * Groups integer constants. The three STATE values and the two ORIENTATION values overlap
 * (STATE_OFF and ORIENTATION_HORIZONTAL are both 0), so only context tells them apart. Each int
 * array lists its values in ascending order, and several arrays share entries: attrsSwitch and
 * attrsCompound both start with the same value, and attrsCheckable holds two of the three
 * attrsSeekBar values. A position within an array is what identifies an entry, so reordering or
 * inserting values shifts every later index.
 */
package app.res;

public final class StyleableAttrs {
    public static final int STATE_OFF = 0;
    public static final int STATE_ON = 1;
    public static final int STATE_AUTO = 2;
    public static final int ORIENTATION_HORIZONTAL = 0;
    public static final int ORIENTATION_VERTICAL = 1;

    public static final int[] attrsSwitch = new int[]{
            16843173,
            16843551,
            16844359,
            2130968621,
            2130968761
    };

    public static final int[] attrsSpinner = new int[]{
            2130968731,
            2130968732,
            2130968733,
            2130968734,
            2130968735,
            2130968736,
            2130968737
    };

    public static final int[] attrsToolbar = new int[]{
            16844082,
            16844083,
            16844095,
            16844143,
            16844144,
            2130968729,
            2130968738,
            2130968739,
            2130968740,
            2130968915
    };

    public static final int[] attrsSeekBar = new int[]{
            16842755,
            16842960,
            16842961
    };

    public static final int[] attrsCheckable = new int[]{
            16842755,
            16842961
    };

    public static final int[] attrsTextAppearance = new int[]{
            16843165,
            16843166,
            16843169,
            16843170,
            16843171,
            16843172,
            16843265,
            16843275,
            16844048,
            16844049,
            16844050,
            16844051
    };

    public static final int[] attrsCompound = new int[]{
            16843173,
            16844052
    };
}
