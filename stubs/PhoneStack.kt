// Stand-in for two parts of the phone's own stack where Robolectric's shadows are kinder than a
// phone, used by the tests and the start through robolectric.properties: a BLE scan started again
// on a callback that is already scanning fails with SCAN_FAILED_ALREADY_STARTED, and a stopped NSD
// discovery keeps its listener, which can't start another discovery, until the stop is reported
// later on the main looper.
package com.meltavel.onboarding.stubs

import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.net.nsd.NsdManager
import android.os.Handler
import android.os.Looper
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothLeScanner
import org.robolectric.shadows.ShadowNsdManager

@Implements(BluetoothLeScanner::class)
class PhoneLeScanner : ShadowBluetoothLeScanner() {
    @Implementation
    override fun startScan(filters: MutableList<ScanFilter>?, settings: ScanSettings?, callback: ScanCallback) {
        if (callback in scanCallbacks) {
            Handler(Looper.getMainLooper()).post { callback.onScanFailed(ScanCallback.SCAN_FAILED_ALREADY_STARTED) }
            return
        }
        super.startScan(filters, settings, callback)
    }
}

@Implements(NsdManager::class)
class PhoneNsdManager : ShadowNsdManager() {
    @Implementation
    override fun stopServiceDiscovery(listener: NsdManager.DiscoveryListener) {
        Handler(Looper.getMainLooper()).post { super.stopServiceDiscovery(listener) }
    }
}
