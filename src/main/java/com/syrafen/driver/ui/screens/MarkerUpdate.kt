/*
 * Update callback for the map view that redraws one customer marker at the given coordinates,
 * titled with the customer name and address.
 */
package com.syrafen.driver.ui.screens

import com.syrafen.driver.data.DriverOrder
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

internal class MarkerUpdate(
    private val customerLat: Double,
    private val customerLng: Double,
    private val order: DriverOrder,
) : (MapView) -> Unit {
    override fun invoke(map: MapView) {
        // Removing all overlays first leaves a single marker rather than stacking a new one on
        // every update.
        map.overlays.clear()
        val marker = Marker(map)
        marker.position = GeoPoint(customerLat, customerLng)
        marker.title = order.customer_name
        marker.snippet = order.customer_address
        // Anchoring at horizontal center and bottom edge puts the pin's tip on the coordinate.
        marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
        map.overlays.add(marker)
        // Asks the view to redraw so the new overlay appears.
        map.invalidate()
    }
}
