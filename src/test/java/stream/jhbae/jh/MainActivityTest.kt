/*
 * Robolectric tests that drive MainActivity through its controller and check link routing between
 * the portal and app-view WebViews, the offline page, the floating button's menu and drag, deep
 * links, back handling, the file chooser, full-screen custom views, state restore and the
 * JavaScript bridge. Every test calls start() first, which sets the activity up and caches its
 * views by child index of the root frame. All later helpers read those cached fields, so start()
 * must run again after any re-creation. WebView clients are called directly through their shadows
 * instead of through real page loads.
 */
package stream.jhbae.jh

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The portal's home URL that the activity is expected to load at start; the routing tests use
     * its host as the portal host.
     */
    private val home = "https://portal.example/"
    private lateinit var c: ActivityController<MainActivity>
    private lateinit var root: FrameLayout
    private lateinit var portal: WebView
    private lateinit var app: WebView
    private lateinit var scrim: View
    private lateinit var menu: LinearLayout
    private lateinit var fab: View
    /**
     * Reads the controller each time, so after a second start() it returns the new activity, not
     * the old one.
     */
    private val a get() = c.get()

    /**
     * Idling the main looper runs work the activity posted during setup. The fixed child order (0
     * portal, 1 app view, 2 scrim, 3 menu, 4 floating button) is what every test relies on.
     */
    private fun start(i: Intent = Intent(Intent.ACTION_MAIN), saved: Bundle? = null) {
        c = Robolectric.buildActivity(MainActivity::class.java, i).run { if (saved == null) setup() else setup(saved) }
        ShadowLooper.idleMainLooper()
        root = a.findViewById<FrameLayout>(android.R.id.content)!!.getChildAt(0) as FrameLayout
        portal = root.getChildAt(0) as WebView; app = root.getChildAt(1) as WebView
        scrim = root.getChildAt(2); menu = root.getChildAt(3) as LinearLayout; fab = root.getChildAt(4)
    }
    private fun view(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    /**
     * A minimal request. The main flag separates main-frame loads from subresource loads, which
     * the error test needs.
     */
    private fun req(url: String, main: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = main
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = mapOf<String, String>()
    }
    /**
     * Calls the WebView's own client. Per WebView rules, false means the WebView keeps loading the
     * URL itself and true means the activity took it elsewhere.
     */
    private fun link(w: WebView, url: String) = shadowOf(w).webViewClient.shouldOverrideUrlLoading(w, req(url))
    /**
     * Consumes the next started activity from the shadow queue and gives its URL only if it was a
     * VIEW intent, otherwise null.
     */
    private fun browsed() = shadowOf(a).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString
    /**
     * Counts as shown only when the other WebView is GONE, not merely invisible.
     */
    private fun shown(w: WebView) = w.visibility == View.VISIBLE && (if (w === portal) app else portal).visibility == View.GONE
    /**
     * Presses back, then answers the script the activity evaluated on whichever WebView is
     * visible, standing in for the page's reply.
     */
    private fun back(answer: String) {
        @Suppress("DEPRECATION") a.onBackPressed()
        shadowOf(if (portal.visibility == View.VISIBLE) portal else app).lastEvaluatedJavascriptCallback.onReceiveValue(answer)
    }
    /**
     * Sends the event straight to the button with down time 0 and no meta state.
     */
    private fun touch(action: Int, x: Float, y: Float) =
        fab.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0))
    /**
     * The bridge object registered under the name JHApp on the portal, cast so its methods can be
     * called directly.
     */
    private fun bridge() = shadowOf(portal).getJavascriptInterface("JHApp") as MainActivity.Bridge

    @Test fun startLoadsPortalWithConfiguredWebViews() {
        start()
        assertEquals(home, shadowOf(portal).lastLoadedUrl)
        assertTrue(shown(portal))
        for (w in listOf(portal, app)) {
            assertTrue(w.settings.javaScriptEnabled && w.settings.domStorageEnabled)
            assertTrue(w.settings.userAgentString.endsWith(" JHApp/1"))
            assertNotNull(shadowOf(w).getJavascriptInterface("JHApp"))
        }
        // Reads the theme's window background to check the colour the app paints before any page
        // draws.
        val bg = a.theme.obtainStyledAttributes(intArrayOf(android.R.attr.windowBackground))
        assertEquals(0xff1f2023.toInt(), bg.getColor(0, 0))
        assertEquals("JH", a.applicationInfo.loadLabel(a.packageManager).toString())
        assertNotEquals(0, a.applicationInfo.icon)
        assertEquals(a.resources.getIdentifier("Theme.JH", "style", a.packageName), a.applicationInfo.theme)
    }

    /**
     * Both the home URL with and without its trailing slash stay in the portal. A host that only
     * ends in the same letters, evilportal.example, goes to the browser like any other host. A
     * real subdomain (docs.) opens in the app view.
     */
    @Test fun portalRoutesLinks() {
        start()
        assertFalse(link(portal, home)); assertFalse(link(portal, "https://portal.example"))
        assertTrue(shown(portal)); assertNull(shadowOf(app).lastLoadedUrl)
        for (out in listOf("https://other.example/a", "https://evilportal.example/")) {
            assertTrue(link(portal, out)); assertEquals(out, browsed())
        }
        assertTrue(link(portal, "https://docs.portal.example/a?q=1"))
        assertEquals("https://docs.portal.example/a?q=1", shadowOf(app).lastLoadedUrl)
        assertTrue(shown(app))
    }

    /**
     * From the app view, portal-host pages stay put, foreign hosts go to the browser, and the home
     * URL switches back to the portal and runs its load() hook if the page defines one.
     */
    @Test fun appViewRoutesLinks() {
        start(view("https://portal.example/notes/1"))
        assertFalse(link(app, "https://portal.example/notes/2"))
        assertTrue(shown(app))
        assertTrue(link(app, "https://other.example/")); assertEquals("https://other.example/", browsed())
        assertTrue(link(app, home))
        assertTrue(shown(portal))
        assertEquals("window.load && load()", shadowOf(portal).lastEvaluatedJavascript)
    }

    /**
     * Subresource failures (main = false) must not replace the page on either WebView. Only the
     * main-frame failure loads the offline page. The expected text shows that the description's
     * '<' is dropped, and the page offers a retry back to home.
     */
    @Test fun mainFrameErrorShowsOfflinePage() {
        start()
        val err = object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "net::ERR_<b>NAME"
        }
        for (w in listOf(portal, app)) {
            shadowOf(w).webViewClient.onReceivedError(w, req("https://portal.example/x.js", false), err)
            assertNull(shadowOf(w).lastLoadDataWithBaseURL)
        }
        shadowOf(portal).webViewClient.onReceivedError(portal, req(home), err)
        val page = shadowOf(portal).lastLoadDataWithBaseURL
        assertEquals(home, page.baseUrl)
        assertTrue(page.data.contains("net::ERR_b>NAME"))
        assertTrue(page.data.contains("location.href='$home'"))
    }

    /**
     * The first menu entry is hidden while the portal is shown. The menu sits above the button
     * (smaller top margin). The button and the scrim both close it. Once the portal has followed a
     * non-home path, reload targets the app view only, and the first entry appears and returns to
     * the portal.
     */
    @Test fun menuOpensBesideFabAndActs() {
        start()
        fab.performClick(); ShadowLooper.idleMainLooper()
        assertEquals(View.VISIBLE, menu.visibility)
        assertEquals(View.GONE, menu.getChildAt(0).visibility)
        assertTrue((menu.layoutParams as FrameLayout.LayoutParams).topMargin < (fab.layoutParams as FrameLayout.LayoutParams).topMargin)
        fab.performClick()
        assertEquals(View.GONE, menu.visibility)
        fab.performClick(); scrim.performClick()
        assertEquals(View.GONE, menu.visibility)
        link(portal, "https://portal.example/notes/1")
        fab.performClick()
        menu.getChildAt(1).performClick()
        assertEquals(1, shadowOf(app).reloadInvocations)
        assertEquals(0, shadowOf(portal).reloadInvocations)
        fab.performClick()
        assertEquals(View.VISIBLE, menu.getChildAt(0).visibility)
        menu.getChildAt(0).performClick()
        assertTrue(shown(portal))
        assertEquals(View.GONE, menu.visibility)
    }

    /**
     * The button starts 12dp from the left and 72dp above the bottom. A move before a long press
     * does not drag. After the long press, an overshoot clamps to the right and top edges. The
     * final offset is measured from the down point: (40 − 10, −20 − 10) gives (+30, −30) from the
     * start. That is saved on release and restored by a fresh start().
     */
    @Test fun fabDragsWithinScreenAndKeepsPlace() {
        start()
        val lp = fab.layoutParams as FrameLayout.LayoutParams
        val dp = a.resources.displayMetrics.density
        val (sl, st) = lp.leftMargin to lp.topMargin
        assertEquals((12 * dp).toInt(), sl)
        assertEquals(root.height - (72 * dp).toInt(), st)
        touch(MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(MotionEvent.ACTION_MOVE, 5000f, -5000f)
        assertEquals(sl, lp.leftMargin)
        fab.performLongClick()
        touch(MotionEvent.ACTION_MOVE, 5000f, -5000f)
        assertEquals(root.width - fab.width, lp.leftMargin); assertEquals(0, lp.topMargin)
        touch(MotionEvent.ACTION_MOVE, 40f, -20f)
        touch(MotionEvent.ACTION_UP, 40f, -20f)
        val sp = a.getSharedPreferences("jhapp", Activity.MODE_PRIVATE)
        val x = sl + 30; val y = st - 30
        assertEquals(x, sp.getInt("pb_x", -1)); assertEquals(y, sp.getInt("pb_y", -1))
        start()
        val again = fab.layoutParams as FrameLayout.LayoutParams
        assertEquals(x, again.leftMargin); assertEquals(y, again.topMargin)
    }

    /**
     * The first VIEW intent loads the portal home and the deep link together. Later intents ignore
     * foreign hosts, show the portal for home and load subdomains in the app view. The manifest
     * filters resolve portal-host and subdomain links only to MainActivity and match no other
     * host.
     */
    @Test fun deepLinksOpenAppViewAndAreRegistered() {
        start(view("https://portal.example/notes/1"))
        assertEquals(home, shadowOf(portal).lastLoadedUrl)
        assertEquals("https://portal.example/notes/1", shadowOf(app).lastLoadedUrl)
        assertTrue(shown(app))
        c.newIntent(view("https://other.example/z"))
        assertEquals("https://portal.example/notes/1", shadowOf(app).lastLoadedUrl)
        c.newIntent(view(home))
        assertTrue(shown(portal))
        c.newIntent(view("https://docs.portal.example/y"))
        assertEquals("https://docs.portal.example/y", shadowOf(app).lastLoadedUrl)
        assertTrue(shown(app))
        for (u in listOf("https://portal.example/x", "https://docs.portal.example/y")) {
            val found = a.packageManager.queryIntentActivities(view(u).addCategory(Intent.CATEGORY_BROWSABLE), 0)
            assertEquals(MainActivity::class.java.name, found.single().activityInfo.name)
        }
        assertTrue(a.packageManager.queryIntentActivities(view("https://other.example/"), 0).isEmpty())
    }

    /**
     * Order checked: open menu first, then a full-screen view, whose callback fires once. Then,
     * with history, the page is asked through a __jhpBack script: "1" means the page handled it,
     * "0" means go back. Without history the app view falls back to the portal, and only on the
     * portal does "0" finish the activity.
     */
    @Test fun backFollowsItsOrder() {
        start(view("https://portal.example/notes/1"))
        fab.performClick()
        @Suppress("DEPRECATION") a.onBackPressed()
        assertEquals(View.GONE, menu.visibility)
        var told = 0
        shadowOf(portal).webChromeClient.onShowCustomView(View(a)) { told++ }
        @Suppress("DEPRECATION") a.onBackPressed()
        assertEquals(View.VISIBLE, fab.visibility); assertEquals(1, told)
        assertNull(shadowOf(app).lastEvaluatedJavascript)
        shadowOf(app).setCanGoBack(true)
        back("1")
        assertTrue(shadowOf(app).lastEvaluatedJavascript.contains("__jhpBack"))
        assertEquals(0, shadowOf(app).goBackInvocations)
        back("0")
        assertEquals(1, shadowOf(app).goBackInvocations)
        shadowOf(app).setCanGoBack(false)
        back("0")
        assertTrue(shown(portal)); assertFalse(a.isFinishing)
        back("0")
        assertTrue(a.isFinishing)
    }

    /**
     * The chooser is started for result with request code 7, and the wrapped GET_CONTENT intent
     * accepts any openable type. A second open while one is pending answers the pending callback
     * with null. A cancelled result also yields null, which is why the list grows to 3.
     */
    @Test fun fileChooserReturnsPickOrNull() {
        start()
        val got = mutableListOf<List<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf<String>()
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        val chrome = shadowOf(portal).webChromeClient
        val cb = ValueCallback<Array<Uri>> { got.add(it?.toList()) }
        assertTrue(chrome.onShowFileChooser(portal, cb, params))
        val req = shadowOf(a).nextStartedActivityForResult
        assertEquals(7, req.requestCode)
        val pick = req.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        assertTrue(pick.hasCategory(Intent.CATEGORY_OPENABLE)); assertEquals("*/*", pick.type)
        val file = Uri.parse("content://docs/1")
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(file))
        assertEquals(listOf(file), got.last())
        chrome.onShowFileChooser(portal, cb, params)
        chrome.onShowFileChooser(portal, cb, params)
        assertNull(got.last()); assertEquals(2, got.size)
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(got.last()); assertEquals(3, got.size)
    }

    /**
     * The custom view is added to the root and hides the portal and the button; hiding it detaches
     * the view and restores both.
     */
    @Test fun customViewCoversAndRestores() {
        start()
        val video = View(a)
        val chrome = shadowOf(portal).webChromeClient
        chrome.onShowCustomView(video) {}
        assertSame(root, video.parent)
        assertEquals(View.GONE, portal.visibility); assertEquals(View.GONE, fab.visibility)
        chrome.onHideCustomView()
        assertNull(video.parent)
        assertEquals(View.VISIBLE, portal.visibility); assertEquals(View.VISIBLE, fab.visibility)
    }

    /**
     * Pausing before saving state follows the normal lifecycle order. Two history entries with the
     * second current must come back in the re-created app view, and the app view must still be the
     * one shown.
     */
    @Test fun recreateKeepsAppViewWithHistory() {
        start(view("https://portal.example/notes/1"))
        for (n in 1..2) shadowOf(app).pushEntryToHistory("https://portal.example/notes/$n")
        c.pause()
        val out = Bundle().also { c.saveInstanceState(it) }
        start(saved = out)
        assertTrue(shown(app))
        val h = app.copyBackForwardList()
        assertEquals(listOf("https://portal.example/notes/1", "https://portal.example/notes/2"),
            (0 until h.size).map { h.getItemAtIndex(it).url })
        assertEquals(1, h.currentIndex)
    }

    /**
     * Registering a stream for the downloads URI lets the written bytes be read back. The insert
     * must carry name, type and the Download/JH folder. The toast is posted, so the looper is
     * idled before reading it. A payload that cannot be decoded returns false and shows the
     * failure prefix.
     */
    @Test fun saveFileWritesDownloadOrReportsFailure() {
        start()
        val bytes = ByteArrayOutputStream()
        shadowOf(a.contentResolver).registerOutputStream(Uri.parse("content://media/external/downloads/1"), bytes)
        assertTrue(bridge().saveFile("a.txt", "text/plain", "aGk="))
        assertEquals("hi", bytes.toString())
        val cv = shadowOf(a.contentResolver).insertStatements.single().contentValues
        assertEquals("a.txt", cv.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals("text/plain", cv.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        assertEquals("Download/JH", cv.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        ShadowLooper.idleMainLooper()
        assertEquals("Download/JH/a.txt 에 저장했습니다", ShadowToast.getTextOfLatestToast())
        assertFalse(bridge().saveFile("b.txt", "text/plain", "!!"))
        ShadowLooper.idleMainLooper()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("저장 실패: "))
    }

    /**
     * The bridge reports the manifest's version name, "1.0".
     */
    @Test fun versionIsManifestVersionName() {
        start()
        assertEquals("1.0", bridge().version())
    }
}
