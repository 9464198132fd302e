/*
 * The start example (mvn test -Pstart): starts the API stand-in, then runs the app from its
 * launcher activity under Robolectric, its host. It does Android's part and no more: runs the main
 * looper and starts each activity the app asks for, until the home list shows. Each screen's class
 * and visible texts are printed, and a PNG of it is written under target/screens/.
 */
package start

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorbetra.coupon.R
import com.dorbetra.coupon.activity.MainActivity
import com.dorbetra.coupon.activity.SplashActivity
import com.squareup.picasso.PicassoProvider
import java.io.File
import java.net.URI
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.ApiServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val app get() = RuntimeEnvironment.getApplication()
    private var screens = 0

    @Test
    fun start() {
        val server = ApiServer(URI(app.getString(R.string.api_url)).port).start()
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.dorbetra.coupon.com.squareup.picasso")
        var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        show(activity)
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) {
            run(200)
            val next = shadowOf(app).nextStartedActivity
            if (next != null) {
                @Suppress("UNCHECKED_CAST")
                activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
                if (activity !is MainActivity) show(activity)
            }
            val list = activity.findViewById<RecyclerView>(R.id.category_recyclerView)
            if (activity is MainActivity && (list?.adapter?.itemCount ?: 0) > 0) {
                run(1500)
                show(activity)
                break
            }
        }
        server.stop()
    }

    private fun run(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            // The system clock moves on with the time run, so delayed messages (Picasso's batches) go out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun show(activity: Activity) {
        val root = activity.window.decorView
        println("== ${activity.javaClass.simpleName}: ${texts(root).joinToString(" | ")}")
        val bitmap = android.graphics.Bitmap.createBitmap(root.width, root.height, android.graphics.Bitmap.Config.ARGB_8888)
        root.draw(android.graphics.Canvas(bitmap))
        val file = File("target/screens/${++screens}-${activity.javaClass.simpleName}.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
    }
}
