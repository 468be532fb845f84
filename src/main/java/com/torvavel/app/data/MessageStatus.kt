/*
 * Delivery states a stored message can be in.
 */
package com.torvavel.app.data

enum class MessageStatus { SENDING, SENT, FAILED, RECEIVED }
