package com.syrafen.driver.ui.screens

import androidx.compose.runtime.MutableState

// Marks the card as accepting, then runs the accept callback.
internal class PendingOrderCardAcceptAction(
   private val onAccept: () -> Unit,
   private val accepting: MutableState<Boolean>,
) : () -> Unit {

   override fun invoke() {
      // Set first so the spinner shows at once; nothing here resets it.
      accepting.value = true
      onAccept()
   }
}
