/*
 * Bundles a URL with an integer token, so requests for one URL can still compare unequal.
 */
package com.meltavel.onboarding.android.ui

internal data class WebViewLoadRequest(
    val url: String,
    val reloadToken: Int,
)
