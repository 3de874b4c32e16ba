/*
 * Builds the driver sign-up screen in Compose. It collects a profile photo, name, phone, ID card
 * number and plate number, then hands them to a registration action. A photo picked from the
 * system content picker is read, scaled and JPEG-compressed into a Base64 string. That same string
 * is decoded back into the bitmap shown as the preview. All form data lives in `MutableState`
 * holders owned by `DriverRegistrationScreen`, and the holders themselves are passed to
 * `RegisterDriverAction`. `SectionTitle` and `DriverTextField` are stateless styling helpers the
 * screen reuses.
 */
package com.syrafen.driver.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syrafen.driver.data.DriverProfile
import com.syrafen.driver.ui.theme.driverAmber
import com.syrafen.driver.ui.theme.driverBg
import com.syrafen.driver.ui.theme.driverGreen
import com.syrafen.driver.ui.theme.driverMuted
import com.syrafen.driver.ui.theme.driverNavy
import com.syrafen.driver.ui.theme.driverRed
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Turns an image URI into a Base64 JPEG string, or null. It returns null when the resolver gives
 * no stream or when any exception is thrown while reading, scaling or compressing.
 */
fun uriToBase64(ctx: Context, uri: Uri): String? {
    return try {
        val inputStream = ctx.contentResolver.openInputStream(uri) ?: return null
        val original = BitmapFactory.decodeStream(inputStream)
        inputStream.close()
        
        // تصغير الصورة إلى 300×300
        val scaled = Bitmap.createScaledBitmap(original, 300, 300, true)
        val bos = java.io.ByteArrayOutputStream()
        // Quality 70 on the 0–100 JPEG scale. The compressed bytes collect in memory before
        // encoding.
        scaled.compress(Bitmap.CompressFormat.JPEG, 70, bos)
        
        // NO_WRAP yields one line with no inserted newlines, and `base64ToBitmap` decodes with the
        // same flag.
        Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP)
    } catch (e: Exception) {
        null
    }
}

/**
 * Reverses `uriToBase64`. Malformed Base64 throws inside `decode` and is caught, returning null.
 * `decodeByteArray` itself returns null when the bytes are not a decodable image.
 */
fun base64ToBitmap(b64: String): Bitmap? {
    return try {
        val bytes = Base64.decode(b64, Base64.NO_WRAP)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    } catch (e: Exception) {
        null
    }
}

/**
 * Photo loading:
 *  1. Converts the URI to base64 and decodes the bitmap
 *  2. On the main thread: updates the UI state (MutableState)
 */
private suspend fun loadPhoto(
    context: Context,
    uri: Uri,
    photoBase64: MutableState<String?>,
    photoBitmap: MutableState<Bitmap?>
) {
    // The file read and both conversions run on whatever dispatcher the caller is using. Only the
    // two state writes below are moved to Main.
    val base64 = uriToBase64(context, uri)
    // A null base64 skips decoding, so the bitmap is null too.
    val bitmap = base64?.let { base64ToBitmap(it) }
    // UI update, back on the main thread
    withContext(Dispatchers.Main) {
        // Both states are written together on Main; a failed conversion replaces any earlier photo
        // with null.
        photoBase64.value = base64
        photoBitmap.value = bitmap
    }
}

/**
 * Owns every piece of form state for the screen. Photo picks are wired through an activity-result
 * launcher, and the click handler is built from the states by `RegisterDriverAction`.
 */
@Composable
fun DriverRegistrationScreen(
    context: Context,
    uid: String,
    email: String,
    token: String,
    onRegistered: (DriverProfile) -> Unit
) {
    // `remember` keeps these values across recompositions. They are not saved across configuration
    // changes or process death, because `rememberSaveable` is not used.
    val scope        = rememberCoroutineScope()
    val name         = remember { mutableStateOf("") }
    val phone        = remember { mutableStateOf("") }
    val idCard       = remember { mutableStateOf("") }
    val plate        = remember { mutableStateOf("") }
    // `photoBase64` is the encoded payload and `photoBitmap` is only its preview. The preview is
    // decoded from the same string, so it shows the scaled, compressed image rather than the
    // original file.
    val photoBase64  = remember { mutableStateOf<String?>(null) }
    val photoBitmap  = remember { mutableStateOf<Bitmap?>(null) }
    // While true, this disables the submit button and replaces its label with a spinner. Only
    // `RegisterDriverAction` receives it, so any change to it happens there.
    val loading      = remember { mutableStateOf(false) }
    // An empty string means no error, and the red banner is drawn only when this is non-empty.
    val error        = remember { mutableStateOf("") }

    // `GetContent` opens the system picker for the MIME filter given to `launch`. The callback
    // gets null when the user backs out without choosing.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            // Reading the stream and compressing the image run on the IO dispatcher so the picker
            // result does not block the UI thread.
            scope.launch(Dispatchers.IO) {
                val b64 = uriToBase64(context, uri)
                // Both photo states are written only when encoding succeeds, so a failed pick
                // leaves any earlier photo in place.
                if (b64 != null) {
                    photoBase64.value = b64
                    photoBitmap.value = base64ToBitmap(b64)
                } else {
                    // A failed read shows a message here instead of changing the photo states.
                    error.value = "⚠️ تعذّر قراءة الصورة، اختر صورة أخرى"
                }
            }
        }
    }
    // The top bar is a plain navy box with a title rather than a Material app bar.
    Scaffold(
        topBar = {
            Box(
                Modifier
                    .fillMaxWidth()
                    .background(driverNavy)
                    .padding(16.dp)
            ) {
                Text("تسجيل سائق جديد", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Black)
            }
        },
        containerColor = driverBg
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A decorative welcome card at the top of the scrolling column.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(20.dp))
                    .background(driverNavy)
                    .padding(20.dp), contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("🏍️", fontSize = 40.sp)
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "مرحباً بك في Sonic Driver", color = Color.White,
                        fontSize = 16.sp, fontWeight = FontWeight.Black
                    )
                    Text(
                        "أكمل بياناتك للبدء في استقبال الطلبات",
                        color = Color.White.copy(0.7f), fontSize = 12.sp
                    )
                }
            }
            Spacer(Modifier.height(24.dp))
            Text(
                "📷 صورة شخصية واضحة *", modifier = Modifier.align(Alignment.Start),
                color = driverNavy, fontSize = 14.sp, fontWeight = FontWeight.Black
            )
            Spacer(Modifier.height(10.dp))
            // A 120dp tappable circle opens the picker. It has a green border and transparent fill
            // once a photo exists, and a grey border with a light green fill before that.
            Box(
                Modifier
                    .size(120.dp)
                    .clip(CircleShape)
                    .background(if (photoBitmap.value != null) Color.Transparent else driverGreen.copy(0.1f))
                    .border(3.dp, if (photoBitmap.value != null) driverGreen else Color(0xFFDDDDDD), CircleShape)
                    .clickable { launcher.launch("image/*") }, contentAlignment = Alignment.Center
            ) {
                // `Crop` fills the circle, trimming whatever overflows; the bitmap is already
                // square from the 300×300 scaling.
                if (photoBitmap.value != null) {
                    Image(
                        photoBitmap.value!!.asImageBitmap(),
                        contentDescription = "profile", modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(
                            Icons.Default.AddAPhoto, null, modifier = Modifier.size(36.dp),
                            tint = driverGreen
                        )
                        Spacer(Modifier.height(6.dp))
                        Text(
                            "اضغط لإضافة\nصورة", fontSize = 10.sp, color = driverMuted,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
            // A second entry point to the same picker appears only after a photo has been chosen.
            // A new pick overwrites both photo states.
            if (photoBitmap.value != null) {
                TextButton(onClick = {
                    launcher.launch("image/*")
                }) { Text("تغيير الصورة", color = driverAmber, fontSize = 11.sp) }
            }
            Spacer(Modifier.height(24.dp))
            SectionTitle("👤 المعلومات الشخصية")
            Spacer(Modifier.height(10.dp))
            // Each field's value comes from its state and each keystroke writes back to it, so
            // these fields hold no state of their own.
            DriverTextField(name.value, { name.value = it }, "الاسم الكامل *", Icons.Default.Person)
            Spacer(Modifier.height(10.dp))
            DriverTextField(
                phone.value,
                { phone.value = it },
                "رقم الموبايل *",
                Icons.Default.Phone
            )
            Spacer(Modifier.height(20.dp))
            SectionTitle("📋 الوثائق الرسمية (إجبارية)")
            Spacer(Modifier.height(10.dp))
            DriverTextField(
                idCard.value,
                { idCard.value = it },
                "رقم بطاقة الهوية *",
                Icons.Default.Badge
            )
            Spacer(Modifier.height(10.dp))
            DriverTextField(
                plate.value,
                { plate.value = it },
                "رقم لوحة المركبة *",
                Icons.Default.DirectionsCar
            )
            Spacer(Modifier.height(24.dp))
            // A static notice that every field is required and that the data is reviewed before
            // the account is activated.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(driverAmber.copy(0.1f))
                    .padding(12.dp), contentAlignment = Alignment.TopStart
            ) {
                Row(verticalAlignment = Alignment.Top) {
                    Icon(Icons.Default.Info, null, modifier = Modifier.size(18.dp), tint = driverAmber)
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "جميع الحقول إجبارية. سيتم مراجعة بياناتك قبل تفعيل الحساب.",
                        color = Color(0xFF7C3D00), fontSize = 12.sp
                    )
                }
            }
            // The banner shows whatever text is in `error`, whether set by the picker callback or
            // by `RegisterDriverAction`.
            if (error.value.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                Box(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(driverRed.copy(0.1f))
                        .padding(12.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            Icons.Default.Error,
                            null,
                            modifier = Modifier.size(16.dp),
                            tint = driverRed
                        )
                        Spacer(Modifier.width(8.dp)); Text(
                            error.value,
                            color = driverRed,
                            fontSize = 13.sp
                        )
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
            // `RegisterDriverAction` is called on every composition of this block, and its result
            // becomes the click handler. The `MutableState` holders are passed, not their current
            // values.
            Button(
                onClick = RegisterDriverAction(
                    scope, uid, email, token, onRegistered, photoBitmap, error,
                    name, phone, idCard, plate, loading, photoBase64
                ),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp), enabled = !loading.value,
                shape = RoundedCornerShape(
                    16.dp
                ), colors = ButtonDefaults.buttonColors(containerColor = driverGreen)
            ) {
                // While `loading` is true the button shows only the spinner, and `enabled` is
                // false, so repeat taps are ignored.
                if (loading.value) CircularProgressIndicator(
                    color = Color.White,
                    modifier = Modifier.size(22.dp),
                    strokeWidth = 2.dp
                )
                else Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center
                ) {
                    Icon(Icons.Default.Send, null, tint = Color.White, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(8.dp)); Text(
                        "إرسال طلب الانضمام", color = Color.White,
                        fontSize = 15.sp, fontWeight = FontWeight.Black
                    )
                }
            }
            Spacer(Modifier.height(32.dp))
        }
    }
}

/**
 * Draws a section heading: a 4×18dp rounded green bar, an 8dp gap, then bold navy text across the
 * full width.
 */
@Composable
fun SectionTitle(text: String) = Row(
    modifier = Modifier.fillMaxWidth(),
    verticalAlignment = Alignment.CenterVertically
) {
    Box(
        Modifier
            .width(4.dp)
            .height(18.dp)
            .clip(RoundedCornerShape(2.dp))
            .background(driverGreen)
    ); Spacer(Modifier.width(8.dp))
    Text(text, color = driverNavy, fontSize = 14.sp, fontWeight = FontWeight.Black)
}

/**
 * A stateless single-line outlined field that fills the width. The caller supplies the value and
 * the change callback. The leading icon and focus colours are green, and the border is light grey
 * when unfocused.
 */
@Composable
fun DriverTextField(
    value: String, onValueChange: (String) -> Unit, label: String,
    icon: ImageVector
) = OutlinedTextField(
    value = value, onValueChange = onValueChange, modifier = Modifier.fillMaxWidth(),
    label = { Text(label) }, leadingIcon = { Icon(icon, null, tint = driverGreen) },
    singleLine = true, shape = RoundedCornerShape(12.dp),
    colors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = driverNavy, unfocusedTextColor = driverNavy,
        focusedContainerColor = Color.White, unfocusedContainerColor = Color.White,
        focusedBorderColor = driverGreen, unfocusedBorderColor = Color(0xFFEEEEEE),
        cursorColor = driverGreen, focusedLabelColor = driverGreen
    )
)
