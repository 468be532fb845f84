package com.torvavel.app.mesh

/**
 * Trocea un mensaje en partes numeradas.
 *
 * Cabecera de 4 bytes por chunk:
 *  - índice (2 bytes, big-endian)
 *  - total (2 bytes, big-endian)
 */
object ChunkCodec {
    const val HEADER_SIZE = 4
    const val MAX_CHUNKS = 0xFFFF

    /**
     * @param payload bytes del mensaje completo.
     * @param chunkPayloadSize tamaño máximo de datos de cada chunk (sin contar la cabecera de 4 bytes).
     */
    fun split(payload: ByteArray, chunkPayloadSize: Int): List<ByteArray> {
        require(chunkPayloadSize > 0) { "chunkPayloadSize debe ser positivo" }

        // This is ceiling division with a minimum of one, so an empty payload still yields one
        // header-only chunk. Example: 1000 bytes at 180 per chunk gives 6 chunks, the last holding
        // 100.
        val total = ((payload.size + chunkPayloadSize - 1) / chunkPayloadSize).coerceAtLeast(1)
        // The total must fit in the 2-byte header field.
        require(total <= MAX_CHUNKS) { "Mensaje demasiado grande para trocear (${payload.size} bytes)" }

        val chunks = ArrayList<ByteArray>(total)
        for (i in 0 until total) {
            val start = i * chunkPayloadSize
            val end = minOf(start + chunkPayloadSize, payload.size)
            val body = payload.copyOfRange(start, end)
            val chunk = ByteArray(HEADER_SIZE + body.size)
            // Big-endian, because toByte keeps only the low 8 bits.
            chunk[0] = (i shr 8).toByte()
            chunk[1] = i.toByte()
            chunk[2] = (total shr 8).toByte()
            chunk[3] = total.toByte()
            System.arraycopy(body, 0, chunk, HEADER_SIZE, body.size)
            chunks.add(chunk)
        }
        return chunks
    }
}
