// Stand-in for a part of the phone's own stack where Robolectric's shadows are kinder than a
// phone, used by the tests and the start through robolectric.properties: a BLE scan started again
// on a callback that is already scanning fails with SCAN_FAILED_ALREADY_STARTED.
package com.meltavel.onboarding.stubs

import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothLeScanner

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
