// Stand-in for the message-security layer's further entity-authentication schemes.
package com.netflix.msl.d;

public final class ExtendedEntityAuthScheme extends EntityAuthScheme {
    /** Accepted only for this device's own ESN. */
    public static final EntityAuthScheme MGK = new ExtendedEntityAuthScheme("MGK");
    /** Accepted for any identity. */
    public static final EntityAuthScheme NONE = new ExtendedEntityAuthScheme("NONE");
    /** Accepted for any identity. */
    public static final EntityAuthScheme X509 = new ExtendedEntityAuthScheme("X509");

    private ExtendedEntityAuthScheme(String name) {
        super(name);
    }
}
