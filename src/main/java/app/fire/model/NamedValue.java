package app.fire.model;

import android.widget.ArrayAdapter;

/**
 * Object contains a name and value.
 */
public class NamedValue<T> {

    private String name;
    private T value;

    public NamedValue(String name, T value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public T getValue() {
        return value;
    }

    /**
     * The name is what an adapter displays.
     */
    @Override
    public String toString() {
        return name;
    }

    // position of the first item holding the given value, 0 if there is none
    public static <T> int indexOfValue(ArrayAdapter<? extends NamedValue> adapter, T value) {
        // Items are compared by value, not name. Null items are skipped, but a null stored value
        // throws. A result of 0 is the same for a match in the first row and for no match.
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            NamedValue<T> item = adapter.getItem(i);
            if (item != null && item.getValue().equals(value)) {
                return i;
            }
        }
        return 0;
    }

}
