package com.torvavel.app.data

/**
 * Persisted message.
 */
data class StoredMessage(
    val id: String,
    val kind: String,
    val body: String,
    val alias: String,
    val originAt: Long,
    val direction: MessageDirection,
    val status: MessageStatus,
    val seenAt: Long,
    val verified: Boolean = false,
    // Signature carried with the message; null when there is none.
    val sig: String? = null,
    val isRead: Boolean = false,
)
