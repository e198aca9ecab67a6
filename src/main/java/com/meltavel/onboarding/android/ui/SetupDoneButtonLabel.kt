package com.meltavel.onboarding.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.meltavel.onboarding.android.R

@Composable
private fun SetupDoneButtonLabel(onDone: () -> Unit) {
    // Label comes from resources so it follows the device language.
    TextButton(onClick = onDone) { Text(stringResource(R.string.action_done)) }
}
