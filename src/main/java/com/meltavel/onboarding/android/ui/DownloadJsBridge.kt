/*
 * Exposes two JavaScript-callable methods. They forward a page's data-URL download, or its report
 * of a failed download, to the app on the WebView's thread.
 */
package com.meltavel.onboarding.android.ui

import android.content.Context
import android.webkit.JavascriptInterface
import android.webkit.WebView

internal class DownloadJsBridge(
    private val webView: WebView,
    private val context: Context,
    private val onLoadError: (String?) -> Unit,
) {
    @JavascriptInterface
    fun saveDataUrl(filename: String, mimeType: String, dataUrl: String) {
        // JavascriptInterface methods run on a background thread, so the save is posted to the
        // view's thread first.
        webView.post {
            saveDataUrlDownload(context, filename, mimeType, dataUrl, onLoadError)
        }
    }

    @JavascriptInterface
    fun reportDownloadError(message: String) {
        webView.post {
            onLoadError(message.ifBlank { "This CSV could not be saved from the app." })
        }
    }
}
