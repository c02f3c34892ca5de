/*
 * Hosts a site in two stacked WebViews: a portal view that stays loaded and an app view for other
 * in-site pages. Links are routed between the two by host and path, and off-site links go to the
 * system browser. Only one view is visible at a time. onPortalView records which one, and getCur,
 * back handling, reload and fullscreen all read it. A draggable floating button opens a
 * home/reload menu placed above or below it, and its position persists in shared preferences. A
 * JavaScript bridge lets pages save base64 files to Downloads and read the app version.
 */
package stream.jhbae.jh

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Base64
import android.util.TypedValue
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT

// 포털을 먼저 로드하고, 사이트 안의 다른 링크는 두 번째 WebView(앱 화면)로 연다.
// ⚙ FAB 메뉴의 [↻ 새로고침] / [⌂ 홈] 으로 복귀.
class MainActivity : Activity() {

    /**
     * home is the first URL loaded, and it is also the base URL and retry target of the offline
     * page. rootHost drives all in-site matching.
     */
    private val home = "https://portal.example/"
    private val rootHost = "portal.example"

    private lateinit var root: FrameLayout        // 모든 뷰를 담는 최상위 컨테이너
    private lateinit var portalWeb: WebView
    private lateinit var web: WebView             // 앱 화면
    private lateinit var fab: TextView
    private lateinit var scrim: View
    private lateinit var menu: LinearLayout
    /**
     * Holds the file-chooser callback between onShowFileChooser and onActivityResult. It is
     * cleared once answered.
     */
    private var fileCb: ValueCallback<Array<Uri>>? = null
    /**
     * fullView and fullCb are non-null only while page content is shown fullscreen. onBackPressed
     * checks fullView to decide whether back should exit fullscreen first.
     */
    private var fullView: View? = null
    private var fullCb: WebChromeClient.CustomViewCallback? = null
    /**
     * True while portalWeb is the visible view. Only show changes it.
     */
    private var onPortalView = true

    // <input type=file> 은 기본 WebChromeClient 가 무시 — 네이티브 파일 선택으로 받아 돌려준다.
    private val chrome = object : WebChromeClient() {
        override fun onShowFileChooser(
            v: WebView, cb: ValueCallback<Array<Uri>>, p: FileChooserParams
        ): Boolean {
            // An earlier callback still waiting is answered with null before being replaced, so it
            // is not left pending.
            fileCb?.onReceiveValue(null)
            fileCb = cb
            val i = Intent(Intent.ACTION_GET_CONTENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
            // If starting the chooser throws, the stored callback is dropped and false is
            // returned, so the WebView does not keep waiting for a result. The request code here
            // must match the one checked in onActivityResult.
            return runCatching {
                startActivityForResult(Intent.createChooser(i, "파일 선택"), 7)
                true
            }.getOrElse {
                fileCb = null
                false
            }
        }

        override fun onShowCustomView(view: View, callback: CustomViewCallback) {
            fullView = view; fullCb = callback
            // Added last to root, so the fullscreen view draws over both WebViews. The current
            // WebView and the FAB are hidden behind it.
            root.addView(view, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            getCur().visibility = View.GONE
            fab.visibility = View.GONE
        }
        override fun onHideCustomView() {
            fullView?.let { root.removeView(it) }
            fullView = null
            // fullCb is cleared before onCustomViewHidden is invoked, so a re-entrant
            // onHideCustomView cannot call it twice.
            fullCb?.let { fullCb = null; it.onCustomViewHidden() }  // WebView 에도 전체 화면 종료를 알린다
            getCur().visibility = View.VISIBLE
            fab.visibility = View.VISIBLE
        }
    }

    // 우리 사이트(하위 도메인 포함)인지 + 루트(포털) 경로인지
    private fun isOurs(h: String?) = h != null && (h == rootHost || h.endsWith(".$rootHost"))
    private fun isPortalRoot(u: Uri?): Boolean =
        u != null && u.host == rootHost && (u.path.isNullOrEmpty() || u.path == "/")

    // WebView 하나 구성 (JS, DOM 저장소, 브리지, 공용 chrome 클라이언트)
    private fun newWeb(): WebView = WebView(this).apply {
        // Matches the root background, so an empty WebView shows the same dark color.
        setBackgroundColor(Color.parseColor("#1f2023"))
        settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // Lets page media start without a user tap.
            mediaPlaybackRequiresUserGesture = false
            builtInZoomControls = false
            setSupportZoom(false)
            // Appends a token to the default agent string instead of replacing it.
            userAgentString = "$userAgentString JHApp/1"
        }
        // Every page loaded in either WebView sees the bridge as window.JHApp.
        addJavascriptInterface(Bridge(), "JHApp")  // JS → 네이티브(파일 저장 등) 브리지
        // Both WebViews share this one chrome instance, so the file-chooser and fullscreen state
        // is common to them.
        webChromeClient = chrome
    }

    private fun getCur(): WebView = if (onPortalView) portalWeb else web

    // 포털 ↔ 앱 화면 전환. 포털로 돌아올 때 페이지의 load() 를 다시 호출.
    private fun show(portal: Boolean) {
        onPortalView = portal
        portalWeb.visibility = if (portal) View.VISIBLE else View.GONE
        web.visibility = if (portal) View.GONE else View.VISIBLE
        // The `window.load &&` guard skips the call when the portal page defines no global load
        // function.
        if (portal) portalWeb.evaluateJavascript("window.load && load()", null)
        // Every view switch also closes the menu.
        closeMenu()
    }

    // 앱 화면에 URL 을 로드하고 그쪽으로 전환.
    private fun openApp(u: String) {
        web.loadUrl(u)
        show(false)
    }

    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        root = FrameLayout(this).apply { setBackgroundColor(Color.parseColor("#1f2023")) }
        portalWeb = newWeb()
        web = newWeb()
        root.addView(portalWeb, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        root.addView(web, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        CookieManager.getInstance().setAcceptCookie(true)
        // 사이트 계열 밖은 시스템 브라우저로
        val outside = { u: Uri ->
            if (isOurs(u.host)) false else {
                // A foreign host always returns true, which stops the in-WebView load, even when
                // no app can open the link. The exception is swallowed. A null host also counts as
                // foreign. In-site URLs return false and load normally.
                runCatching { startActivity(Intent(Intent.ACTION_VIEW, u)) }; true
            }
        }

        // 포털: 사이트 안의 포털 루트가 아닌 링크는 앱 화면으로, 외부 링크는 시스템 브라우저로.
        portalWeb.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest): Boolean {
                val u = r.url
                if (isOurs(u.host) && !isPortalRoot(u)) { openApp(u.toString()); return true }
                return outside(u)
            }
            override fun onReceivedError(v: WebView, r: WebResourceRequest, e: WebResourceError) {
                // Only main-frame failures are replaced with the offline page; failed subresources
                // are left alone. Using home as the base URL keeps the retry button's navigation
                // in-site.
                if (r.isForMainFrame) v.loadDataWithBaseURL(home, offline("${e.description}"),
                    "text/html", "utf-8", null)
            }
        }

        // 앱 화면: 포털 루트 링크 → 포털로 전환. 그 밖의 사이트 안 이동은 그대로 진행.
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest): Boolean {
                // A portal-root link switches views without navigating, leaving the app view's
                // page and history as they are.
                if (isPortalRoot(r.url)) { show(true); return true }
                return outside(r.url)
            }
            override fun onReceivedError(v: WebView, r: WebResourceRequest, e: WebResourceError) {
                if (r.isForMainFrame) v.loadDataWithBaseURL(home, offline("${e.description}"),
                    "text/html", "utf-8", null)
            }
        }

        // buildFab runs after both WebViews are added, so the scrim, menu and FAB stack above
        // them.
        buildFab()
        setContentView(root)

        // 항상 포털부터 로드하고, 저장된 상태나 딥링크가 있으면 앱 화면을 연다.
        portalWeb.loadUrl(home)
        // A deep link is used only if it is in-site and not the portal root. A portal-root link
        // leaves the portal shown.
        val deep = intent?.data?.takeIf { isOurs(it.host) && !isPortalRoot(it) }
        when {
            // Restored state takes priority over a deep link. "app_open" is true only if
            // onSaveInstanceState saved web's state.
            saved != null && saved.getBoolean("app_open") -> { web.restoreState(saved); show(false) }
            deep != null -> openApp(deep.toString())
            else -> show(true)
        }
    }

    // ===== ⚙ FAB: [↻ 새로고침] [⌂ 홈] + 드래그 이동 =====
    private fun buildFab() {
        val sp = getSharedPreferences("jhapp", MODE_PRIVATE)
        // The same size is used for the FAB's width and height, in pixels.
        val size = dp(48)

        fab = TextView(this).apply {
            text = "⚙"; textSize = 22f; gravity = Gravity.CENTER
            setTextColor(Color.parseColor("#1f2023"))
            // 눌림 피드백 라운드 + 그림자(elevation) + 반투명
            background = android.graphics.drawable.RippleDrawable(
                android.content.res.ColorStateList.valueOf(0x55FFFFFF.toInt()),
                GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(Color.parseColor("#f5a524"))
                }, null
            )
            // Idle transparency. Long-press raises alpha to 1 while dragging, and ACTION_UP
            // restores this value.
            alpha = 0.85f
            elevation = dp(4).toFloat()
            isClickable = true
            contentDescription = "설정"
        }
        // 바깥 영역 탭 시 메뉴 닫기용 투명 막
        scrim = View(this).apply { visibility = View.GONE; setOnClickListener { closeMenu() } }
        // Added before the menu and FAB, so the scrim sits above the WebViews but below them and
        // catches taps outside the menu.
        root.addView(scrim, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        // Each item runs its action and then closes the menu.
        fun item(label: String, act: () -> Unit) = TextView(this).apply {
            text = label; textSize = 16f; setTextColor(Color.parseColor("#e6e7e9"))
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(18), 0, dp(22), 0)
            minHeight = dp(48)
            elevation = dp(4).toFloat()
            background = android.graphics.drawable.RippleDrawable(
                android.content.res.ColorStateList.valueOf(0x40F5A524),
                GradientDrawable().apply {
                    cornerRadius = dp(24).toFloat()
                    setColor(Color.parseColor("#2d2f33"))
                    setStroke(dp(1), Color.parseColor("#3b3d40"))
                }, null
            )
            isClickable = true
            setOnClickListener { act(); closeMenu() }
            layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = dp(6); bottomMargin = dp(6) }
        }
        menu = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; visibility = View.GONE }
        // Order matters: child 0 is Home, and it is kept in menu.tag so openMenu can hide it while
        // the portal is shown.
        menu.addView(item("⌂  홈") { show(true) })                                   // 첫 칸 = 홈
        menu.addView(item("↻  새로고침") { (if (onPortalView) portalWeb else web).reload() })
        menu.tag = menu.getChildAt(0)
        root.addView(menu, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { gravity = Gravity.TOP or Gravity.START })

        // 저장된 위치 또는 왼쪽 아래 기본
        val sx = sp.getInt("pb_x", -1)
        // -1 means no saved position. Saved values are pixel margins from the top-left of root.
        val sy = sp.getInt("pb_y", -1)
        val lp = FrameLayout.LayoutParams(size, size).apply {
            gravity = Gravity.TOP or Gravity.START
            leftMargin = if (sx >= 0) sx else dp(12)
            topMargin = if (sy >= 0) sy else dp(12)
        }
        root.addView(fab, lp)
        // Root has no height until layout, so the default bottom-left spot is set in a post. With
        // a root height of 2000, size 126 and dp(24)=63, topMargin becomes 1811, with a floor of
        // dp(12).
        if (sx < 0) root.post { lp.topMargin = (root.height - size - dp(24)).coerceAtLeast(dp(12)); fab.layoutParams = lp }

        // 드래그(롱프레스로 이동모드 on) + 탭(메뉴 토글). 손을 떼면 위치 저장.
        var drag = false; var dx = 0f; var dy = 0f; var sl = 0; var st = 0
        // DOWN and non-drag MOVE/UP return false, so click and long-click detection still run.
        // Only after a long-press sets drag do MOVE events move the button.
        fab.setOnTouchListener { v, e ->
            val p = v.layoutParams as FrameLayout.LayoutParams
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> { dx = e.rawX; dy = e.rawY; sl = p.leftMargin; st = p.topMargin
                    v.animate().scaleX(0.88f).scaleY(0.88f).setDuration(80).start(); false }
                MotionEvent.ACTION_MOVE -> if (drag) {
                    // Movement is the raw-coordinate delta from the down point, clamped to keep
                    // the button inside root. With a root width of 1080 and a button width of 126,
                    // leftMargin stays within 0..954.
                    p.leftMargin = (sl + (e.rawX - dx)).toInt().coerceIn(0, root.width - v.width)
                    p.topMargin = (st + (e.rawY - dy)).toInt().coerceIn(0, root.height - v.height)
                    v.layoutParams = p; true
                } else false
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    v.animate().scaleX(1f).scaleY(1f).setDuration(120).start()
                    if (drag) { drag = false; v.alpha = 0.85f
                        // Consuming UP at the end of a drag keeps it from also firing a click. The
                        // final margins are saved as the new position.
                        sp.edit().putInt("pb_x", p.leftMargin).putInt("pb_y", p.topMargin).apply(); true
                    } else false
                }
                else -> false
            }
        }
        fab.setOnClickListener {
            if (menu.visibility == View.VISIBLE) closeMenu() else openMenu()
        }
        // Closes any open menu, enters drag mode and gives haptic feedback. Returning true
        // consumes the long-press.
        fab.setOnLongClickListener {               // 길게 눌러 이동모드
            closeMenu(); drag = true; it.alpha = 1f
            it.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS); true
        }
    }

    // FAB 위/아래로 메뉴를 띄우고 밖을 터치하면 닫는다.
    private fun openMenu() {
        (menu.tag as View).visibility = if (onPortalView) View.GONE else View.VISIBLE // 앱 화면에서만 홈
        // Measured unconstrained to get the menu's natural size for placement, since it may not
        // have been laid out while GONE.
        menu.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val fabLp = fab.layoutParams as FrameLayout.LayoutParams
        val mlp = menu.layoutParams as FrameLayout.LayoutParams
        // The menu drops below the FAB when the FAB is in the upper half. With a root height of
        // 2000 and a FAB top of 600, the menu's top is 600 + fab height + dp(4).
        val below = fabLp.topMargin < root.height / 2
        // The left edge is clamped to [dp(8), width - menuWidth - dp(8)]. coerceAtLeast is applied
        // last, so on a too-narrow root the dp(8) floor wins.
        mlp.leftMargin = fabLp.leftMargin.coerceAtMost(root.width - menu.measuredWidth - dp(8)).coerceAtLeast(dp(8))
        mlp.topMargin = if (below) fabLp.topMargin + fab.height + dp(4)
                        else fabLp.topMargin - menu.measuredHeight - dp(4)
        menu.layoutParams = mlp
        scrim.visibility = View.VISIBLE
        menu.visibility = View.VISIBLE
        // 살짝 슬라이드 + 페이드인
        menu.alpha = 0f
        // The menu slides in from the FAB's side.
        menu.translationY = if (below) -dp(8).toFloat() else dp(8).toFloat()
        menu.animate().alpha(1f).translationY(0f).setDuration(120).start()
        // Keeps the FAB above the scrim, so tapping it again reaches its click listener and closes
        // the menu.
        fab.bringToFront()
    }
    /**
     * The isInitialized check lets closeMenu be called before buildFab has created the menu.
     */
    private fun closeMenu() { if (::menu.isInitialized) { menu.visibility = View.GONE; scrim.visibility = View.GONE } }

    override fun onNewIntent(i: Intent) {
        super.onNewIntent(i)
        // Only in-site links are handled. A portal-root link just switches views.
        val d = i.data ?: return
        if (!isOurs(d.host)) return
        if (isPortalRoot(d)) show(true) else openApp(d.toString())
    }

    // back: 메뉴 닫기 → 전체 화면 해제 → 페이지의 __jhpBack → WebView 뒤로 → 포털로 → 앱 종료
    @Deprecated("Activity 기본 back 처리")
    override fun onBackPressed() {
        // Back steps are tried in order, and each one that acts ends the handling.
        if (menu.visibility == View.VISIBLE) { closeMenu(); return }
        if (fullView != null) { chrome.onHideCustomView(); return }
        // The result arrives asynchronously as a JSON-encoded string, so a truthy __jhpBack yields
        // "1" and consumes the back press. The remaining steps run inside the callback.
        getCur().evaluateJavascript("(window.__jhpBack && window.__jhpBack()) ? 1 : 0") { r ->
            if (r == "1") return@evaluateJavascript
            if (getCur().canGoBack()) getCur().goBack()
            else if (!onPortalView) show(true)     // 앱 화면에서 back → 홈(포털)으로
            else finish()
        }
    }

    // <input type=file> 선택 결과를 대기 중인 콜백으로 돌려준다.
    @Deprecated("파일 선택 결과")
    override fun onActivityResult(req: Int, code: Int, data: Intent?) {
        super.onActivityResult(req, code, data)
        // Results for other request codes are ignored.
        if (req != 7) return
        val cb = fileCb ?: return
        cb.onReceiveValue(
            if (code == RESULT_OK && data?.data != null) arrayOf(data.data!!) else null
        )
        fileCb = null
    }

    override fun onSaveInstanceState(out: Bundle) {
        super.onSaveInstanceState(out)
        // Only the app view's history is saved. The portal is reloaded from home on recreation.
        out.putBoolean("app_open", !onPortalView)
        if (!onPortalView) web.saveState(out)
    }
    /**
     * Writes cookies to storage whenever the activity pauses.
     */
    override fun onPause() { super.onPause(); CookieManager.getInstance().flush() }

    /**
     * Converts dp to whole pixels for the current density. For example, at density 2.625, dp(48)
     * is 126.
     */
    private fun dp(v: Int) = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()

    /**
     * "<" is stripped from the error text so it cannot open tags. The retry button navigates to
     * home.
     */
    private fun offline(msg: String) = """<!doctype html><meta name="viewport" content="width=device-width,initial-scale=1">
        <body style="background:#1f2023;color:#e6e7e9;font-family:sans-serif;display:flex;flex-direction:column;align-items:center;justify-content:center;height:90vh;gap:14px">
        <div style="font-size:22px;font-weight:700;color:#f5a524">JH</div><div>서버에 연결하지 못했습니다</div>
        <div style="color:#9a9c9f;font-size:13px">${msg.replace("<", "")}</div>
        <button onclick="location.href='$home'" style="background:#f5a524;color:#1f2023;border:0;border-radius:8px;padding:10px 22px;font-size:16px">다시 시도</button></body>"""

    // JS → 네이티브 파일 저장 브리지. JHApp.saveFile(...) 로 받은 base64 데이터를
    // MediaStore Downloads(Download/JH) 에 바로 쓴다.
    inner class Bridge {
        @JavascriptInterface
        fun saveFile(name: String, mime: String, b64: String): Boolean = runCatching {
            val cv = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                put(MediaStore.MediaColumns.MIME_TYPE, mime)
                put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/JH")
            }
            val uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv)!!
            contentResolver.openOutputStream(uri)!!.use { it.write(Base64.decode(b64, Base64.DEFAULT)) }
            runOnUiThread {
                Toast.makeText(this@MainActivity, "Download/JH/$name 에 저장했습니다", Toast.LENGTH_LONG).show()
            }
            true
        }.onFailure {
            runOnUiThread {
                Toast.makeText(this@MainActivity, "저장 실패: ${it.message}", Toast.LENGTH_LONG).show()
            }
        }.getOrDefault(false)

        // 실행 중인 APK 의 버전 이름 (없으면 빈 문자열).
        @JavascriptInterface
        fun version(): String =
            packageManager.getPackageInfo(packageName, 0).versionName ?: ""
    }
}
