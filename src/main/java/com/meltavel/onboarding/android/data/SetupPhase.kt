/*
 * Five setup phases; ordinals follow declaration order, with ONBOARDING at zero.
 */
package com.meltavel.onboarding.android.data

enum class SetupPhase {
    ONBOARDING,
    WAITING_FOR_LOCAL,
    RETRY_REQUIRED,
    READY_AUTOMATIC,
    READY_ONLINE
}
