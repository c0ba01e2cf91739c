package org.renlebex.truly_suite_home_screen

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Plays the Flutter side of `truly_home` against MainActivity, started as the launcher starts it. */
class Channel {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    private val dart = activity.flutterEngine!!.dartExecutor
    /** The methods MainActivity sent to the Flutter side. */
    val received = ArrayList<String>()

    init {
        dart.flutterSide["truly_home"] = { received.add(it.method) }
    }

    /** Sends a call and waits until its reply is posted back; NOT_IMPLEMENTED for an unknown method. */
    fun send(method: String, vararg args: Pair<String, Any?>): Any? {
        var reply: Any? = WAITING
        dart.sendFromFlutter("truly_home", MethodCall(method, mapOf(*args)), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun notImplemented() { reply = NOT_IMPLEMENTED }
        })
        for (i in 0 until 5000) {
            if (reply !== WAITING) break
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(2)
        }
        return reply
    }

    /** The package of the activity MainActivity started last, or null. */
    fun started(): String? = shadowOf(activity).nextStartedActivity?.let { it.`package` ?: it.component?.packageName }

    /** Puts an app with a launcher activity on the device. */
    fun install(pkg: String, label: String, name: String = "$pkg.Main") {
        val pm = shadowOf(activity.packageManager)
        val app = ApplicationInfo().apply { packageName = pkg }
        pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = app })
        pm.addOrUpdateActivity(ActivityInfo().apply { this.name = name; packageName = pkg; applicationInfo = app; nonLocalizedLabel = label })
        pm.addIntentFilterForActivity(ComponentName(pkg, name), IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    companion object {
        val NOT_IMPLEMENTED = Any()
        private val WAITING = Any()
    }
}
