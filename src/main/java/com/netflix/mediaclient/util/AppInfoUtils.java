/*
 * Groups static helpers for package metadata, hex and padding conversions, byte comparison and
 * bounded random values. It also has one instance check for entity authentication schemes. The
 * static helpers share no state. The only instance state is the ESN, which the scheme check reads,
 * so an instance used for PSK or MGK checks must be built with a non-blank ESN.
 */
package com.netflix.mediaclient.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.netflix.mediaclient.Log;
import com.netflix.msl.MslEntityAuthException;

import java.util.Random;

public final class AppInfoUtils implements com.netflix.msl.f.EntityAuthChecker {
    private String esn;

    /**
     * Any failure from the package manager, not only a missing package, is caught and returns
     * null, so callers must handle null. Only a null context throws.
     */
    public static String getVersionName(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null!");
        }
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo == null ? null : packageInfo.versionName;
        } catch (Throwable th) {
            return null;
        }
    }

    /**
     * Returns -1 when the package lookup fails. The context is not null-checked here.
     */
    public static long getFirstInstallTime(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    public static long getLastUpdateTime(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /**
     * The package info is fetched only to pass its own name on. The launch intent can still be
     * null when the package declares no launcher entry.
     */
    public static Intent getLaunchIntent(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo == null ? null : context.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Reads two hex digits per byte, in either case, and drops the last digit when the length is
     * odd. Example: "0aff" gives {10, -1}, because "ff" parses to 255 and byteValue wraps it to
     * -1.
     */
    public static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[(hex.length() / 2)];
        int i = 0;
        while (i < bytes.length) {
            int offset = i * 2;
            bytes[i] = Integer.valueOf(hex.substring(offset, offset + 2), 16).byteValue();
            i++;
        }
        return bytes;
    }

    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder(bytes.length * 2);
        int i = 0;
        while (i < bytes.length) {
            byte b = bytes[i];
            // The shift sign-extends negative bytes, so the mask keeps just the high nibble. For
            // 0xA5 (-91), -91 >> 4 is -6 and -6 & 15 is 10, giving 'A'; the low nibble 5 gives
            // '5'.
            stringBuilder.append("0123456789ABCDEF".charAt((b >> 4) & 15)).append("0123456789ABCDEF".charAt(b & 15));
            i++;
        }
        return stringBuilder.toString();
    }

    /**
     * Pads the input to a multiple of the 16-byte block size; every padding byte holds the padding length.
     */
    public static byte[] padPkcs7(byte[] bytes) {
        if (bytes == null) {
            throw new IllegalArgumentException("Input array is null!");
        }
        Log.NetworkError("nf_crypto", "Array size: " + bytes.length);
        Log.NetworkError("nf_crypto", "Block size: " + 16);
        // Input already on a block boundary still gets a full block of 16. For example, 20 bytes
        // gets 16 - 4 = 12 padding bytes for 32 in total, and 32 bytes grows to 48.
        byte length = (byte) (16 - (bytes.length % 16));
        Log.NetworkError("nf_crypto", "Padding: " + String.valueOf(length));
        byte[] padded = new byte[(bytes.length + length)];
        for (int i = 0; i < bytes.length; i++) {
            padded[i] = bytes[i];
        }
        for (int i = 0; i < length; i++) {
            padded[bytes.length + i] = length;
        }
        return padded;
    }

    public AppInfoUtils() {
    }

    /**
     * Rejects a null, empty or whitespace-only ESN so the scheme check has a real value to compare
     * against.
     */
    public AppInfoUtils(String str) {
        boolean missing = str == null || "".equals(str.trim());
        if (missing) {
            throw new IllegalArgumentException("ESN missing!");
        }
        this.esn = str;
    }

    /**
     * PSK and MGK pass only when the given identity equals the stored ESN, so they need the ESN
     * constructor. NONE and X509 pass for any identity. Every other scheme throws
     * ENTITYAUTH_SCHEME_NOT_SUPPORTED with the identity and scheme name in the message.
     */
    @Override
    public final void checkAuthenticationScheme(String str, com.netflix.msl.d.EntityAuthScheme scheme) throws MslEntityAuthException {
        boolean unsupported;
        if (scheme == com.netflix.msl.d.EntityAuthScheme.PSK || scheme == com.netflix.msl.d.ExtendedEntityAuthScheme.MGK) {
            // These schemes are only accepted for this device's own ESN
            unsupported = !this.esn.equals(str);
        } else {
            unsupported = scheme != com.netflix.msl.d.ExtendedEntityAuthScheme.NONE
                    && scheme != com.netflix.msl.d.ExtendedEntityAuthScheme.X509;
        }
        if (unsupported) {
            throw new MslEntityAuthException(com.netflix.msl.MslError.ENTITYAUTH_SCHEME_NOT_SUPPORTED, "Authentication Scheme for Device Type Not Supported " + str + ":" + scheme.getName());
        }
    }

    /**
     * Compares two arrays without stopping at the first difference.
     */
    public static boolean constantTimeEquals(byte[] first, byte[] second) {
        if (first.length != second.length) {
            return false;
        }
        // Each byte difference is OR-ed into one accumulator, so every position is visited. Only
        // unequal lengths return early, and a null array throws.
        int diff = 0;
        for (int i = 0; i < first.length; i++) {
            diff |= first[i] ^ second[i];
        }
        return diff == 0;
    }

    /**
     * Returns a random non-negative value of at most 53 bits.
     */
    public static long random53BitValue(com.netflix.msl.f.MslContext parseError) {
        // Takes the generator from the supplied context, so that context controls the randomness
        // source.
        Random random = parseError.getRandom();
        long value;
        do {
            // The mask keeps the low 53 bits, giving values from 0 to 2^53 - 1. Every such value
            // is exactly representable as a double.
            value = random.nextLong() & 0x1fffffffffffffL;
        } while (value < 0L || value > 9007199254740992L);
        return value;
    }

    public static String getLibraryVersion() {
        return "0.10.1";
    }
}
