/*
 * Submits the driver registration form when invoked as a click callback. In a coroutine on the
 * given scope, it checks the form states in a fixed order, sends the trimmed fields and the
 * photoBase64 value to registerDriver, then fetches the profile and hands it to onRegistered.
 * Results reach the UI only through the shared MutableState fields: error carries the message and
 * loading drives the button spinner.
 */
package com.syrafen.driver.ui.screens

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.syrafen.driver.data.DriverProfile
import com.syrafen.driver.data.fetchDriverProfile
import com.syrafen.driver.data.registerDriver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RegisterDriverAction(
    private val scope: CoroutineScope,
    private val uid: String,
    private val email: String,
    private val token: String,
    private val onRegistered: (DriverProfile) -> Unit,
    private val photoBitmap: MutableState<Bitmap?>,
    private val error: MutableState<String>,
    private val name: MutableState<String>,
    private val phone: MutableState<String>,
    private val idCard: MutableState<String>,
    private val plate: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val photoBase64: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
 scope.launch {
            // The checks stop at the first missing item, so only one message shows at a time. The
            // photo check reads photoBitmap, while the upload sends photoBase64.
            if (photoBitmap.value == null) {
                error.value = "⚠️ يجب إضافة صورة شخصية"
                return@launch
            }
            if (name.value.isBlank()) {
                error.value = "⚠️ ادخل الاسم الكامل"
                return@launch
            }
            if (phone.value.isBlank()) {
                error.value = "⚠️ ادخل رقم الموبايل"
                return@launch
            }
            if (idCard.value.isBlank()) {
                error.value = "⚠️ ادخل رقم بطاقة الهوية"
                return@launch
            }
            if (plate.value.isBlank()) {
                error.value = "⚠️ ادخل رقم لوحة المركبة"
                return@launch
            }

            // This is set before the registration call so the button shows a spinner, and clearing
            // error removes any earlier validation message.
            loading.value = true
            error.value = ""

            val ok = registerDriver(
                uid,
                name.value.trim(),
                phone.value.trim(),
                email,
                idCard.value.trim(),
                plate.value.trim(),
                photoBase64.value,
                token
            )

            // Loading is reset whether or not the call succeeded, before the result is branched on
            // below.
            loading.value = false

            if (!ok) {
                error.value = "حدث خطأ في التسجيل — تحقق من الاتصال"
                return@launch
            }

            // جلب البروفايل بعد التسجيل
            val profile = fetchDriverProfile(uid, token)
            if (profile != null) {
                onRegistered(profile)
            } else {
                // لو فشل الجلب نُعلم المستخدم
                error.value = "تم التسجيل لكن يرجى إعادة تسجيل الدخول"
            }
        }
    }
}
