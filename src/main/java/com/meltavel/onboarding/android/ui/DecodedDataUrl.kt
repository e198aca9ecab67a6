/*
 * Pairs an optional MIME type with a raw byte payload as one value.
 */
package com.meltavel.onboarding.android.ui

internal data class DecodedDataUrl(
    val mimeType: String?,
    val bytes: ByteArray,
)
