/*
 * Describes a bridge found on the network; only id, name, model and url are required, and the rest
 * default to empty or false.
 */
package com.meltavel.onboarding.android.data

data class DiscoveredBridge(
  val id: String,
  val name: String,
  val model: String,
  val url: String,
  val deviceUuid: String = "",
  val remoteUrl: String = "",
  val claimCode: String = "",
  val farmMtlsReady: Boolean = false,
  val mqttMode: String = ""
)
