package com.dorbetra.coupon

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.PicassoProvider
import java.net.URI
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.ApiServer

/**
 * Runs the app against the API stand-in the way the system would: started activities are built and
 * brought to the screen, and the main looper runs while the app's background calls come back.
 */
abstract class AppTest {
    val app: Application get() = RuntimeEnvironment.getApplication()
    var server: ApiServer? = null
    private var fixedServer: com.sun.net.httpserver.HttpServer? = null
    open val withServer = true

    @Before
    fun startServer() {
        // The system creates the providers of the manifest before the app runs.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.dorbetra.coupon.com.squareup.picasso")
        if (withServer) server = ApiServer(URI(app.getString(R.string.api_url)).port).start()
    }

    @After
    fun stopServer() {
        server?.stop()
        fixedServer?.stop(0)
    }

    /** Puts a server that answers every call with this status and body in the stand-in's place. */
    fun answerEveryCall(status: Int, body: String) {
        server?.stop()
        server = null
        fixedServer = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress("127.0.0.1", URI(app.getString(R.string.api_url)).port), 0).apply {
            createContext("/") { ex ->
                val bytes = body.toByteArray()
                ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            start()
        }
    }

    fun waitUntil(what: String, seconds: Int = 10, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** The next activity the app asked for, once it has asked. */
    fun nextIntent(): Intent {
        waitUntil("an activity to start") { shadowOf(app).peekNextStartedActivity() != null }
        return shadowOf(app).nextStartedActivity
    }

    fun <T : Activity> launch(type: Class<T>, intent: Intent = Intent(app, type)): T =
        Robolectric.buildActivity(type, intent).setup().get()

    /** Starts the activity the app asked for next, which must be of this type. */
    fun <T : Activity> follow(type: Class<T>): T {
        val intent = nextIntent()
        check(intent.component?.className == type.name) { "started ${intent.component} instead of ${type.name}" }
        return launch(type, intent)
    }

    fun <T : Activity> rows(activity: T, listId: Int): RecyclerView {
        waitUntil("rows in the list") {
            activity.findViewById<RecyclerView>(listId)?.let { (it.adapter?.itemCount ?: 0) > 0 && it.childCount > 0 } == true
        }
        return activity.findViewById(listId)
    }

    /** Taps a row's tap area, scrolling it onto the screen first. */
    fun clickRow(list: RecyclerView, position: Int, tapId: Int) {
        list.scrollToPosition(position)
        waitUntil("row $position") { list.findViewHolderForAdapterPosition(position) != null }
        list.findViewHolderForAdapterPosition(position)!!.itemView.let { it.findViewById<View>(tapId) ?: it }.performClick()
    }

    fun rowTexts(list: RecyclerView): List<String> = (0 until list.adapter!!.itemCount).flatMap { i ->
        list.scrollToPosition(i)
        waitUntil("row $i") { list.findViewHolderForAdapterPosition(i) != null }
        texts(list.findViewHolderForAdapterPosition(i)!!.itemView)
    }

    /** The colour in the middle of a footer slot's icon. */
    fun iconColor(activity: Activity, imageId: Int): Int =
        (activity.findViewById<android.widget.ImageView>(imageId).drawable as android.graphics.drawable.BitmapDrawable).bitmap.getPixel(24, 24)

    /** Calls the stand-in directly, as another device or the shop would. */
    fun call(method: String, path: String, body: String = ""): String {
        val connection = java.net.URL(app.getString(R.string.api_url) + path).openConnection() as java.net.HttpURLConnection
        connection.requestMethod = method
        if (method != "GET") {
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        return (if (connection.responseCode < 400) connection.inputStream else connection.errorStream).readBytes().toString(Charsets.UTF_8)
    }

    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun dialogMessage(): String {
        waitUntil("a dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
    }

    fun pressOk() {
        ShadowDialog.getLatestDialog().findViewById<View>(android.R.id.button1).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A fresh install run from the launcher until the home list shows. */
    fun startApp(): com.dorbetra.coupon.activity.MainActivity {
        launch(com.dorbetra.coupon.activity.SplashActivity::class.java)
        follow(com.dorbetra.coupon.activity.UserInfoRegActivity::class.java)
        val main = follow(com.dorbetra.coupon.activity.MainActivity::class.java)
        assertNotNull(rows(main, R.id.category_recyclerView))
        return main
    }
}
