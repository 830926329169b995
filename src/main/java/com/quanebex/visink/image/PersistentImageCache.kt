/*
 * Stores downloaded image bytes on disk, one file per cache identity, and reads them back. A raw
 * URL is first normalized by canonicalUrl, then combined with a version prefix and an optional
 * scope by cacheIdentity, and fileFor names the file with the MD5 hex of that identity. read and
 * write both go through fileFor, so they agree on the path, and neither treats an empty file as a
 * stored entry.
 */
package com.quanebex.visink.image

import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * App-private HTTP artwork bytes cache for Coil. MD5 is used only as a stable
 * filename key; it is not used for authentication or integrity guarantees.
 */
class PersistentImageCache(cacheParent: File) {
    /**
     * The directory is not created here; write creates it when needed, and until then read finds
     * no file and returns null.
     */
    val directory: File = File(cacheParent, DIRECTORY_NAME)

    fun fileFor(rawUrl: String?, cacheScope: String? = null): File? {
        val identity = cacheIdentity(rawUrl, cacheScope) ?: return null
        return File(directory, md5(identity))
    }

    fun read(rawUrl: String?, cacheScope: String? = null): ByteArray? {
        val file = fileFor(rawUrl, cacheScope) ?: return null
        // A zero-length file counts as a miss.
        if (!file.isFile || file.length() <= 0L) return null
        return try {
            file.inputStream().use { it.readBytes() }
        } catch (_: IOException) {
            null
        }
    }

    fun write(rawUrl: String?, bytes: ByteArray, cacheScope: String? = null): Boolean {
        if (bytes.isEmpty()) return false
        val file = fileFor(rawUrl, cacheScope) ?: return false
        // mkdirs also returns false when another thread has just created the directory, so exists
        // is checked again before giving up.
        if (!directory.exists() && !directory.mkdirs() && !directory.exists()) return false
        // An existing non-empty entry is kept as it is and counts as a successful write.
        if (file.isFile && file.length() > 0L) return true

        // Written to a temporary file first, then moved into place.
        val temporary = File(directory, ".${file.name}.${UUID.randomUUID()}.tmp")
        return try {
            temporary.outputStream().use { output ->
                output.write(bytes)
                output.flush()
            }
            // A failed rename still counts as success if a non-empty file now sits at the target,
            // for example one placed by another writer.
            val moved = temporary.renameTo(file) ||
                (file.isFile && file.length() > 0L)
            moved
        } catch (_: IOException) {
            false
        } finally {
            // This removes the temporary file after a failed write or rename; after a successful
            // rename nothing is left at that path to delete.
            temporary.delete()
        }
    }

    companion object {
        const val DIRECTORY_NAME = "VisInkImageCache"

        /** Version prefix of every cache identity. */
        private const val CACHE_IDENTITY_VERSION = "v2"

        @JvmStatic
        fun canonicalUrl(rawUrl: String?): String? {
            if (rawUrl.isNullOrBlank()) return null
            val parsed = rawUrl.toHttpUrlOrNull() ?: return null
            if (parsed.scheme != "http" && parsed.scheme != "https") return null
            if (parsed.host.isBlank()) return null
            return parsed.toString()
        }

        @JvmStatic
        fun isCacheable(rawUrl: String?): Boolean = canonicalUrl(rawUrl) != null

        /** Combines the normalized request target with its server artwork scope. */
        @JvmStatic
        fun cacheIdentity(rawUrl: String?, cacheScope: String? = null): String? {
            val url = canonicalUrl(rawUrl) ?: return null
            // A blank or whitespace-only scope is treated as no scope.
            val scope = cacheScope?.trim()?.takeIf(String::isNotEmpty)
            return buildString {
                append(CACHE_IDENTITY_VERSION)
                append('|')
                append(url)
                if (scope != null) {
                    append("|artwork-scope:")
                    append(scope)
                }
            }
        }

        /**
         * The result is 32 lowercase hex characters; masking with 0xff keeps negative bytes to two
         * digits each.
         */
        @JvmStatic
        fun md5(value: String): String =
            MessageDigest.getInstance("MD5")
                .digest(value.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}
