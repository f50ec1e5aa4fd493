/*
 * Holds an account's owner GUID and profiles, deriving user profiles and a user from the primary
 * profile when built with data, while its companion picks a DRM session class by API level and
 * reads local files into byte arrays. The data constructor maps the profile entries first, then
 * builds the user from the first primary profile. An account with no primary profile therefore
 * keeps user null. File reading checks existence, type and readability before it copies the stream
 * in 4096-byte chunks.
 */
package com.netflix.mediaclient.e

import android.media.UnsupportedSchemeException
import com.netflix.mediaclient.servicemgr.interface_.user.UserProfile
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID

class AccountData {
    var ownerGuid: String? = null
        private set
    var userProfiles: List<com.netflix.mediaclient.servicemgr.interface_.user.UserProfile>? = null
        private set
    private var profiles: List<com.netflix.nfgsdk.internal.graphql.data.fragment.AccountFields.ProfileEntry>? = null
    var user: com.netflix.mediaclient.service.webclient.model.leafs.UserImpl? = null
        private set

    constructor()

    constructor(ownerGuid: String, profiles: List<com.netflix.nfgsdk.internal.graphql.data.fragment.AccountFields.ProfileEntry>) {
        this.ownerGuid = ownerGuid
        this.profiles = profiles
        userProfiles = com.netflix.mediaclient.service.webclient.model.leafs.game.AccountProfileMapper.toUserProfiles(profiles)
        // If no mapped profile is primary, user stays null.
        primaryProfile()?.let {
            user = com.netflix.mediaclient.service.webclient.model.leafs.UserImpl(it.profileGuid, it.profileName)
        }
    }

    /**
     * Returns the first profile marked primary, in list order, or null when userProfiles is unset
     * or no profile is primary.
     */
    fun primaryProfile(): com.netflix.mediaclient.servicemgr.interface_.user.UserProfile? =
        userProfiles?.firstOrNull { it.isPrimaryProfile }

    override fun toString(): String = buildString {
        appendLine("AccountData{ownerGuid='$ownerGuid', user=$user, userProfiles=[")
        userProfiles?.forEach { appendLine("$it,") }
        append("]}")
    }

    companion object {
        /**
         * Unlike createDrmSession, this is synchronized, so concurrent calls create sessions one
         * at a time.
         */
        @JvmStatic
        @Synchronized
        @Throws(UnsupportedSchemeException::class)
        fun createDrmSessionSync(userCredentialRegistry: UUID): com.netflix.mediaclient.e.e.SyncDrmSession =
            if (com.netflix.mediaclient.util.SystemUtils.apiLevel() < 28) {
                // Older API levels get the legacy implementation
                LegacyMediaDrmSession(
                    userCredentialRegistry
                )
            } else {
                // API level 28 and later, for example 28 or 33, take this branch.
                Api28MediaDrmSession(
                    userCredentialRegistry
                )
            }

        @JvmStatic
        @Throws(UnsupportedSchemeException::class)
        fun createDrmSession(aUserCredentialRegistry: UUID): DeviceDrmSession =
            if (com.netflix.mediaclient.util.SystemUtils.apiLevel() < 28) {
                LegacyMediaDrmSession(
                    aUserCredentialRegistry
                )
            } else {
                Api28MediaDrmSession(
                    aUserCredentialRegistry
                )
            }

        /**
         * Read from file system given path. A leading "file://" is stripped,
         * so only local files are supported.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun readFileBytes(filePath: String): ByteArray {
            return readFile(File(filePath.replaceFirst("file://", "")))
        }

        @Throws(IOException::class)
        private fun readFile(file: File): ByteArray {
            // The checks run in order, so a missing path throws FileNotFoundException before the
            // directory and permission checks are reached.
            if (!file.exists()) {
                throw FileNotFoundException("File '$file' does not exist")
            }
            if (file.isDirectory) {
                throw (IOException("File '$file' exists but is a directory"))
            }
            if (!file.canRead()) {
                throw (IOException("File '$file' cannot be read"))
            }
            val input = FileInputStream(file)
            try {
                val output = ByteArrayOutputStream()
                copyStream(input, output)
                return output.toByteArray()
            } finally {
                // Closing is tried whether the copy succeeds or throws, so a close failure never
                // replaces the copy's result or exception.
                try {
                    input.close()
                } catch (e: IOException) {
                    // failures while closing are ignored
                }
            }
        }

        @Throws(IOException::class)
        private fun copyStream(input: InputStream, output: OutputStream): Long {
            val buffer = ByteArray(4096)

            var count: Long = 0
            var n: Int
            // read returns -1 at end of stream, and each pass writes only the n bytes just read;
            // for example, a 10000-byte file typically copies as 4096, 4096 and 1808.
            while (-1 != input.read(buffer).also { n = it }) {
                output.write(buffer, 0, n)
                count += n.toLong()
            }

            return count
        }
    }
}
