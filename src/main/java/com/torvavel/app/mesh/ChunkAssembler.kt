/*
 * Reassembles chunks with a 4-byte big-endian index/total header into one message, returning null
 * until all indices below the total have arrived; inconsistent chunks clear all state.
 */
package com.torvavel.app.mesh

/**
 * Reensambla mensajes troceados. Descarta el estado si llega un paquete incoherente.
 */
class ChunkAssembler {
    private val parts = HashMap<Int, ByteArray>()
    private var expectedTotal = -1

    @Synchronized
    fun accept(chunk: ByteArray): ByteArray? {
        if (chunk.size < ChunkCodec.HEADER_SIZE) return null
        val index = ((chunk[0].toInt() and 0xFF) shl 8) or (chunk[1].toInt() and 0xFF)
        val total = ((chunk[2].toInt() and 0xFF) shl 8) or (chunk[3].toInt() and 0xFF)
        val data = chunk.copyOfRange(ChunkCodec.HEADER_SIZE, chunk.size)

        if (index == 0) {
            parts.clear()
            expectedTotal = total
        }
        // Before any index-0 chunk expectedTotal is -1, so other chunks are dropped and reset.
        if (total != expectedTotal || total <= 0) {
            reset()
            return null
        }

        parts[index] = data
        if (parts.size < expectedTotal) return null

        val out = ByteArrayOutputStreamCompat()
        for (i in 0 until expectedTotal) {
            // An out-of-range index can fill the count while a needed slot is empty.
            val part = parts[i] ?: run { reset(); return null }
            out.write(part)
        }
        reset()
        return out.toByteArray()
    }

    private fun reset() {
        parts.clear()
        expectedTotal = -1
    }
}
