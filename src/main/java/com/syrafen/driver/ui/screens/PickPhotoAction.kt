package com.syrafen.driver.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

private class PickPhotoAction(
    private val photoPicker: ManagedActivityResultLauncher<String, Uri?>
) : () -> Unit {
    override fun invoke() {
 // The image MIME wildcard lets the picker offer any image subtype.
 photoPicker.launch("image/*")
    }
}
