package com.torvavel.app.mesh

import org.json.JSONObject

/**
 * Unidad mínima que se propaga por la malla. La firma viaja como un campo JSON
 * opcional [sig].
 */
data class MeshEnvelope(
    val id: String,
    val kind: String,
    val body: String,
    val alias: String,
    val originAt: Long,
    val ttl: Int,
    val sig: String? = null
) {
    /**
     * Campos firmados por [sig]: todos menos el propio [sig] y [ttl]. Concatena
     * cada campo anteponiendo su longitud en caracteres, para que ningún desplazamiento
     * de contenido entre campos pueda dar la misma secuencia de bytes.
     */
    fun signingPayload(): ByteArray = buildString {
        // Example: id "ab" and kind "c" begin as "2:ab1:c". Lengths count UTF-16 chars, not bytes.
        listOf(id, kind, body, alias, originAt.toString()).forEach { field ->
            append(field.length).append(':').append(field)
        }
    }.toByteArray(Charsets.UTF_8)

    fun toBytes(): ByteArray {
        val json = JSONObject()
        // Version marker. fromBytes rejects any value other than 1.
        json.put("v", 1)
        json.put("id", id)
        json.put("kind", kind)
        json.put("body", body)
        json.put("alias", alias)
        json.put("originAt", originAt)
        json.put("ttl", ttl)
        // Unsigned envelopes omit the key entirely, and fromBytes maps its absence back to null.
        if (sig != null) json.put("sig", sig)
        return json.toString().toByteArray(Charsets.UTF_8)
    }

    companion object {
        fun fromBytes(bytes: ByteArray): MeshEnvelope? = try {
            val json = JSONObject(String(bytes, Charsets.UTF_8))
            // A missing id or body throws and yields null. Other fields fall back to defaults, and
            // a missing originAt becomes the local receive time.
            if (json.optInt("v", -1) != 1) null
            else MeshEnvelope(
                id = json.getString("id"),
                kind = json.optString("kind", "mensaje"),
                body = json.getString("body"),
                alias = json.optString("alias", "Anónimo"),
                originAt = json.optLong("originAt", System.currentTimeMillis()),
                ttl = json.optInt("ttl", 0),
                sig = if (json.has("sig")) json.getString("sig") else null,
            )
        } catch (e: Exception) {
            null
        }
    }
}
