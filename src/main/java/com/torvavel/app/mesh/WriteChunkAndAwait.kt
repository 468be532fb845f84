package com.torvavel.app.mesh

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Writes [chunk] to the peer's characteristic and suspends until the
 * pending write is resumed. Returns false right away when the write
 * cannot be submitted.
 */
@SuppressLint("MissingPermission")
internal suspend fun writeChunkAndAwait(
    conn: BleMeshManager.PeerConnection,
    rx: BluetoothGattCharacteristic,
    chunk: ByteArray,
    gatt: BluetoothGatt,
): Boolean = suspendCancellableCoroutine { cont ->
    conn.pendingWrite = cont
    // Default write type gets a write response, which is what resumes the pending write.
    rx.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
    @Suppress("DEPRECATION")
    rx.value = chunk
    val ok = try {
        @Suppress("DEPRECATION")
        gatt.writeCharacteristic(rx)
    } catch (_: SecurityException) {
        false
    }
    // A rejected write gets no callback, so the continuation is cleared and resumed here.
    if (!ok) {
        conn.pendingWrite = null
        cont.resume(false)
    }
}
