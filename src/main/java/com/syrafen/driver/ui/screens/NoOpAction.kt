/*
 * A callback that does nothing, for places that need a () -> Unit.
 */
package com.syrafen.driver.ui.screens

internal object NoOpAction : () -> Unit {

    override fun invoke() = Unit
}
