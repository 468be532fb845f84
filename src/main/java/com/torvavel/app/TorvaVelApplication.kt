/*
 * Holds one process-wide MeshRepository, created on first access.
 */
package com.torvavel.app

import android.app.Application

class TorvaVelApplication : Application() {
    val repository: MeshRepository by lazy { MeshRepository(this) }
}
