package com.torvavel.app.mesh

/** Estado de conectividad de la malla. */
data class ConnectivityState(
    val isRunning: Boolean = false,
    val peerCount: Int = 0,
    val lastError: String? = null,
    /** False si el adaptador Bluetooth está apagado. */
    val bluetoothEnabled: Boolean = true,
    /** False si el sistema no permite anunciarse como punto de red. */
    val canAdvertise: Boolean = true,
    /** True si el SO limita los anuncios Bluetooth. */
    val advertiseHardwareLimited: Boolean = false,
    /** False si la ubicación está apagada. */
    val locationEnabled: Boolean = true,
)
