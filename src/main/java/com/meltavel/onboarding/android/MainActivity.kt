/*
 * Hosts a Compose route that obtains Bluetooth-related runtime permissions and connects the
 * onboarding screen to AppViewModel. MainActivity passes its onStart and onStop callbacks to the
 * model as foreground and background signals. MeltaVelRoute checks whether every required
 * permission is granted and asks for them once automatically when any is missing. It checks the
 * grants again after each permission result, closes the setup sheet on back, and hands the model's
 * state and handlers to MeltaVelScreen.
 */
package com.meltavel.onboarding.android

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.meltavel.onboarding.android.ui.MeltaVelScreen
import com.meltavel.onboarding.android.ui.theme.MeltaVelTheme

/**
 * The launcher activity: shows the onboarding route in the app's theme and tells the view model
 * when the app comes to the foreground and leaves it.
 */
class MainActivity : ComponentActivity() {
    /**
     * Built by AndroidViewModelFactory from the application, and viewModels keeps the same
     * instance across configuration changes.
     */
    private val model: AppViewModel by viewModels { ViewModelProvider.AndroidViewModelFactory(application) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MeltaVelTheme { MeltaVelRoute(model) }
        }
    }

    override fun onStart() {
        super.onStart()
        model.onAppForeground()
    }

    /**
     * The model is told about backgrounding before super.onStop, the reverse of onStart, which
     * tells it after super.onStart.
     */
    override fun onStop() {
        model.onAppBackground()
        super.onStop()
    }
}

@Composable
fun MeltaVelRoute(model: AppViewModel) {
    val context = LocalContext.current
    val permissionRequestCount = remember { mutableIntStateOf(0) }
    // rememberSaveable keeps this flag across activity recreation, so rotating the screen does not
    // bring up the automatic prompt again.
    val requestedPermissionsOnce = rememberSaveable { mutableStateOf(false) }
    val requiredPermissions = remember { requiredBluetoothPermissions() }
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions()
    ) {
        // Bumped after each permission result so the grant check below is recomputed.
        permissionRequestCount.intValue += 1
    }
    // The grant check is cached. It is recomputed only when the counter changes or the route
    // enters composition again, so grants changed elsewhere show up only then.
    val hasBluetoothPermissions = remember(permissionRequestCount.intValue) {
        requiredPermissions.all { permission ->
            ContextCompat.checkSelfPermission(context, permission) ==
                PackageManager.PERMISSION_GRANTED
        }
    }

    // Once the automatic request has run, the flag stays true, so a denial does not relaunch the
    // dialog. Later requests come only through onRequestBluetoothPermissions.
    LaunchedEffect(hasBluetoothPermissions, requestedPermissionsOnce.value) {
        if (!hasBluetoothPermissions && !requestedPermissionsOnce.value) {
            requestedPermissionsOnce.value = true
            launcher.launch(requiredPermissions)
        }
    }

    val uiState = model.uiState
    // Back closes the setup sheet only while it is shown. Otherwise the default back handling
    // applies.
    BackHandler(enabled = uiState.showSetupSheet) {
        model.closeSetup()
    }

    MeltaVelScreen(
        state = uiState,
        hasBluetoothPermissions = hasBluetoothPermissions,
        onRequestBluetoothPermissions = { launcher.launch(requiredPermissions) },
        onSsidChanged = model::updateSsidInput,
        onPasswordChanged = model::updatePasswordInput,
        onTogglePassword = model::togglePasswordVisibility,
        onScan = model::startScan,
        onStopScan = model::stopScan,
        onBootstrap = model::refreshStatus,
        onConfigure = model::configureDevice,
        onOpenSetup = model::openSetup,
        onCloseSetup = model::closeSetup,
        onOpenBridge = model::openLocalBridge,
        onOpenRemoteBridge = model::openOnlineBridge
    )
}

/**
 * From API 31 (S), Bluetooth scanning and connecting need their own permissions. Older releases
 * tie Bluetooth scanning to fine location.
 */
private fun requiredBluetoothPermissions(): Array<String> {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        arrayOf(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT
        )
    } else {
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }
}
