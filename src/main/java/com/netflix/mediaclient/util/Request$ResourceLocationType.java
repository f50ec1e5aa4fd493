package com.netflix.mediaclient.util;

/**
 * Device categories that can override device detection.
 */
public enum Request$ResourceLocationType {
    PHONE,
    TABLET,
    SMART_DISPLAY
}
