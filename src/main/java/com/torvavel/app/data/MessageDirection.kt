/*
 * Records whether a stored message was sent or received.
 */
package com.torvavel.app.data

enum class MessageDirection { SENT, RECEIVED }
