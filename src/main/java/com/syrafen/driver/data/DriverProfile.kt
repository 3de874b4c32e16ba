/*
 * Holds a driver's identity, contact, vehicle, photo, online state and position as an immutable
 * value.
 */
package com.syrafen.driver.data

/**
 * With all defaults, an instance is offline and verified and has no position.
 */
data class DriverProfile(
    val id: String = "",
    val uid: String? = null,
    val name: String = "",
    val phone: String = "",
    val email: String? = null,
    val id_card_number: String = "",
    val vehicle_plate: String = "",
    val photo_base64: String? = null,
    val is_online: Boolean = false,
    val lat: Double? = null,
    val lng: Double? = null,
    val is_verified: Boolean = true
)
