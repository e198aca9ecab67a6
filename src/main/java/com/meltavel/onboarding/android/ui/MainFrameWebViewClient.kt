/*
 * Handles main-frame loads in the WebView. Navigation requests go to handleWebViewNavigation. Page
 * start and finish report the URL and clear any shown error, and failed loads schedule delayed
 * reloads. Its error flag and retry counters are Ref holders shared with the code that creates the
 * client, so their values last from one load to the next. onPageStarted clears the flag,
 * onReceivedError sets it, and onPageFinished reads it.
 */
package com.meltavel.onboarding.android.ui

import android.content.Context
import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlin.jvm.internal.Ref

internal class MainFrameWebViewClient(
    private val context: Context,
    private val suppressCloudNavigation: Boolean,
    private val onLoadError: (String?) -> Unit,
    private val mainFrameHadError: Ref.BooleanRef,
    private val cloudAuthSettleRetryCount: Ref.IntRef,
    private val onPageUrlChanged: (String) -> Unit,
    private val mainFrameRetryCount: Ref.IntRef,
    private val onOpenOnline: () -> Unit,
    private val startUrl: String,
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
        handleWebViewNavigation(context, view, url, suppressCloudNavigation, onLoadError)

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
        handleWebViewNavigation(
            context,
            view,
            request.url?.toString().orEmpty(),
            suppressCloudNavigation,
            onLoadError,
        )

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        // Each new load starts without an error; onReceivedError sets the flag again if this
        // main-frame load fails.
        mainFrameHadError.element = false
        if (!isRemoteBridgeUrl(url)) {
            cloudAuthSettleRetryCount.element = 0
        }
        onPageUrlChanged(url.orEmpty())
        onLoadError(null)
    }

    override fun onPageFinished(view: WebView, url: String?) {
        // After a flagged failure this returns early. The error reported by onReceivedError stays
        // shown, and mainFrameRetryCount is not reset, so the retry cap still counts across
        // repeated failures.
        if (mainFrameHadError.element) return
        val loadedUrl = url.orEmpty()
        onPageUrlChanged(loadedUrl)
        onLoadError(null)
        // Only a load that finishes without the error flag restores the full main-frame retry
        // budget.
        mainFrameRetryCount.element = 0
        injectMeltaVelWebBridges(view)
        if (isCloudAppUrl(loadedUrl) && !isMeltaVelCloudApiUrl(loadedUrl)) {
            cloudAuthSettleRetryCount.element = 0
        }
        if (!suppressCloudNavigation && isCloudAppUrl(loadedUrl)) {
            onOpenOnline()
        }
    }

    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        errorResponse: WebResourceResponse,
    ) {
        var failingUrl = request.url?.toString().orEmpty()
        if (!shouldRetryCloudAuthHttpError(failingUrl, errorResponse.statusCode)) return
        // At most two auth retries are made. At counts 0 and 1 a retry is scheduled; at 2 the
        // error is left alone until onPageStarted or onPageFinished resets the counter.
        if (cloudAuthSettleRetryCount.element >= 2) return
        cloudAuthSettleRetryCount.element += 1
        // Reload after a short delay so the cloud auth session can settle.
        if (request.isForMainFrame) {
            // For the main frame, the dashboard URL derived from the failing URL is retried, or
            // else the failing URL itself. For a subresource with no page URL yet, the method
            // gives up if nothing can be derived. Otherwise the current page URL is reloaded.
            failingUrl = meltaVelDashboardUrlFromCloudUrl(failingUrl) ?: failingUrl
        } else if (view.url == null) {
            failingUrl = meltaVelDashboardUrlFromCloudUrl(failingUrl) ?: return
        } else {
            failingUrl = view.url ?: failingUrl
        }
        val retryUrl = failingUrl
        view.postDelayed({
            // The view may navigate elsewhere during the 1.5 s wait, so the reload is skipped
            // unless isRemoteNavigationStillActive still holds.
            if (isRemoteNavigationStillActive(view)) {
                view.loadUrl(retryUrl)
            }
        }, 1500L)
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError,
    ) {
        // Subresource failures are ignored here; only main-frame errors set the flag or trigger
        // retries.
        if (!request.isForMainFrame) return
        // A missing or blank request URL falls back to startUrl.
        val failingUrl = request.url?.toString()?.takeIf { it.isNotBlank() } ?: startUrl
        // Errors from a navigation the view has already moved past are dropped, so they cannot
        // flag or retry the current page.
        if (!isActiveMainFrameNavigation(view, failingUrl)) return
        mainFrameHadError.element = true
        // Up to three reloads are made, 1.5 s apart. When the count reaches 3, or the URL is not
        // retryable, error.description is reported, and it may be null.
        if (shouldRetryMainFrameLoad(failingUrl) && mainFrameRetryCount.element < 3) {
            mainFrameRetryCount.element += 1
            view.postDelayed({
                if (isActiveMainFrameNavigation(view, failingUrl)) {
                    view.loadUrl(failingUrl)
                }
            }, 1500L)
        } else {
            onLoadError(error.description?.toString())
        }
    }
}
