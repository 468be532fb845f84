package com.torvavel.app.mesh

/**
 * Log tag shared by the mesh manager's logging.
 */
private const val TAG = "BleMeshManager"
