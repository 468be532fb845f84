package com.torvavel.app.mesh

import android.bluetooth.BluetoothAdapter
import kotlinx.coroutines.delay

/** Polls the adapter until it reports STATE_ON. */
internal suspend fun awaitAdapterStateOn(bt: BluetoothAdapter) {
    // Never returns if the adapter stays off; callers rely on cancellation to stop waiting.
    while (bt.state != BluetoothAdapter.STATE_ON) {
        delay(200)
    }
}
