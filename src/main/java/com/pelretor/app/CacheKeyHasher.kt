/*
 * SHA-256 digests as 64 lowercase hex characters, for content-cache file names and value hashes.
 */
package com.pelretor.app

import java.security.MessageDigest

object CacheKeyHasher {
    fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    fun sha256Utf8(text: String): String = sha256Hex(text.toByteArray(Charsets.UTF_8))
}
