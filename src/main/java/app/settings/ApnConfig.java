/*
 * Parcelable holder for an entry's display name, icon resource id and identifying key, passed
 * between Android components. The default constructor starts with empty strings and icon 0, and
 * the setters fill the fields in afterwards.
 */
package app.settings;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Equality and hash use only the key. Two entries with the same key are equal whatever their name
 * or icon.
 */
public class ApnConfig implements Parcelable {
    /**
     * The Android framework looks up this field by name to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<ApnConfig> CREATOR = new Parcelable.Creator<ApnConfig>() {
        @Override
        public ApnConfig createFromParcel(Parcel in) {
            return new ApnConfig(in);
        }

        @Override
        public ApnConfig[] newArray(int size) {
            return new ApnConfig[size];
        }
    };

    private String name;
    private int icon;
    private String key;

    public ApnConfig() {
        this.name = "";
        this.key = "";
        this.icon = 0;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;

        if (other == null || getClass() != other.getClass())
            return false;

        ApnConfig app = (ApnConfig) other;

        // Both keys must be non-null here and in hashCode; setKey accepts null, and so does the
        // Parcel constructor if a null string was written.
        return key.equals(app.key);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order must match the Parcel constructor: name, icon, key.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        out.writeInt(icon);
        out.writeString(key);
    }

    protected ApnConfig(Parcel in) {
        name = in.readString();
        icon = in.readInt();
        key = in.readString();
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return key;
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    /**
     * A null name is ignored and the previous one is kept; otherwise the text is turned into a
     * plain String, so any styling spans are dropped.
     */
    public void setName(CharSequence name) {
        if (name != null)
            this.name = name.toString();
    }

    public void setKey(String key) {
        this.key = key;
    }
}
