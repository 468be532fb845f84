package com.torvavel.app.mesh

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.ByteArrayOutputStream

/**
 * Codifica imágenes (con pie opcional) como un "body" de texto.
 *
 * Formato: [caption en Base64] + "\n" + [JPEG en Base64] (el JPEG se comprime con
 * calidad baja y lado máximo reducido).
 *
 * Un body sin el separador "\n" se decodifica como imagen sola, sin pie de foto.
 */
object ImageCodec {
    private const val MAX_DIMENSION = 240
    private const val JPEG_QUALITY = 35

    /** Carácter de separación entre el pie Base64 y el JPEG en Base64 (este último no contiene "\n"). */
    private const val CAPTION_SEPARATOR = "\n"

    fun encode(bitmap: Bitmap, caption: String = ""): String {
        val scaled = downscale(bitmap)
        val bytes = ByteArrayOutputStream().also { stream ->
            scaled.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, stream)
        }.toByteArray()
        val imageB64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
        // A blank caption yields the bare image. It has no separator, so decoders read it as
        // having no caption.
        if (caption.isBlank()) return imageB64
        // The caption is encoded in Base64 so that a newline inside it cannot be mistaken for the
        // separator.
        val captionB64 = Base64.encodeToString(caption.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        return captionB64 + CAPTION_SEPARATOR + imageB64
    }

    /** Devuelve el Bitmap, o null si el body no es una imagen decodificable. */
    fun decode(body: String): Bitmap? = try {
        val imageB64 = imagePart(body)
        val bytes = Base64.decode(imageB64, Base64.NO_WRAP)
        // Returns null for bytes that are not an image. Malformed Base64 throws instead and is
        // caught below.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    } catch (e: Exception) {
        null
    }

    fun decodeCaption(body: String): String? {
        val sep = body.indexOf(CAPTION_SEPARATOR)
        // No separator, or an empty caption part before it, means there is no caption.
        if (sep <= 0) return null
        return try {
            val captionB64 = body.substring(0, sep)
            String(Base64.decode(captionB64, Base64.NO_WRAP), Charsets.UTF_8)
        } catch (e: Exception) {
            null
        }
    }

    private fun imagePart(body: String): String {
        val sep = body.indexOf(CAPTION_SEPARATOR)
        return if (sep > 0) body.substring(sep + 1) else body
    }

    private fun downscale(bitmap: Bitmap): Bitmap {
        val longest = maxOf(bitmap.width, bitmap.height)
        if (longest <= MAX_DIMENSION) return bitmap
        // Example: 960x480 gives a ratio of 0.25, so 240x120. coerceAtLeast keeps a very thin side
        // from rounding to 0.
        val ratio = MAX_DIMENSION.toFloat() / longest
        val w = (bitmap.width * ratio).toInt().coerceAtLeast(1)
        val h = (bitmap.height * ratio).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(bitmap, w, h, true)
    }
}
