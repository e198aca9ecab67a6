/*
 * Holds one listed device's id, name and signal strength.
 */
package com.meltavel.onboarding.android.data

data class DeviceRow(
    val id: String,
    val name: String,
    val rssi: Int,
)
