package com.meltavel.onboarding.android.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.util.Base64
import android.webkit.WebView
import android.widget.Toast
import com.meltavel.onboarding.android.data.BridgeIdentity
import java.io.File
import java.io.IOException

/** Taken from the cloud app url so the host is written only once. */
private val cloudAppHost: String? = BridgeIdentity.cloudAppUrl("B")?.let { Uri.parse(it).host }

/**
 * Catches clicks on `a[download]` links holding a data: URL and hands them to DownloadJsBridge;
 * the window flag keeps it to one listener per page.
 */
private const val DOWNLOAD_BRIDGE_SCRIPT = """(function() {
    if (window.__meltaVelWebBridges) return;
    window.__meltaVelWebBridges = true;
    document.addEventListener('click', function(event) {
        try {
            var a = event.target.closest && event.target.closest('a[download]');
            if (!a || !a.href || a.href.indexOf('data:') !== 0) return;
            event.preventDefault();
            MeltaVelDownloads.saveDataUrl(a.download || 'export.csv', a.type || '', a.href);
        } catch (e) {
            MeltaVelDownloads.reportDownloadError(String(e));
        }
    }, true);
})();"""

/**
 * True when the app handled the url and the WebView must not load it: pages of the shown host and
 * cloud pages stay inside (onPageFinished switches cloud pages to online), anything else opens
 * outside. The cloud flag only matters after the load, so it is not read here.
 */
internal fun handleWebViewNavigation(
    context: Context,
    view: WebView,
    url: String,
    suppressCloudNavigation: Boolean,
    onLoadError: (String?) -> Unit,
): Boolean {
    val uri = Uri.parse(url)
    val scheme = uri.scheme?.lowercase()
    if (url.isBlank() || scheme in setOf("about", "data", "blob", "javascript")) return false
    val isWeb = scheme == "http" || scheme == "https"
    val shownHost = view.url?.let { Uri.parse(it).host }
    if (isWeb && (uri.host.equals(shownHost, ignoreCase = true) || isCloudAppUrl(url))) return false
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: ActivityNotFoundException) {
        onLoadError(e.message)
    }
    return true
}

/** Routes a popup's target to the main view, loading it there unless it was handled outside. */
internal fun handlePopupNavigation(
    context: Context,
    view: WebView,
    url: String,
    suppressCloudNavigation: Boolean,
    onLoadError: (String?) -> Unit,
) {
    if (!handleWebViewNavigation(context, view, url, suppressCloudNavigation, onLoadError)) {
        view.loadUrl(url)
    }
}

internal fun isIgnorablePopupUrl(url: String?): Boolean =
    url.isNullOrBlank() || url == "about:blank" || url.startsWith("javascript:", ignoreCase = true)

internal fun isCloudAppUrl(url: String?): Boolean {
    val uri = url?.let(Uri::parse) ?: return false
    return uri.scheme.equals("https", ignoreCase = true) && uri.host.equals(cloudAppHost, ignoreCase = true)
}

internal fun isRemoteBridgeUrl(url: String?): Boolean =
    url != null && isCloudAppUrl(url) && BridgeIdentity.bridgeIdFromRemoteUrl(url) != null

internal fun isMeltaVelCloudApiUrl(url: String?): Boolean =
    isCloudAppUrl(url) && Uri.parse(url).path.orEmpty().startsWith("/api/")

internal fun shouldRetryCloudAuthHttpError(url: String, statusCode: Int): Boolean =
    isCloudAppUrl(url) && (statusCode == 401 || statusCode == 403)

/** The bridge dashboard for a cloud url whose path holds "b/<id>", or null. */
internal fun meltaVelDashboardUrlFromCloudUrl(url: String): String? {
    if (!isCloudAppUrl(url)) return null
    return Uri.parse(url).pathSegments.zipWithNext()
        .firstOrNull { it.first == "b" }
        ?.let { BridgeIdentity.cloudAppUrl(it.second) }
}

internal fun isRemoteNavigationStillActive(view: WebView): Boolean =
    view.isAttachedToWindow && (view.url == null || isCloudAppUrl(view.url))

internal fun isActiveMainFrameNavigation(view: WebView, url: String): Boolean {
    val current = view.url ?: return true
    return current.removeSuffix("/") == url.removeSuffix("/") || view.originalUrl == url
}

internal fun shouldRetryMainFrameLoad(url: String): Boolean =
    url.startsWith("http://", ignoreCase = true) || url.startsWith("https://", ignoreCase = true)

internal fun injectMeltaVelWebBridges(view: WebView) {
    view.evaluateJavascript(DOWNLOAD_BRIDGE_SCRIPT, null)
}

/** Parses data:[<mime>][;base64],<payload>; null when it is not a readable data URL. */
internal fun decodeDataUrl(dataUrl: String): DecodedDataUrl? {
    val comma = dataUrl.indexOf(',')
    if (!dataUrl.startsWith("data:", ignoreCase = true) || comma < 0) return null
    val meta = dataUrl.substring(5, comma)
    val payload = dataUrl.substring(comma + 1)
    val bytes = runCatching {
        if (meta.endsWith(";base64", ignoreCase = true)) {
            Base64.decode(payload, Base64.DEFAULT)
        } else {
            Uri.decode(payload).toByteArray()
        }
    }.getOrNull() ?: return null
    return DecodedDataUrl(meta.substringBefore(';').ifBlank { null }, bytes)
}

/**
 * Writes the data URL's bytes to the app's Downloads folder. The file's type comes from its name,
 * so the mime type is not needed for the write.
 */
internal fun saveDataUrlDownload(
    context: Context,
    filename: String,
    mimeType: String,
    dataUrl: String,
    onLoadError: (String?) -> Unit,
) {
    val decoded = decodeDataUrl(dataUrl)
        ?: return onLoadError("This CSV could not be saved from the app.")
    val name = filename.split('/', '\\').last().trim().ifBlank { "export.csv" }
    try {
        val folder = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?: throw IOException("The Downloads folder is not available.")
        File(folder, name).writeBytes(decoded.bytes)
    } catch (e: IOException) {
        onLoadError(e.message)
        return
    }
    onLoadError(null)
    Toast.makeText(context, "Saved $name to Downloads", Toast.LENGTH_SHORT).show()
}
