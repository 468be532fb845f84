/*
 * Appends byte arrays to a growable buffer and copies out only the written part.
 */
package com.torvavel.app.mesh

internal class ByteArrayOutputStreamCompat {
    private var buffer = ByteArray(256)
    private var size = 0

    fun write(bytes: ByteArray) {
        if (size + bytes.size > buffer.size) {
            // Doubles capacity, or grows exactly enough when one write exceeds double.
            buffer = buffer.copyOf(maxOf(buffer.size * 2, size + bytes.size))
        }
        System.arraycopy(bytes, 0, buffer, size, bytes.size)
        size += bytes.size
    }

    fun toByteArray(): ByteArray = buffer.copyOf(size)
}
