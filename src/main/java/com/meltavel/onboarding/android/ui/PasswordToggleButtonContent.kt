package com.meltavel.onboarding.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.meltavel.onboarding.android.R

@Composable
private fun PasswordToggleButtonContent(showPassword: Boolean, onTogglePassword: () -> Unit) {
    TextButton(onClick = onTogglePassword) {
        // The label names the action the tap performs: Hide while the password is visible, Show
        // otherwise.
        Text(stringResource(if (showPassword) R.string.action_hide else R.string.action_show))
    }
}
