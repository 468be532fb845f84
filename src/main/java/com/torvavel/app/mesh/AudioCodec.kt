package com.torvavel.app.mesh

import android.util.Base64

/**
 * Voice-note codec. Audio bytes are base64-framed with a duration prefix
 * so the receiver can read the duration without parsing the audio bytes.
 *
 * Frame layout: `<duration_ms_ascii>|<base64_audio>`.
 */
object AudioCodec {
    /** Maximum voice-note duration in milliseconds. */
    const val MAX_DURATION_MS: Int = 30_000

    private const val SEPARATOR = "|"

    /**
     * Produces e.g. "1500|AAEC"; durationMs is not checked against MAX_DURATION_MS here.
     */
    fun encode(bytes: ByteArray, durationMs: Int): String {
        val body = Base64.encodeToString(bytes, Base64.NO_WRAP)
        return "$durationMs$SEPARATOR$body"
    }

    /** Decoded audio bytes. Returns null on a malformed body. */
    fun decodeBytes(body: String): ByteArray? = try {
        Base64.decode(audioPart(body), Base64.NO_WRAP)
    } catch (_: Exception) {
        null
    }

    /** Reported duration in milliseconds. Returns 0 on a malformed body. */
    fun decodeDurationMs(body: String): Int {
        val sepIdx = body.indexOf(SEPARATOR)
        // A separator at index 0 means an empty duration, so it is treated as malformed like a
        // missing one.
        if (sepIdx <= 0) return 0
        return body.substring(0, sepIdx).toIntOrNull() ?: 0
    }

    private fun audioPart(body: String): String {
        val sepIdx = body.indexOf(SEPARATOR)
        // Without a duration prefix the whole body is decoded as base64, so unprefixed bodies
        // still yield audio.
        return if (sepIdx > 0) body.substring(sepIdx + 1) else body
    }
}
