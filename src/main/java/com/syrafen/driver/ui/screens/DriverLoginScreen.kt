/*
 * A sign-in and sign-up form: phone and password fields, a confirm field only when creating an
 * account, an error line and a submit button. The input lives in remembered state holders handed
 * to helpers (input handlers, the submit action, the button content), so they work on the same
 * values this screen draws. The isLogin flag picks which fields and texts appear.
 */
package com.syrafen.driver.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syrafen.driver.ui.theme.driverBg
import com.syrafen.driver.ui.theme.driverGreen
import com.syrafen.driver.ui.theme.driverNavy
import com.syrafen.driver.ui.theme.driverRed

/** Sign-in by phone and password, or account creation with a confirmed password. */
@Composable
fun DriverLoginScreen(onSuccess: (token: String, uid: String, email: String) -> Unit) {
    // Handed to the submit action; any coroutine started in it is cancelled when the screen leaves
    // composition.
    val scope = rememberCoroutineScope()
    val phone = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    // true means sign-in, false means sign-up; it decides the confirm field, the link text and is
    // passed to the button content.
    val isLogin = remember { mutableStateOf(true) }
    val showPass = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }
    // Empty means no error; any other text is shown in red under the fields.
    val error = remember { mutableStateOf("") }

    Column(
        Modifier.fillMaxSize().background(driverBg).verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("🏍️", fontSize = 48.sp)
        Text("Sonic Driver", color = driverNavy, fontSize = 24.sp, fontWeight = FontWeight.Black)
        Spacer(Modifier.height(24.dp))
        DriverTextField(phone.value, PhoneInputHandler(phone), "رقم الهاتف", Icons.Default.Phone)
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = password.value, onValueChange = PasswordInputHandler(password),
            modifier = Modifier.fillMaxWidth(), singleLine = true,
            label = { Text("كلمة المرور") },
            leadingIcon = { Icon(Icons.Default.Lock, null, tint = driverGreen) },
            trailingIcon = { PasswordVisibilityToggle(showPass)() },
            visualTransformation = if (showPass.value) VisualTransformation.None else PasswordVisualTransformation(),
            shape = RoundedCornerShape(12.dp)
        )
        // The confirm field animates in only for sign-up; its value stays in confirm while hidden.
        AnimatedVisibility(visible = !isLogin.value) {
            with(ConfirmFieldColumn(confirm)) { invoke() }
        }
        if (error.value.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            Text(error.value, color = driverRed, fontSize = 13.sp)
        }
        Spacer(Modifier.height(20.dp))
        // One action serves both modes because it receives isLogin and confirm; the button stays
        // disabled while loading is true.
        Button(
            onClick = SubmitLoginAction(scope, onSuccess, error, phone, password, isLogin, confirm, loading),
            enabled = !loading.value,
            modifier = Modifier.fillMaxWidth().height(54.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = driverGreen)
        ) {
            // with makes the helper the receiver, so its invoke runs as the button's content.
            with(LoginButtonContent(loading, isLogin)) { invoke() }
        }
        // Switching mode clears the error but keeps the typed phone, password and confirm values.
        TextButton(onClick = { isLogin.value = !isLogin.value; error.value = "" }) {
            Text(if (isLogin.value) "ليس لديك حساب؟ أنشئ حساباً" else "لديك حساب؟ سجّل الدخول", color = driverNavy)
        }
    }
}
