package com.syrafen.driver.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Nuotraukos įkėlimas:
 *  1. Konvertuoja URI į base64 ir dekoduoja bitmap
 *  2. Pagrindinė gija: atnaujina UI būseną (MutableState)
 */
private suspend fun loadPhoto(
    context: Context,
    uri: Uri,
    photoBase64: MutableState<String?>,
    photoBitmap: MutableState<Bitmap?>
) {
    val base64 = uriToBase64(context, uri)
    // A null base64 skips decoding, so the bitmap is null too.
    val bitmap = base64?.let { base64ToBitmap(it) }
    // UI atnaujinimas – grąžinamas į pagrindinę giją
    withContext(Dispatchers.Main) {
        // Both states are written together on Main; a failed conversion replaces any earlier photo
        // with null.
        photoBase64.value = base64
        photoBitmap.value = bitmap
    }
}
