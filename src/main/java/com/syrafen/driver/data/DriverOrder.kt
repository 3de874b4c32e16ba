/*
 * Holds one order's customer contact, position, item text, totals, status and driver assignment as
 * an immutable value.
 */
package com.syrafen.driver.data

/**
 * Every property has a default, so it builds with no arguments; items is plain text that defaults
 * to an empty array.
 */
data class DriverOrder(
    val id: String = "",
    val customer_name: String = "",
    val customer_phone: String = "",
    val customer_address: String = "",
    val lat: Double? = null,
    val lng: Double? = null,
    val items: String = "[]",
    val total: Double = 0.0,
    val status: String = "pending",
    val store_name: String? = null,
    val order_type: String? = "store",
    val payment_method: String? = "cash",
    val driver_id: String? = null,
    val created_at: String = "",
    val pickup_text: String? = null,
    val note: String? = null,
    val cod_amount: Double = 0.0
)
