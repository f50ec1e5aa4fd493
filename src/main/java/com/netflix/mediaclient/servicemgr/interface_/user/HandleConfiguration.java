/*
 * Immutable holder of a handle's length bounds, its pattern and whether a handle is required; the
 * values are set once in the constructor and only read afterwards.
 */
package com.netflix.mediaclient.servicemgr.interface_.user;

/**
 * Rules for a profile's game handle.
 */
public final class HandleConfiguration {
    private final int minLength;
    private final int maxLength;
    private final String pattern;
    private final boolean handleRequired;

    /**
     * Nothing is validated here, so min may exceed max; UserProfileImpl's JSON constructor passes
     * -1 for a missing length.
     */
    public HandleConfiguration(int minLength, int maxLength, String pattern, boolean handleRequired) {
        this.minLength = minLength;
        this.maxLength = maxLength;
        this.pattern = pattern;
        this.handleRequired = handleRequired;
    }

    public int getMinLength() {
        return minLength;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public String getPattern() {
        return pattern;
    }

    public boolean isHandleRequired() {
        return handleRequired;
    }

    @Override
    public String toString() {
        // This text serves logging; UserProfileImpl writes its own JSON keys for persistence.
        return "HandleConfiguration{minLength=" + minLength + ", maxLength=" + maxLength + ", pattern=" + pattern
                + ", handleRequired=" + handleRequired + "}";
    }
}
