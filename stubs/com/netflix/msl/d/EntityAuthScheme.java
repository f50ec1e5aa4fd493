// Stand-in for the message-security layer's entity-authentication scheme.
package com.netflix.msl.d;

public class EntityAuthScheme {
    /** Scheme accepted only for this device's own ESN. */
    public static final EntityAuthScheme PSK = new EntityAuthScheme("PSK");

    private final String name;

    protected EntityAuthScheme(String name) {
        this.name = name;
    }

    /** The scheme's name. */
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
