/*
 * Local upload outcome: plain success, or a failure with an error code and message.
 */
package com.meltavel.onboarding.android.provisioning

sealed interface LocalUploadResult {
    data object Success : LocalUploadResult
    data class Failure(val errorCode: String, val errorMessage: String) : LocalUploadResult
}
