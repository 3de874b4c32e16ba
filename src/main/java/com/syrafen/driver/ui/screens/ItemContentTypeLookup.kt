package com.syrafen.driver.ui.screens

import com.syrafen.driver.data.DriverOrder

// Maps a list index to the content type of the item at that index.
class ItemContentTypeLookup(
    private val contentType: (DriverOrder) -> Any?,
    private val items: List<DriverOrder>,
) : (Int) -> Any? {

    /**
     * The index must lie within items, or List.get throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
