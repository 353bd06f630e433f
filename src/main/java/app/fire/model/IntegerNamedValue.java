/*
 * A NamedValue whose value is an int, boxed to Integer.
 */
package app.fire.model;

public class IntegerNamedValue extends NamedValue<Integer> {
    public IntegerNamedValue(String name, int value) {
        super(name, value);
    }
}
