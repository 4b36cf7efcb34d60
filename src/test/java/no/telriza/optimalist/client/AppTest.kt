package no.telriza.optimalist.client

import android.content.DialogInterface
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.android.internal.view.menu.MenuItemImpl
import no.telriza.optimalist.client.ui.MainActivity
import org.junit.After
import org.junit.Assert.fail
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import java.time.Duration

/**
 * Runs the app as Android does: Robolectric creates AppSpawner from the manifest, and a restart
 * creates the App anew from what the last one stored.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val spawner get() = RuntimeEnvironment.getApplication() as AppSpawner
    val app get() = spawner.app

    /** The app's connection retries at once without end; a finished app must not keep it. */
    fun stopConnection(app: App) =
        (App::class.java.getDeclaredField("connection").apply { isAccessible = true }.get(app) as ConnectionMgr).stop()

    @After
    fun stopApp() = stopConnection(app)

    fun restart(): App {
        stopConnection(app)
        spawner.onCreate()
        return app
    }

    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /** Waits for the app's threads; a condition that reads what they are changing is read again. */
    fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!runCatching(condition).getOrDefault(false)) {
            if (System.currentTimeMillis() > end) fail("Timed out waiting for $what")
            Thread.sleep(20)
            idle()
        }
    }

    /** The texts of the rows that the activity's list shows. */
    fun rows(activity: MainActivity): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 4000)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.listItemText).text.toString() }
    }

    /** Drags a row by its handle to another position, as a finger would. */
    fun drag(activity: MainActivity, from: Int, to: Int) {
        rows(activity)
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        val row = list.getChildAt(from)
        val handle = row.findViewById<View>(R.id.listItemHandle)
        val x = (row.left + handle.left + 5).toFloat()
        val y = (row.top + handle.top + 5).toFloat()
        // A finger goes a little past the row that it lands on
        val distance = (to - from + Math.signum(to - from + 0f) * 0.3f) * row.height
        fun touch(action: Int, step: Int) {
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y + distance * step / 10f, 0))
            rows(activity)
        }
        touch(MotionEvent.ACTION_DOWN, 0)
        (1..10).forEach { touch(MotionEvent.ACTION_MOVE, it) }
        touch(MotionEvent.ACTION_UP, 10)
        idle()
    }

    fun menu(activity: MainActivity): List<String> {
        activity.findViewById<View>(R.id.openMainMenuBtn).performClick()
        idle()
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu
        return (0 until menu.size()).map { menu.getItem(it).title.toString() }
    }

    fun clickMenu(activity: MainActivity, title: String) {
        menu(activity)
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu
        ((0 until menu.size()).map { menu.getItem(it) }.first { it.title == title } as MenuItemImpl).invoke()
        idle()
    }

    /** Types an answer into the prompt last shown and confirms it; returns what the prompt held before. */
    fun answerPrompt(text: String): String {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        fun View.field(): EditText? = this as? EditText
            ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).field() } }
        val field = dialog.window!!.decorView.field()!!
        val before = field.text.toString()
        field.setText(text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        return before
    }

    /** The message of the alert last shown. */
    fun alert() = ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()
}
