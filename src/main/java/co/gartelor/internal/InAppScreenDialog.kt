package co.gartelor.internal

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageButton

import co.gartelor.sdk.android.R
import co.gartelor.sdk.api.GartelorInAppScreenResult
import co.gartelor.sdk.api.GartelorLogger
import co.gartelor.sdk.api.GartelorScreen
import co.gartelor.sdk.api.error
import co.gartelor.sdk.api.warning

/**
 * Full-screen dialog showing [url] in a WebView. It reports at most one ResultEvent through
 * onResult, guarded by finished.
 */
internal class InAppScreenDialog(
    @JvmField val cookieSource: HostAllowlist,
    @JvmField val logger: GartelorLogger,
    @JvmField val ownerActivity: Activity,
    @JvmField val screen: GartelorScreen,
    @JvmField val url: String,
    private val headers: Map<String, String>,
    @JvmField val onShow: () -> Unit,
    @JvmField val onHide: () -> Unit,
    @JvmField val onResult: (AppEventMarker) -> Unit,
) : Dialog(ownerActivity, R.style.Theme_Gartelor_InAppScreen),
    GartelorScreenSession {

    @JvmField val mainHandler = Handler(Looper.getMainLooper())

    @JvmField var webView: WebView? = null
    private var screenRoot: View? = null
    private var closeButton: ImageButton? = null
    private var result: GartelorInAppScreenResult? = null
    @JvmField var finished = false

    private var useDisplayCutout = false
    private var systemBarsToHide = 0

    /** Extra [WebView]s, stopped and destroyed together with the dialog. */
    @JvmField val webViews = mutableSetOf<WebView>()

    private var lifecycleRegistered = false
    private val lifecycleCallbacks = HostActivityCallbacks(this)

    @JvmField var dismissing = false
    @JvmField var shown = false

    init {
        setCancelable(true)
        setCanceledOnTouchOutside(false)
        setOnDismissListener { dialogInterface -> handleDismiss(dialogInterface) }
    }

    private fun handleDismiss(dialogInterface: DialogInterface?) {
        // A dismiss not started by dismissWithResult leaves result null, which is reported as
        // Cancelled.
        val outcome: GartelorInAppScreenResult = this.result ?: GartelorInAppScreenResult.Cancelled
        // Every path that reports a result checks and sets finished, so onResult fires at most
        // once.
        if (finished) return
        finished = true
        unregisterLifecycle()
        destroyWebViews()
        onResult(ResultEvent(outcome))
    }

    fun destroyWebViews() {
        // The main view is detached from its parent and loses its bridge and chrome client before
        // destroy.
        webView?.let { wv ->
            wv.stopLoading()
            wv.removeJavascriptInterface("GartelorLink")
            wv.webChromeClient = null
            (wv.parent as? ViewGroup)?.removeView(wv)
            wv.removeAllViews()
            wv.destroy()
        }
        webView = null
        // Iterates a copy so the set may change while views are destroyed; a view already removed
        // is skipped and never destroyed twice.
        for (wv in webViews.toList()) {
            if (!webViews.remove(wv)) continue
            wv.stopLoading()
            wv.destroy()
        }
    }

    fun showWindow() {
        // Once dismissing or finished, showing again is ignored.
        if (dismissing || finished) return

        // Mirror the host's hidden system bars so the dialog does not reveal them.
        ownerActivity.window?.let { window ->
            if (SDK_INT >= Build.VERSION_CODES.R) {
                val insets = window.decorView.rootWindowInsets
                if (insets != null) {
                    // Recomputed from scratch; if insets are null, the previous value is kept.
                    systemBarsToHide = 0
                    if (!insets.isVisible(WindowInsets.Type.statusBars())) {
                        systemBarsToHide = systemBarsToHide or WindowInsets.Type.statusBars()
                    }
                    if (!insets.isVisible(WindowInsets.Type.navigationBars())) {
                        systemBarsToHide = systemBarsToHide or WindowInsets.Type.navigationBars()
                    }
                }
            } else {
                @Suppress("DEPRECATION")
                val systemUiFlags = window.decorView.systemUiVisibility
                systemBarsToHide = 0
                val fullscreenFlag = WindowManager.LayoutParams.FLAG_FULLSCREEN
                if (window.attributes.flags and fullscreenFlag != 0 ||
                    systemUiFlags and View.SYSTEM_UI_FLAG_FULLSCREEN != 0
                ) {
                    // Only set here, before R, so applyCloseButtonInsets reads the cutout's safe
                    // insets.
                    useDisplayCutout = true
                    systemBarsToHide = systemBarsToHide or View.SYSTEM_UI_FLAG_FULLSCREEN
                }
                if (systemUiFlags and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION != 0) {
                    systemBarsToHide = systemBarsToHide or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                }
            }
        }

        ownerActivity.application?.let { application ->
            application.registerActivityLifecycleCallbacks(lifecycleCallbacks)
            // Recorded so unregisterLifecycle unregisters at most once.
            lifecycleRegistered = true
        }

        try {
            // If show() throws, for example because the activity's window is gone, the failure is
            // reported as a Failed result instead of propagating.
            show()
        } catch (e: RuntimeException) {
            failWithError(e)
        }
    }

    fun unregisterLifecycle() {
        if (!lifecycleRegistered) return
        lifecycleRegistered = false
        ownerActivity.application?.unregisterActivityLifecycleCallbacks(lifecycleCallbacks)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The dialog has its own window, so the host's hidden bars must be hidden again here.
        if (systemBarsToHide != 0) {
            val dialogWindow = window
            if (dialogWindow != null) {
                if (SDK_INT >= Build.VERSION_CODES.R) {
                    dialogWindow.insetsController?.apply {
                        // Bars swiped into view reappear only briefly.
                        systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                        hide(systemBarsToHide)
                    }
                } else {
                    @Suppress("DEPRECATION")
                    dialogWindow.decorView.systemUiVisibility =
                        systemBarsToHide or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                }
            }
        }
    }

    override fun onBackPressed() {
        val wv = webView
        // Back walks the page history first and cancels only from the first page.
        if (wv != null && wv.canGoBack()) {
            wv.goBack()
        } else {
            dismissWithResult(GartelorInAppScreenResult.Cancelled)
        }
    }

    @SuppressLint("AddJavascriptInterface", "SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window?.let { dialogWindow ->
            val callingFlags = ownerActivity.window?.attributes?.flags ?: 0
            // Copies the host's FLAG_SECURE so the dialog's content is no more capturable than the
            // host's.
            if (callingFlags and WindowManager.LayoutParams.FLAG_SECURE != 0) {
                dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
            dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
            dialogWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialogWindow.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
            )
            // The background is transparent, so no dimming is added behind it.
            dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            dialogWindow.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
            )

            if (SDK_INT >= Build.VERSION_CODES.P) {
                val lp = dialogWindow.attributes
                lp.layoutInDisplayCutoutMode = if (SDK_INT >= Build.VERSION_CODES.R) {
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                } else {
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                }
                dialogWindow.attributes = lp
            }

            if (SDK_INT >= Build.VERSION_CODES.R) {
                // The window draws behind the system bars; applyCloseButtonInsets offsets the
                // close button instead.
                dialogWindow.setDecorFitsSystemWindows(false)
            }
        }

        setContentView(R.layout.gartelor_in_app_screen)

        // Fails fast when the layout lacks the root, since insets handling hangs off it.
        screenRoot = findViewById<View>(R.id.gartelorScreenRoot)
            ?: throw IllegalStateException(
                "Could not inflate $screen: gartelorScreenRoot missing from the layout",
            )

        val closeButton = findViewById<ImageButton>(R.id.gartelorCloseButton)!!
        closeButton.setOnClickListener { handleCloseClick(it) }
        this.closeButton = closeButton
        screenRoot?.setOnApplyWindowInsetsListener { v, insets -> applyCloseButtonInsets(v, insets) }

        val web = findViewById<WebView>(R.id.gartelorWebView)!!
        @Suppress("DEPRECATION")
        with(web.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            safeBrowsingEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // New windows requested by the page go to PopupChromeClient.
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = true
        }
        web.setBackgroundColor(Color.TRANSPARENT)
        web.overScrollMode = WebView.OVER_SCROLL_NEVER
        web.addJavascriptInterface(WebBridge(this), "GartelorLink")
        web.webViewClient = GartelorWebViewClient(this)
        web.webChromeClient = PopupChromeClient(this)

        // Clears leftover history, form data and cookies before the first load.
        web.clearHistory()
        web.clearFormData()
        clearCookies()

        web.loadUrl(url, headers)
        // Assigned only after loading starts; until then back and destroyWebViews see null.
        webView = web
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus && systemBarsToHide != 0) {
            val dialogWindow = window
            if (dialogWindow != null) {
                if (SDK_INT >= Build.VERSION_CODES.R) {
                    dialogWindow.insetsController?.apply {
                        systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                        hide(systemBarsToHide)
                    }
                } else {
                    @Suppress("DEPRECATION")
                    dialogWindow.decorView.systemUiVisibility =
                        systemBarsToHide or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                }
            }
        }
    }

    internal fun handleCloseClick(v: View) {
        dismissWithResult(GartelorInAppScreenResult.Cancelled)
    }

    /** Pads the root for the keyboard and keeps the close button clear of bars and cutouts. */
    private fun applyCloseButtonInsets(
        view: View,
        insets: WindowInsets,
    ): WindowInsets {
        // Example: a 16 px margin with a 24 px status bar puts the button 40 px from the top.
        val margin =
            view.resources.getDimensionPixelSize(R.dimen.gartelor_close_button_margin)
        var safeTop = 0
        var safeRight = 0
        var bottomInset = 0

        if (SDK_INT >= Build.VERSION_CODES.R) {
            val systemBars = insets.getInsets(
                WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout(),
            )
            safeTop = systemBars.top
            safeRight = systemBars.right
            // Only from R is the bottom padded for the keyboard; earlier versions keep 0.
            bottomInset = insets.getInsets(WindowInsets.Type.ime()).bottom
        } else {
            if (useDisplayCutout && SDK_INT >= Build.VERSION_CODES.P) {
                val cutout = view.rootWindowInsets?.displayCutout
                if (cutout != null) {
                    safeTop = cutout.safeInsetTop
                    safeRight = cutout.safeInsetRight
                }
            }
        }

        // Insets are applied manually here because decor fitting is turned off from R.
        view.setPadding(0, 0, 0, bottomInset)

        closeButton?.let { btn ->
            val params = btn.layoutParams as? FrameLayout.LayoutParams
            if (params != null) {
                val topMargin = safeTop + margin
                val rightMargin = safeRight + margin
                // Layout params are reassigned only on change, because each reassignment requests
                // a new layout.
                if (params.topMargin != topMargin || params.rightMargin != rightMargin) {
                    params.topMargin = topMargin
                    params.rightMargin = rightMargin
                    btn.layoutParams = params
                }
            }
        }
        // Insets are returned unconsumed so children still receive them.
        return insets
    }

    fun openExternalUrl(target: String) {
        val intent = try {
            // For intent: URIs, component and selector are cleared and this app's own package is
            // dropped, so the page cannot address an explicit component or this app.
            if (target.startsWith("intent:")) {
                Intent.parseUri(target, Intent.URI_INTENT_SCHEME).apply {
                    component = null
                    selector = null
                    if (`package` == ownerActivity.packageName) {
                        `package` = null
                    }
                }
            } else {
                Intent(Intent.ACTION_VIEW, Uri.parse(target))
            }
        } catch (t: Exception) {
            // A target that fails to parse is dropped without logging.
            return
        }
        // Only activities that accept browser-launched intents can match.
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        // Needed so the target opens in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val failure = try {
            // ActivityNotFoundException is a RuntimeException, so a missing handler is logged, not
            // thrown.
            ownerActivity.startActivity(intent)
            null
        } catch (e: RuntimeException) {
            e
        }
        if (failure != null) {
            logger.warning("Gartelor.WebView", "Refused to open externally: $target ($failure)")
        }
    }

    /** Expires every cookie of the allowlisted hosts before the screen loads. */
    fun clearCookies() {
        val manager = CookieManager.getInstance()
        // Each entry pairs a URL with an optional cookie domain.
        for ((host, domain) in cookieSource.allowedHostPatterns()) {
            val cookies = manager.getCookie(host)
            if (cookies.isNullOrEmpty()) continue
            // Example: "a=1; b=2" yields the names a and b.
            val names = cookies.split(";").mapNotNull { cookie ->
                cookie.trim().split("=").firstOrNull()?.trim()?.takeIf { it.isNotEmpty() }
            }
            for (name in names) {
                manager.setCookie(
                    host,
                    "$name=; Max-Age=0; expires=Thu, 01 Jan 1970 00:00:00 GMT; path=/",
                )
                // Domain cookies are stored apart from host-only ones, so each must be expired
                // separately.
                if (domain != null) {
                    manager.setCookie(
                        host,
                        "$name=; Max-Age=0; expires=Thu, 01 Jan 1970 00:00:00 GMT; " +
                            "path=/; Domain=$domain",
                    )
                }
            }
        }
    }

    fun dismissWithResult(outcome: GartelorInAppScreenResult) {
        if (dismissing || finished) return
        // Set first, so repeated calls while the dismiss runs are ignored.
        dismissing = true
        // Stored for handleDismiss, which normally reports it once dismiss() fires the listener.
        result = outcome
        if (isShowing) {
            val failure = runCatching { dismiss() }.exceptionOrNull()
            // If dismiss() throws, the listener may never run, so the result is reported here.
            if (failure != null && !finished) {
                finished = true
                unregisterLifecycle()
                destroyWebViews()
                onResult(ResultEvent(outcome))
            }
        } else if (!finished) {
            finished = true
            unregisterLifecycle()
            destroyWebViews()
            onResult(ResultEvent(outcome))
        }
    }

    fun failWithError(e: RuntimeException) {
        logger.error("Gartelor.WebView", "Could not present $screen: $e")
        val message = "Could not present $screen: ${e.message ?: "unknown error"}"
        val outcome = GartelorInAppScreenResult.Failed(message)
        // Logging happens before this check, so a late failure is still logged even when no result
        // is sent.
        if (finished) return
        finished = true
        unregisterLifecycle()
        destroyWebViews()
        onResult(ResultEvent(outcome))
    }

    fun runOnMainThread(block: () -> Unit) {
        // Runs inline on the main thread; otherwise posted and runs later, even if the dialog has
        // finished by then.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post(block)
        }
    }
}
