package com.syrafen.driver.ui.screens

/**
 * Every field defaults to an empty string, so a no-argument constructor exists and unset values
 * are "" rather than null.
 */
data class ChatMessage(
    val id: String = "",
    val order_id: String = "",
    val sender_role: String = "",
    val sender_id: String = "",
    val sender_name: String = "",
    val message: String = "",
    val created_at: String = ""
)
