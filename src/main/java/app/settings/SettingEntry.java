/*
 * Parcelable entry naming one setting, with its value and a scope number; a null name or value
 * becomes an empty string at construction. toString labels scopes 1, 2 and 3 as global, secure and
 * system, and shows the bare name for any other number.
 */
package app.settings;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Equality and hash use the value and the scope, while ordering uses only the name. Entries with
 * the same name but a different value or scope compare as 0 yet are unequal.
 */
public class SettingEntry implements Comparable<SettingEntry>, Parcelable {
    public static final Parcelable.Creator<SettingEntry> CREATOR =
        new Parcelable.Creator<SettingEntry>() {
            @Override
            public SettingEntry createFromParcel(Parcel in) {
                return new SettingEntry(in);
            }

            @Override
            public SettingEntry[] newArray(int size) {
                return new SettingEntry[size];
            }
        };
    private String name;
    private String value;
    private int scope;

    public SettingEntry(String name, String value, int scope) {
        if (name != null)
            this.name = name;
        else
            this.name = "";

        if (value != null)
            this.value = value;
        else
            this.value = "";

        this.scope = scope;
    }

    /**
     * Accepts an optional minus sign, digits, and an optional fraction with at least one digit:
     * "-12" and "3.5" pass, while "1.", ".5" and "+4" fail; null gives false.
     */
    public static boolean isNumeric(String s) {
        return s != null && s.matches("-?\\d+(\\.\\d+)?");
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;

        if (other == null || getClass() != other.getClass())
            return false;

        SettingEntry e = (SettingEntry) other;

        // The name plays no part, so two settings with different names but the same value and
        // scope are equal.
        return value.equals(e.value) && scope == e.scope;
    }

    @Override public String toString() {
        switch (scope) {
            case 1:
                return name + " [GLOBAL]";
            case 2:
                return name + " [SECURE]";
            case 3:
                return name + " [SYSTEM]";
            default:
                return name;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        out.writeString(value);
        out.writeInt(scope);
    }

    /**
     * Reads the fields in the order writeToParcel writes them: name, value, scope.
     */
    protected SettingEntry(Parcel in) {
        name = in.readString();
        value = in.readString();
        scope = in.readInt();
    }

    @Override
    public int compareTo(SettingEntry s) {
        // Plain case-sensitive String order, so "Zeta" sorts before "alpha".
        return name.compareTo(s.getName());
    }

    public int getScope() {
        return scope;
    }

    public String getName() {
        return name;
    }

    @Override
    public int hashCode() {
        // Combines the same two fields as equals: equal values with scopes 1 and 2 give hashes 1
        // apart.
        return 31 * value.hashCode() + scope;
    }

    public String getValue() {
        return value;
    }
}
