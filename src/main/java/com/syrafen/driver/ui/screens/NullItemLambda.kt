package com.syrafen.driver.ui.screens

// Default content type for list items: none.
object NullItemLambda : (Any?) -> Void? {

    /**
     * Every item gets null, so all items share one content type.
     */
    override fun invoke(type: Any?): Void? = null
}
