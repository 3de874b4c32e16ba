/*
 * Factory for an AndroidView that ignores the supplied Context and returns the one MapView it was
 * built with.
 */
package com.syrafen.driver.ui.screens

import android.content.Context
import org.osmdroid.views.MapView

internal class MapViewFactory(
    private val mapView: MapView,
) : (Context) -> MapView {
    override fun invoke(context: Context): MapView = mapView
}
