package com.torvavel.app.mesh

import android.bluetooth.BluetoothAdapter
import kotlinx.coroutines.delay

/**
 * Short back-off then re-arm scanning. Used after a scan failure.
 */
internal suspend fun BleMeshManager.restartScanAfterFailure(bt: BluetoothAdapter) {
    delay(1500)
    // Rechecked after the back-off so a stop issued during the wait is not undone.
    if (running) startScanning(bt)
}
