package com.torvavel.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.torvavel.app.TorvaVelApplication

/** Puente entre las pantallas y el repositorio único de la app. */
class MeshViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = (application as TorvaVelApplication).repository

    val messages = repository.messages
    val unreadCount = repository.unreadCount
    val repressorIds = repository.repressorIds
    val connectivity = repository.connectivity
    val discoveredPeers = repository.discoveredPeers
    val relayStats = repository.relayStats

    fun send(kind: String, body: String, markAsRepressor: Boolean = false) =
        repository.send(kind, body, markAsRepressor)

    fun exportMessage(kind: String, body: String) = repository.exportMessage(kind, body)
    fun importMessage(text: String) = repository.importMessage(text)
    fun reactivate(id: String) = repository.reactivate(id)
    fun deleteMessage(id: String) = repository.deleteMessage(id)
    fun markRepressor(targetId: String) = repository.markRepressor(targetId)
    fun deleteAllMessages() = repository.deleteAllMessages()
    fun panicWipe() = repository.panicWipe()
    fun markMessagesRead() = repository.markMessagesRead()
    fun refreshLocationStatus() = repository.refreshLocationStatus()
    fun retryAdvertisingNow() = repository.retryAdvertisingNow()
    fun retryBluetoothNow() = repository.retryBluetoothNow()
    fun startBackgroundService() = repository.startBackgroundService()
    fun stopBackgroundService() = repository.stopBackgroundService()
}
