/*
 * Hosts one EmbedDescriptor in a restricted WebView and decides what the page may load. Every
 * intercepted request passes EmbedNavigationPolicy, a GET/HEAD check and authorizationValid. It is
 * then answered with a 403, a generated owned-player page, or an OkHttp fetch with filtered
 * headers and an added CSP. start() arms a 25-second timeout and loads descriptor.url. Finishing
 * that URL cancels the timeout and calls loaded, while main-frame errors, SSL or auth challenges,
 * safe-browsing hits and renderer crashes go through failure(), which posts failed at most once.
 * dispose() sets destroyed, and the destroyed checks then stop loaded, failed and
 * authorizationLost from being posted.
 */
package com.example.hitv.ui.embed

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.HttpAuthHandler
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.SafeBrowsingResponse
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import com.example.hitv.data.embed.EmbedDescriptor
import com.example.hitv.data.embed.EmbedNavigationPolicy
import com.example.hitv.data.embed.WebViewRangedInputStream

import java.io.ByteArrayInputStream
import java.io.FilterInputStream
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import kotlin.ranges.coerceIn

import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject
import org.json.JSONTokener

/**
 * The default authorizationValid needs the wall-clock expiry in the future and, when set, the
 * elapsed-realtime expiry too, so winding the device clock back alone does not pass.
 * authorizationLost falls back to failed.
 */
@SuppressLint("SetJavaScriptEnabled")
class GuardedEmbedView(
    context: Context,
    val descriptor: EmbedDescriptor,
    private val loaded: () -> Unit,
    private val failed: () -> Unit,
    private val blocked: () -> Unit,
    private val authorizationValid: () -> Boolean = {
        if (descriptor.originalDemo) true
        else descriptor.expiresAtSeconds > System.currentTimeMillis() / 1000L &&
            (descriptor.expiresElapsedRealtimeMillis == null ||
                descriptor.expiresElapsedRealtimeMillis > SystemClock.elapsedRealtime())
    },
    private val authorizationLost: () -> Unit = failed,
    private val showFullscreen: (View, WebChromeClient.CustomViewCallback) -> Unit,
    private val hideFullscreen: () -> Unit,
    client: OkHttpClient? = null,
    private val initialPositionMs: Long = 0L,
) : WebView(context) {
    val policy = EmbedNavigationPolicy(descriptor)
    // Counted from background interception threads and from the main thread, hence atomic.
    val blockedRequests = AtomicInteger()
    val servedDemoRequests = AtomicInteger()
    val networkRequests = AtomicInteger()
    // Read from WebView worker threads, so it is volatile; only dispose() sets it.
    @Volatile var destroyed = false
        private set
    // Latched by failure(); it also stops onPageFinished from reporting loaded after a failure.
    @Volatile private var failedOnce = false
    private val main = Handler(Looper.getMainLooper())
    // It copies the caller's client settings but gets its own Dispatcher, so dispose() cancels
    // only this view's calls. Redirects are off so a 3xx reaches network(), which denies it
    // instead of following it past the policy.
    private val http = (client ?: OkHttpClient()).newBuilder()
        .dispatcher(Dispatcher())
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .callTimeout(25, TimeUnit.SECONDS)
        .build()
    // Runs 25 seconds after start() unless onPageFinished or failure() removes it first.
    private val timeout = Runnable {
        if (!destroyed) {
            stopLoading()
            failure()
        }
    }

    init {
        // Construction throws IllegalArgumentException unless the start URL passes navigation
        // policy, the descriptor is not the demo, the server id differs from "vidsrc-mov" and the
        // backend authorized it.
        require(policy.navigation(descriptor.url) && !descriptor.originalDemo &&
            descriptor.serverId != "vidsrc-mov" && descriptor.backendAuthorized)
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        setBackgroundColor(Color.rgb(11, 8, 18))
        settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            javaScriptCanOpenWindowsAutomatically = false
            // Multiple windows are on, yet onCreateWindow returns false, so window.open and
            // target=_blank are refused rather than loading in this view.
            setSupportMultipleWindows(true)
            mediaPlaybackRequiresUserGesture = true
            setGeolocationEnabled(false)
            cacheMode = WebSettings.LOAD_NO_CACHE
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) safeBrowsingEnabled = true
        }
        // The page cannot set or send third-party cookies from this view.
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
        // Downloads are never started; each one counts as blocked.
        setDownloadListener { _, _, _, _, _ -> blockedRequests.incrementAndGet(); blocked() }
        webChromeClient = object : WebChromeClient() {
            // Camera, microphone and other device permissions are always denied, geolocation
            // always refused.
            override fun onPermissionRequest(request: PermissionRequest) = request.deny()
            override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) =
                callback?.invoke(origin, false, false) ?: Unit
            override fun onShowFileChooser(webView: WebView?, callback: ValueCallback<Array<Uri>>?, params: FileChooserParams?): Boolean {
                // Passing null cancels the chooser; returning true tells WebView the request was
                // handled.
                callback?.onReceiveValue(null); return true
            }
            override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                // After dispose the page is told its fullscreen view is hidden at once, so it does
                // not wait for a host that is gone.
                if (destroyed) callback.onCustomViewHidden() else showFullscreen(view, callback)
            }
            override fun onHideCustomView() = hideFullscreen()
            override fun onCreateWindow(view: WebView?, dialog: Boolean, userGesture: Boolean, result: Message?) = false
        }
        webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Top-level navigations use the stricter navigation rule and subframes the
                // resource rule; returning true cancels the load.
                val allowed = if (request.isForMainFrame)
                    policy.navigation(request.url.toString()) else policy.resource(request.url.toString())
                if (!allowed) { blockedRequests.incrementAndGet(); blocked() }
                return !allowed
            }
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                // Expiry is checked first, so an expired session reports authorizationLost even if
                // other checks would also deny.
                if (!authorizationValid()) return expired()
                if (destroyed) return deny()
                val url = request.url.toString()
                // Only GET and HEAD pass, so form posts and other methods get an empty 403.
                if (!policy.resource(url) || request.method !in setOf("GET", "HEAD")) return deny()
                if (request.isForMainFrame && !policy.navigation(url)) return deny()
                return try {
                    when {
                        // Example: the exact owned-player index URL is generated locally, while
                        // any other appassets.androidplatform.net path, such as
                        // /owned-player/app.js, is denied.
                        descriptor.ownedVideo != null &&
                            request.url.toString() == "https://appassets.androidplatform.net/owned-player/index.html" -> ownedPage()
                        descriptor.originalDemo -> demo(request)
                        EmbedNavigationPolicy.origin(url) == "https://appassets.androidplatform.net" -> deny()
                        else -> network(request)
                    }
                } catch (e: Exception) {
                    // Any thrown error, including a rethrown range error from network(), becomes
                    // an empty 502. Only a main-frame error also counts as page failure.
                    if (request.isForMainFrame) failure()
                    response(502, "Bad Gateway", "text/plain", ByteArray(0))
                }
            }
            override fun onPageStarted(view: WebView, url: String?, icon: Bitmap?) {
                // Catches a main-frame load that reached a URL the navigation policy rejects and
                // ends the session.
                if (url != null && !policy.navigation(url)) { view.stopLoading(); failure() }
            }
            override fun onPageFinished(view: WebView, url: String?) {
                // Only finishing the exact descriptor URL counts. A finish on another URL after
                // in-page navigation does not call loaded.
                if (!destroyed && !failedOnce && url == descriptor.url) {
                    main.removeCallbacks(timeout); loaded()
                }
            }
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                if (request.isForMainFrame) failure()
            }
            override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
                if (request.isForMainFrame) failure()
            }
            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                // Certificate errors are never overridden; the load is cancelled and the session
                // fails.
                handler.cancel(); failure()
            }
            override fun onReceivedHttpAuthRequest(view: WebView, handler: HttpAuthHandler, host: String, realm: String) {
                handler.cancel(); failure()
            }
            override fun onSafeBrowsingHit(view: WebView, request: WebResourceRequest, threatType: Int, callback: SafeBrowsingResponse) {
                callback.backToSafety(true); failure()
            }
            // Returning true keeps the app process alive after the renderer dies; this view is
            // then unusable, so the session fails.
            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail) = true.also { failure() }
        }
    }

    // Reports only the first failure, delivered on the main thread.
    @Synchronized private fun failure() {
        // Callers run on both interception threads and the main thread; the lock makes the
        // check-and-set of failedOnce atomic.
        if (failedOnce || destroyed) return
        failedOnce = true
        main.removeCallbacks(timeout)
        main.post { if (!destroyed) failed() }
    }

    private fun expired(): WebResourceResponse {
        // The denial is returned right away; the host hears of the expiry later on the main
        // thread.
        main.post { if (!destroyed) authorizationLost() }
        return deny()
    }

    private fun deny(): WebResourceResponse {
        // Every 403 produced here is counted, whether from policy, method or destroyed state.
        blockedRequests.incrementAndGet()
        return response(403, "Forbidden", "text/plain", ByteArray(0))
    }

    private fun response(
        code: Int,
        phrase: String,
        mime: String,
        body: ByteArray,
        headers: Map<String, String> = emptyMap(),
        appliedOffset: Long = 0L,
    ): WebResourceResponse {
        // Builds an in-memory response. Content-Length, no-store and nosniff are added last, so
        // they replace same-named entries in headers. A positive appliedOffset wraps the bytes in
        // WebViewRangedInputStream.
        val raw = ByteArrayInputStream(body)
        val stream = if (appliedOffset > 0) WebViewRangedInputStream(raw, appliedOffset) else raw
        return WebResourceResponse(mime, if (mime.startsWith("text/")) "UTF-8" else null,
            code, phrase, headers + mapOf("Content-Length" to body.size.toString(),
                "Cache-Control" to "no-store", "X-Content-Type-Options" to "nosniff"), stream)
    }

    private fun csp(): String {
        val origins = descriptor.resourceOrigins.joinToString(" ")
        if (descriptor.ownedVideo != null) return "default-src 'none'; script-src 'unsafe-inline'; " +
            "style-src 'unsafe-inline'; media-src $origins; connect-src $origins; img-src data:; " +
            "frame-src 'none'; object-src 'none'; base-uri 'none'; form-action 'none'"
        // The proxied-page policy is broader: eval, blob media and frames from the listed origins,
        // but no workers, plugins or form posts.
        val script = "$origins 'unsafe-inline' 'unsafe-eval'"
        val style = "$origins 'unsafe-inline'"
        val media = "$origins blob:"
        val connect = origins
        return "default-src $origins; script-src $script; style-src $style; " +
            "img-src $origins data:; media-src $media; connect-src $connect; " +
            "frame-src $origins; worker-src 'none'; object-src 'none'; base-uri 'self'; form-action 'none'"
    }

    private fun ownedPage(): WebResourceResponse {
        // Repeats the backend and URL checks, so this page is served only when the descriptor
        // itself points at the owned-player URL.
        val owned = descriptor.ownedVideo ?: return deny()
        if (!descriptor.backendAuthorized ||
            descriptor.url != "https://appassets.androidplatform.net/owned-player/index.html")
            return deny()
        // JSONObject.quote makes a JS string literal; escaping <, > and & keeps a URI from closing
        // the script tag or forming markup.
        val source = JSONObject.quote(owned.uri)
            .replace("<", "\\u003c").replace(">", "\\u003e").replace("&", "\\u0026")
        // The device's first locale chooses Arabic right-to-left text or English left-to-right
        // text.
        val arabic = context.resources.configuration.locales[0].language == "ar"
        // The resume point is clamped to 0..345,600,000 ms and divided by 1000, so 90,000 ms seeks
        // to 90.0 s and -5 ms to 0. The script also keeps it 0.2 s before the end. It exposes
        // window.hitvOwnedPlayer.snapshot for ownedSnapshot.
        val html = """<!doctype html><html lang="${if (arabic) "ar" else "en"}" dir="${if (arabic) "rtl" else "ltr"}"><meta name="viewport" content="width=device-width,initial-scale=1"><meta charset="utf-8"><style>body{margin:0;background:#0b0812;color:#eee4ff;font:16px system-ui}main{padding:12px}h1{font-size:18px}video{display:block;width:100%;max-height:65vh;background:#000;accent-color:#9c64ff}button{padding:12px 18px;margin:10px 8px 0 0;background:#8850dc;color:white;border:0;border-radius:12px;font:inherit}small{display:block;margin-top:16px;white-space:pre-wrap;color:#c8bbdb}</style><main><h1>${TextUtils.htmlEncode(owned.title)}</h1><p>${if (arabic) "اضغط تشغيل لمتابعة الفيلم المرخص." else "Tap Play to continue the authorized film."}</p><video id="film" controls playsinline preload="metadata"></video><button id="play">${if (arabic) "تشغيل / إيقاف" else "Play / Pause"}</button><button id="full">${if (arabic) "ملء الشاشة" else "Fullscreen"}</button><small>${TextUtils.htmlEncode(owned.credit)}</small></main><script>const v=document.getElementById('film');v.src=$source;document.getElementById('play').onclick=()=>v.paused?v.play():v.pause();document.getElementById('full').onclick=()=>v.requestFullscreen();v.addEventListener('loadedmetadata',()=>{if(Number.isFinite(v.duration))v.currentTime=Math.min(${initialPositionMs.coerceIn(0L, 345_600_000L) / 1000.0},Math.max(0,v.duration-0.2));},{once:true});window.hitvOwnedPlayer={snapshot:()=>({positionMs:Math.round(v.currentTime*1000),durationMs:Number.isFinite(v.duration)?Math.round(v.duration*1000):0,paused:v.paused,frames:v.getVideoPlaybackQuality?v.getVideoPlaybackQuality().totalVideoFrames:0})};</script></html>"""
        return response(200, "OK", "text/html", html.toByteArray(Charsets.UTF_8), mapOf(
            "Content-Security-Policy" to csp(),
            "Permissions-Policy" to "camera=(), microphone=(), geolocation=(), payment=()"))
    }

    fun ownedSnapshot(callback: (positionMs: Long, durationMs: Long, paused: Boolean, frames: Long) -> Unit) {
        if (destroyed || descriptor.ownedVideo == null ||
            url != "https://appassets.androidplatform.net/owned-player/index.html" ||
            !authorizationValid()) return
        // evaluateJavascript hands back the stringify result JSON-encoded again, so JSONTokener
        // unwraps it to a String first. A null result decodes to a non-String and is dropped.
        evaluateJavascript("JSON.stringify((()=>{const v=document.getElementById('film');return window.hitvOwnedPlayer ? {...window.hitvOwnedPlayer.snapshot(),errorCode:v?.error?.code??0} : null})())") { value ->
            runCatching {
                val json = JSONTokener(value).nextValue() as? String ?: return@runCatching
                val state = JSONObject(json)
                val error = state.optInt("errorCode")
                // A media error code of 1 to 4 from the video element counts as page failure, and
                // no snapshot is delivered.
                if (error in 1..4) { failure(); return@runCatching }
                val position = state.getLong("positionMs"); val duration = state.getLong("durationMs")
                val frames = state.getLong("frames")
                // Out-of-range reads are dropped; a duration of 0, which the script reports before
                // metadata loads, means no callback. runCatching swallows parse errors.
                if (!destroyed && position in 0L..345_600_000L &&
                    duration in 1L..345_600_000L &&
                    position <= duration && frames >= 0)
                    callback(position, duration, state.getBoolean("paused"), frames)
            }
        }
    }

    private fun demo(request: WebResourceRequest): WebResourceResponse {
        // Every demo request gets a 403 through deny.
        return deny()
    }

    private fun network(request: WebResourceRequest): WebResourceResponse {
        networkRequests.incrementAndGet()
        val outbound = Request.Builder().url(request.url.toString())
        // Only these headers are forwarded, so cookies and authorization headers from the page
        // never reach upstream.
        request.requestHeaders.forEach { (name, value) ->
            if (name.lowercase(Locale.ROOT) in setOf("accept", "accept-language",
                    "user-agent", "range", "if-range", "origin", "referer")) outbound.header(name, value)
        }
        if (request.method == "HEAD") outbound.head()
        val call = http.newCall(outbound.build())
        val isOwnedVideo = descriptor.ownedVideo?.uri == request.url.toString()
        // Long owned-video streams drop the 25-second whole-call limit but keep the connect and
        // read timeouts.
        if (isOwnedVideo) call.timeout().clearTimeout()
        // Runs blocking on the WebView interception thread; dispose() cancels it through the
        // dispatcher.
        val response = call.execute()
        // Authorization is checked again because it may have expired during the fetch.
        if (!authorizationValid()) { response.close(); return expired() }
        if (response.code in 300..399) { response.close(); return deny() }
        // Example: "text/html; charset=iso-8859-1" gives mime "text/html", and the charset is read
        // separately from the body's content type.
        val mime = response.header("Content-Type").orEmpty().substringBefore(';')
            .ifBlank { "application/octet-stream" }
        // Cookies are stripped so upstream cannot set them, and the framing headers are removed
        // because WebView frames the body itself.
        val upstreamHeaders = response.headers.toMultimap()
            .filterKeys { it.lowercase(Locale.ROOT) !in setOf("set-cookie", "transfer-encoding", "connection") }
            .mapValues { it.value.joinToString(", ") }.toMutableMap()
        if (mime == "text/html" || mime == "application/xhtml+xml") {
            val existingKey = upstreamHeaders.keys.firstOrNull { it.equals("Content-Security-Policy", true) }
            val upstreamCsp = existingKey?.let(upstreamHeaders::remove)
            // Comma-joined policies are each enforced by the browser, so appending ours can only
            // narrow what upstream allowed.
            upstreamHeaders["Content-Security-Policy"] =
                if (upstreamCsp.isNullOrBlank()) csp() else "$upstreamCsp, ${csp()}"
            upstreamHeaders["Permissions-Policy"] = "camera=(), microphone=(), geolocation=(), payment=()"
        }
        upstreamHeaders["Cache-Control"] = "no-store"
        val body = response.body
        val inner = body?.byteStream() ?: ByteArrayInputStream(ByteArray(0))
        val stream = if (isOwnedVideo) {
            try {
                val rangeHeader = request.requestHeaders.entries
                    .firstOrNull { it.key.equals("Range", ignoreCase = true) }?.value
                // The skip offset comes from the page's Range header, the status, Content-Range
                // and the body length.
                WebViewRangedInputStream(
                    inner,
                    WebViewRangedInputStream.offset(
                        rangeHeader,
                        response.code,
                        response.header("Content-Range"),
                        body?.contentLength() ?: -1L,
                    ),
                )
            } catch (error: IllegalArgumentException) {
                // The upstream response is released before the error reaches the 502 handler.
                response.close()
                throw error
            }
        } else inner
        // Text keeps its declared charset, or UTF-8 when none is given.
        return WebResourceResponse(mime, if (mime.startsWith("text/")) (body?.contentType()?.charset() ?: Charsets.UTF_8).name() else null,
            response.code, response.message.ifBlank { "Response" }, upstreamHeaders,
            object : FilterInputStream(stream) {
                // Closing the stream WebView reads also closes the OkHttp response and frees its
                // connection.
                override fun close() { try { super.close() } finally { response.close() } }
            })
    }

    fun start() {
        // Throws IllegalStateException if the view was already disposed.
        check(!destroyed)
        // An already expired session reports authorizationLost and never starts loading or the
        // timeout.
        if (!authorizationValid()) { expired(); return }
        main.postDelayed(timeout, 25_000L)
        loadUrl(descriptor.url)
    }

    fun dispose() {
        if (destroyed) return
        // Set first so threads still intercepting see it and deny rather than start new fetches.
        destroyed = true
        main.removeCallbacks(timeout)
        // Aborts blocking execute() calls on interception threads; they then end in the 502 path.
        http.dispatcher.cancelAll()
        stopLoading()
        (parent as? ViewGroup)?.removeView(this)
        webChromeClient = null
        removeAllViews()
        destroy()
    }
}
