/*
 * Starts MainActivity under Robolectric with either a launcher intent or a VIEW intent for the
 * given link, then prints, for the two WebViews at child positions 0 and 1 of the activity's root
 * frame, whether each is visible and the last URL it loaded.
 */
package stream.jhbae.jh

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// 실행: mvn -q test -Dtest=Launch [-Dlink=URL] — Robolectric 을 호스트로 앱을 띄우고 화면 상태를 출력한다.
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun launch() {
        val link = System.getProperty("link")
        // An unset or empty property gives the launcher intent, so the run looks like a tap on the
        // app icon.
        val i = if (link.isNullOrEmpty()) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                else Intent(Intent.ACTION_VIEW, Uri.parse(link))
        val a = Robolectric.buildActivity(MainActivity::class.java, i).setup().get()
        // The views are found by child index, so this depends on the activity adding portal first
        // and app view second.
        val root = a.findViewById<FrameLayout>(android.R.id.content)!!.getChildAt(0) as FrameLayout
        for ((n, name) in listOf(0 to "portal", 1 to "app view")) {
            val w = root.getChildAt(n) as WebView
            val shown = if (w.visibility == View.VISIBLE) "shown" else "hidden"
            println("$name: $shown, loaded ${shadowOf(w).lastLoadedUrl}")
        }
    }
}
