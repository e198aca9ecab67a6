/*
 * Result of provisioning a bundle: success carries the companion JSON payload and a
 * certificate-reuse flag, while failures come as two types with identical code-and-message fields,
 * one marked retryable.
 */
package com.meltavel.onboarding.android.provisioning

import org.json.JSONObject

sealed interface ProvisionBundleResult {
    data class Success(
        val companionProvisioningPayload: JSONObject,
        val reusedExistingCertificate: Boolean,
    ) : ProvisionBundleResult

    data class RetryableFailure(val errorCode: String, val errorMessage: String) : ProvisionBundleResult
    data class Failure(val errorCode: String, val errorMessage: String) : ProvisionBundleResult
}
