package com.netflix.mediaclient.net.d

/** Debug network-speed presets: the stored key and the limit in bits per second (-1: no limit). */
enum class NetworkSpeedPreset(private val key: String, private val bitsPerSecond: Long) {
    NoLimit("no_limit", -1),
    Speed256Kbps("256kbps", 256_000),
    Speed512Kbps("512kbps", 512_000),
    Speed1Mbps("1mbps", 1_000_000),
    Speed3Mbps("3mbps", 3_000_000),
    Speed10Mbps("10mbps", 10_000_000);

    /** The key this preset is stored under. */
    fun storageKey(): String = key

    fun bitsPerSecondLimit(): Long = bitsPerSecond

    companion object {
        /** The preset stored under [key]; NoLimit for an unknown or missing key. */
        fun fromKey(key: String?): NetworkSpeedPreset = values().firstOrNull { it.key == key } ?: NoLimit
    }
}
