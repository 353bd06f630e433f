/*
 * Holds a variable's name and display label and can be passed through a Parcel; the label is what
 * list adapters show, while the name is what callers read back.
 */
package app.variable;

import android.os.Parcel;
import android.os.Parcelable;

public class Variable implements Parcelable {
    private String name;

    private String label;

    public Variable()
    {
        name = "";
        label = "";
    }

    /**
     * A null argument leaves that field null, unlike the no-argument constructor, which uses empty
     * strings.
     */
    public Variable(String name, String label)
    {
        if (name!=null)
            this.name = name;

        if (label!=null)
            this.label = label;
    }

    protected Variable(Parcel in)
    {
        // Reads the fields in the same order that writeToParcel writes them.
        name = in.readString();
        label = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(label);
    }

    /**
     * Needed to rebuild instances from a Parcel, such as lists kept in a fragment's arguments
     * bundle.
     */
    public static final Parcelable.Creator<Variable> CREATOR = new Parcelable.Creator<Variable>() {
        @Override
        public Variable createFromParcel(Parcel in) {
            return new Variable(in);
        }

        @Override
        public Variable[] newArray(int size) {
            return new Variable[size];
        }
    };

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // ArrayAdapter shows each item's toString, so list rows show the label.
        return label;
    }
}
