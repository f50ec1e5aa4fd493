// Stand-in for the message-security layer's further entity-authentication schemes.
package com.netflix.msl.d;

public final class Request$ResourceLocationType extends values {
    /** Accepted only for this device's own ESN. */
    public static final values values = new Request$ResourceLocationType("MGK");
    /** Accepted for any identity. */
    public static final values JSONException = new Request$ResourceLocationType("NONE");
    /** Accepted for any identity. */
    public static final values valueOf = new Request$ResourceLocationType("X509");

    private Request$ResourceLocationType(String name) {
        super(name);
    }
}
