// Stand-in for the message-security layer's entity-authentication scheme.
package com.netflix.msl.d;

public class values {
    /** Scheme accepted only for this device's own ESN. */
    public static final values NoConnectionError = new values("PSK");

    private final String name;

    protected values(String name) {
        this.name = name;
    }

    /** The scheme's name. */
    public String AuthFailureError() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
