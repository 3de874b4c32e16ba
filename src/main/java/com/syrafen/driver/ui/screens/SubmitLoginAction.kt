/*
 * Checks the phone and password fields held in shared state, then signs in or signs up inside a
 * coroutine on the given scope. Validation runs first, and loadingState is set only around the
 * network calls. A result with both token and uid goes to onSuccess with the email derived from
 * the digits. Otherwise the result's error, or a fallback message, goes to errorState. Because it
 * implements () -> Unit, it can be passed directly as a click handler.
 */
package com.syrafen.driver.ui.screens

import androidx.compose.runtime.MutableState
import com.syrafen.driver.data.DriverAuthResult
import com.syrafen.driver.data.driverSignInByPhone
import com.syrafen.driver.data.driverSignUp
import com.syrafen.driver.data.phoneToEmail
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SubmitLoginAction(
    private val scope: CoroutineScope,
    private val onSuccess: (token: String, uid: String, email: String) -> Unit,
    private val errorState: MutableState<String>,
    private val phoneState: MutableState<String>,
    private val passwordState: MutableState<String>,
    private val isLoginState: MutableState<Boolean>,
    private val confirmState: MutableState<String>,
    private val loadingState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Clears any earlier error so a new attempt starts clean.
            errorState.value = ""
            // Strips every non-digit, so "+963 912-345-678" becomes "963912345678" (12 digits) and
            // passes, while "0912 34" leaves 6 digits and fails.
            val digits = phoneState.value.replace(Regex("[^0-9]"), "")
            if (digits.length < 10) { errorState.value = "رقم الهاتف غير صحيح"; return@launch }
            if (passwordState.value.length < 6) { errorState.value = "كلمة المرور يجب أن تكون 6 أحرف على الأقل"; return@launch }
            // The confirmation field is compared only in sign-up mode.
            if (!isLoginState.value && passwordState.value != confirmState.value) {
                errorState.value = "كلمتا المرور غير متطابقتين"; return@launch
            }
            loadingState.value = true
            // The password is read once, so a sign-up and its fallback sign-in use the same value.
            val password = passwordState.value
            var result: DriverAuthResult
            if (isLoginState.value) {
                result = driverSignInByPhone(digits, password)
            } else {
                result = driverSignUp(digits, password)
                // An existing account falls back to signing in with the same credentials.
                if (result.error?.contains("already") == true) result = driverSignInByPhone(digits, password)
            }
            // Loading is cleared before the outcome is handled, on both the success path and the
            // error path.
            loadingState.value = false
            val tok = result.token; val uid = result.uid
            // Success needs both token and uid; if either is null, the result counts as a failure.
            if (tok != null && uid != null) onSuccess(tok, uid, phoneToEmail(digits))
            else errorState.value = result.error ?: "حدث خطأ، حاول مرة أخرى"
        }
    }
}
