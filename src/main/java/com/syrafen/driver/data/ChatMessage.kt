package com.syrafen.driver.data

/**
 * Every field has a default, so a no-argument constructor exists; unset text is "" rather than
 * null, and a message starts unread.
 */
data class ChatMessage(
    val id: String = "",
    val order_id: String = "",
    val sender_role: String = "",
    val sender_id: String = "",
    val sender_name: String = "",
    val message: String = "",
    val created_at: String = "",
    val is_read: Boolean = false
)
