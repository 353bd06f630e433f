/*
 * Base type for flow data, with no fields of its own and an empty parcel form. get() offers a
 * checked downcast to a subclass. The CREATOR always rebuilds a plain FlowEvent, so a subclass
 * with data needs its own CREATOR and parcel methods to survive save and restore.
 */
package flow;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The data a flow carries from state to state; Parcelable so the flow can save it with its place.
 */
public class FlowEvent implements Parcelable {

    public FlowEvent() {
    }

    protected FlowEvent(Parcel in) {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** The event as the given subclass, or null when it is not one. */
    public static <T extends FlowEvent> T get(FlowEvent event, Class<T> type) {
        // A null event is not an instance of anything, so it also gives null.
        return type.isInstance(event) ? type.cast(event) : null;
    }

    public static final Parcelable.Creator<FlowEvent> CREATOR = new Parcelable.Creator<FlowEvent>() {
        @Override
        public FlowEvent createFromParcel(Parcel in) {
            // The result is always the base type, whatever subclass was written out.
            return new FlowEvent(in);
        }

        @Override
        public FlowEvent[] newArray(int size) {
            return new FlowEvent[size];
        }
    };
}
