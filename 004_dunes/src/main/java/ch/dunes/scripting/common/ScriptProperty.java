/*
 * Immutable triple of a name, a type label and a value, all fixed in the constructor and only read
 * afterwards.
 */
package ch.dunes.scripting.common;

import java.io.Serializable;

/**
 * A named, typed value passed into or out of a script.
 */
public class ScriptProperty implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final String type;
    /**
     * Typed Object, so serializing a ScriptProperty succeeds only if the value is itself
     * serializable or null.
     */
    private final Object value;

    public ScriptProperty(String name, String type, Object value) {
        this.name = name;
        this.type = type;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }
}
