package com.torvavel.app.mesh

import android.bluetooth.BluetoothAdapter
import kotlinx.coroutines.delay

/** Polls the adapter until it reports STATE_OFF. */
internal suspend fun awaitAdapterStateOff(bt: BluetoothAdapter) {
    // Loops until the adapter reaches STATE_OFF; only coroutine cancellation ends it otherwise.
    while (bt.state != BluetoothAdapter.STATE_OFF) {
        delay(200)
    }
}
