/*
 * Handles requests for new windows without ever showing one. When a destination is known from the
 * hit test, it goes straight to handlePopupNavigation. Otherwise a throwaway WebView is returned
 * through the WebViewTransport message to find out where the popup heads. The first non-ignorable
 * URL it sees, from shouldOverrideUrlLoading or onPageStarted, is routed through the parent view,
 * and the popup is then destroyed.
 */
package com.meltavel.onboarding.android.ui

import android.content.Context
import android.graphics.Bitmap
import android.os.Message
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

internal class PopupWebChromeClient(
    private val context: Context,
    private val suppressCloudNavigation: Boolean,
    private val onLoadError: (String?) -> Unit,
) : WebChromeClient() {
    override fun onCreateWindow(
        view: WebView,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message,
    ): Boolean {
        // When the touched element gives a usable URL, no window is created, and returning false
        // tells WebView that no popup was opened.
        val destination = view.hitTestResult?.extra
        if (!destination.isNullOrBlank() && !isIgnorablePopupUrl(destination)) {
            handlePopupNavigation(context, view, destination, suppressCloudNavigation, onLoadError)
            return false
        }
        // Without a transport there is nowhere to attach a popup, so the request is declined.
        val transport = resultMsg.obj as? WebView.WebViewTransport ?: return false
        // Both callbacks below share this flag, so only the first destination triggers navigation.
        var popupHandled = false
        val popupView = WebView(view.context).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.loadsImagesAutomatically = true
            settings.allowFileAccess = false
            webViewClient = object : WebViewClient() {
                // Hands the first real popup destination to the parent view and discards the popup.
                private fun consume(destination: String?): Boolean {
                    if (isIgnorablePopupUrl(destination)) {
                        return false
                    }
                    // Later callbacks for the same popup are swallowed and do not navigate again,
                    // for example onPageStarted after shouldOverrideUrlLoading.
                    if (popupHandled) {
                        return true
                    }
                    popupHandled = true
                    handlePopupNavigation(
                        this@PopupWebChromeClient.context,
                        view,
                        destination.orEmpty(),
                        suppressCloudNavigation,
                        onLoadError,
                    )
                    // Teardown is posted rather than done inline, so the popup is not destroyed
                    // inside its own callback.
                    post {
                        stopLoading()
                        destroy()
                    }
                    return true
                }

                override fun shouldOverrideUrlLoading(webView: WebView, request: WebResourceRequest): Boolean =
                    consume(request.url?.toString())

                override fun onPageStarted(webView: WebView, url: String?, favicon: Bitmap?) {
                    consume(url)
                }
            }
        }
        // Returning true promises a window, so the transport is filled and the message is sent
        // first.
        transport.webView = popupView
        resultMsg.sendToTarget()
        return true
    }
}
