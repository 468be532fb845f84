package com.torvavel.app.mesh

import android.bluetooth.BluetoothGatt
import kotlinx.coroutines.delay

/**
 * Waits 600 ms after service discovery, then pushes the outbox to the peer.
 */
internal suspend fun BleMeshManager.pushOutboxAfterDelay(
    gatt: BluetoothGatt,
    address: String,
) {
    // The 600 ms pause separates the outbox push from the end of service discovery.
    delay(600)
    pushOutboxTo(gatt, address)
}
