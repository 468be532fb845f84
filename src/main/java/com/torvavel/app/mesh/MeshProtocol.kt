package com.torvavel.app.mesh

import java.util.UUID

/** Identificadores GATT fijos del servicio de la malla, iguales en todos los teléfonos. */
object MeshProtocol {
    val SERVICE_UUID: UUID = UUID.fromString("7a4f1c20-3b6e-4d8a-9c51-2e0b6f8d1a01")
    val WRITE_CHARACTERISTIC_UUID: UUID = UUID.fromString("7a4f1c21-3b6e-4d8a-9c51-2e0b6f8d1a01")
}
