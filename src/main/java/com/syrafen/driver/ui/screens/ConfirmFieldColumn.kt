/*
 * Renders a masked confirm-password field whose text lives in a state holder supplied by the
 * caller. Its composable invoke is an extension on AnimatedVisibilityScope, so it can only be
 * called where such a scope is the receiver. Each edit writes the new text into that state, and
 * the field then recomposes showing it.
 */
package com.syrafen.driver.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.syrafen.driver.ui.theme.driverNavy
import com.syrafen.driver.ui.theme.driverOrange

internal class ConfirmFieldColumn(
    private val confirmState: MutableState<String>

) {

    /**
     * As an extension operator, a caller inside the scope writes the instance followed by empty
     * parentheses to emit the column.
     */
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Leaves a 12 dp gap above the field.
            Spacer(Modifier.height(12.dp))
            // The displayed value always comes from the state, so without the write-back in
            // onValueChange typing would show no change.
            OutlinedTextField(
                value = confirmState.value,
                onValueChange = { confirmState.value = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text("Confirm password") },
                leadingIcon = { Icon(Icons.Default.Lock, null, tint = driverOrange) },
                visualTransformation = PasswordVisualTransformation(),
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = driverNavy,
                    unfocusedTextColor = driverNavy,
                    focusedBorderColor = driverOrange,
                    unfocusedBorderColor = Color(0xFFEEEEEE),
                    cursorColor = driverOrange,
                    focusedLabelColor = driverOrange
                )
            )
        }
    }

}
