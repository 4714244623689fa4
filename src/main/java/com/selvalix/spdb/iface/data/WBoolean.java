/*
 * A mutable box around one boolean that holders of the same reference share; it reads false until
 * a constructor or setValue gives it another value.
 */
package com.selvalix.spdb.iface.data;

/**
 * Represents BOOLEAN datatype
 */
public class WBoolean {
    private boolean value = false;

    public WBoolean() {
        super();
    }

    public WBoolean(boolean value) {
        super();
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Prints as WBoolean{value=true}, for example.
        return "WBoolean{" +
                "value=" + value +
                '}';
    }
}
