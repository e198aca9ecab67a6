/*
 * Holds one onboarding's bridge identifiers, remote URL, setup phase and optional expiry time.
 */
package com.meltavel.onboarding.android.data

data class OnboardingSession(
  val deviceUuid: String = "",
  val bridgeId: String = "",
  val remoteUrl: String = "",
  val phase: SetupPhase = SetupPhase.ONBOARDING,
  val expiresAtMillis: Long? = null
)
