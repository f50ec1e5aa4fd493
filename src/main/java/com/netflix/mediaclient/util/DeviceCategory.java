package com.netflix.mediaclient.util;

/**
 * Device categories that can override device detection.
 */
public enum DeviceCategory {
    PHONE,
    TABLET,
    SMART_DISPLAY
}
