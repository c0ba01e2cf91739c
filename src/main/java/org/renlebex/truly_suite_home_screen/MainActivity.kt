package org.renlebex.truly_suite_home_screen

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Process
import android.provider.MediaStore
import android.provider.Settings
import android.provider.Telephony
import android.telecom.TelecomManager
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.util.concurrent.Executors

class MainActivity : FlutterActivity() {
    companion object {
        const val SUITE = "org.renlebex.android"
        val WIDGETS: Uri = Uri.parse("content://org.renlebex.android.widgets/widgets")
    }

    private var channel: MethodChannel? = null
    private var torchOn = false
    private var torchWatched = false
    private var torchCallback: CameraManager.TorchCallback? = null
    /**
     * One worker thread, so the apps, widgets and usage queries run one at a time in arrival
     * order.
     */
    private val io = Executors.newSingleThreadExecutor()

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "truly_home")
        channel!!.setMethodCallHandler { call, result ->
            when (call.method) {
                "apps" -> io.execute {
                    // Icon rasterising is slow, so this runs off the UI thread. Any failure yields
                    // an empty list rather than an error. The result is posted back to the UI
                    // thread.
                    val list = try { apps() } catch (e: Exception) { emptyList() }
                    runOnUiThread { result.success(list) }
                }
                "launch" -> result.success(launch(call.argument<String>("package") ?: ""))
                "torch" -> result.success(torch(call.argument<Any>("on") == true))
                "suiteInstalled" -> result.success(installed(SUITE))
                "useWidget" -> result.success(ask("use", call.argument<String>("id") ?: ""))
                "editWidget" -> result.success(ask("edit", call.argument<String>("id") ?: ""))
                "createWidget" -> result.success(ask("create", null))
                "widgets" -> io.execute {
                    // First row of the suite's widget provider: the widget JSON and the active id.
                    val w = try {
                        // Column 0 holds the JSON and column 1 the active id. An empty cursor, a
                        // null cursor or a failing query all give null.
                        contentResolver.query(WIDGETS, null, null, null, null)?.use { c ->
                            if (c.moveToFirst()) mapOf("json" to c.getString(0), "active" to c.getString(1)) else null
                        }
                    } catch (e: Exception) { null }
                    runOnUiThread { result.success(w) }
                }
                "appInfo" -> {
                    try {
                        startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${call.argument<Any>("package")}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    } catch (e: Exception) {}
                    result.success(null)
                }
                "usageAllowed" -> result.success(usageAllowed())
                "askUsage" -> {
                    try { startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (e: Exception) {}
                    result.success(null)
                }
                "usage" -> io.execute {
                    val u = try { usage() } catch (e: Exception) { null }
                    runOnUiThread { result.success(u) }
                }
                "homeSettings" -> {
                    // Launcher settings page, falling back to full Settings.
                    try {
                        startActivity(Intent(Settings.ACTION_HOME_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    } catch (e: Exception) {
                        startActivity(Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                    result.success(null)
                }
                "openSettings" -> {
                    // Deep link into a settings panel; anything unknown opens
                    // full Settings, as does a panel that cannot be started.
                    val act = when (call.argument<String>("which")) {
                        "wifi" -> Settings.ACTION_WIFI_SETTINGS
                        "bluetooth" -> Settings.ACTION_BLUETOOTH_SETTINGS
                        "airplane" -> Settings.ACTION_AIRPLANE_MODE_SETTINGS
                        else -> Settings.ACTION_SETTINGS
                    }
                    open(act)
                    result.success(null)
                }
                "states" -> result.success(states())
                "defaultApps" -> result.success(defaultApps())
                else -> result.notImplemented()
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The Home key fires this while we are the Home app.
        if (intent.hasCategory(Intent.CATEGORY_HOME)) {
            // Before the engine is configured the channel is null and the event is dropped.
            channel?.invokeMethod("home", null)
        }
    }

    override fun onDestroy() {
        // The torch callback and the worker thread would otherwise keep this activity alive.
        torchCallback?.let { (getSystemService(Context.CAMERA_SERVICE) as CameraManager).unregisterTorchCallback(it) }
        io.shutdown()
        super.onDestroy()
    }

    private fun open(action: String) {
        try {
            startActivity(Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            startActivity(Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    // The first camera that reports a flash unit, or null if none does.
    private fun cameraWithFlash(cm: CameraManager): String? =
        cm.cameraIdList.firstOrNull {
            // A null characteristic counts as no flash.
            cm.getCameraCharacteristics(it).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
        }

    // Live on/off state for the quick-setting chips. Torch state is tracked
    // through a torch callback registered on the first call; Wi-Fi, Bluetooth
    // and airplane mode are read from the system each time.
    private fun states(): Map<String, Boolean> {
        val cm = getSystemService(Context.CAMERA_SERVICE) as CameraManager
        if (!torchWatched) {
            torchWatched = true
            // Registered once, so repeated state polls do not stack callbacks. The callback also
            // sees torch changes made by other apps. A null handler delivers callbacks on this
            // thread's looper.
            cm.registerTorchCallback(object : CameraManager.TorchCallback() {
                override fun onTorchModeChanged(cameraId: String, enabled: Boolean) {
                    torchOn = enabled
                }
            }.also { torchCallback = it }, null)
        }
        // Wi-Fi manager is taken from the application context so it does not hold on to the
        // activity.
        val wifi = (applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager).isWifiEnabled
        val m = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        // A device without Bluetooth has no adapter and reports false.
        val bt = m.adapter?.isEnabled ?: false
        // A missing setting reads as 0, meaning off.
        val air = Settings.Global.getInt(contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) != 0
        return mapOf("torch" to torchOn, "wifi" to wifi, "bluetooth" to bt, "airplane" to air)
    }

    private fun torch(on: Boolean): Boolean {
        return try {
            val cm = getSystemService(Context.CAMERA_SERVICE) as CameraManager
            val id = cameraWithFlash(cm) ?: return false
            cm.setTorchMode(id, on)
            // Set right away so a states() call that runs before the callback reports already
            // shows the new value.
            torchOn = on
            true
        } catch (e: Exception) { false }
    }

    // The app that opens the given intent by default, or null if the system
    // would ask (resolves to the OS resolver, meaning nothing is set).
    private fun defaultFor(intent: Intent): String? {
        val info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
        val pkg = info?.activityInfo?.packageName ?: return null
        // A match in the "android" package is the system chooser, which means no default is set,
        // so it counts as none.
        return if (pkg == "android") null else pkg
    }

    // The default app for each role, falling back to intent resolution where
    // the dedicated API gives nothing.
    private fun defaultApps(): Map<String, String?> {
        val telecom = getSystemService(Context.TELECOM_SERVICE) as TelecomManager
        // The elvis covers the whole try expression, so intent resolution also runs when no dialer
        // is set, not only when the call throws.
        val phone = try { telecom.defaultDialerPackage }
            catch (e: Exception) { null } ?: defaultFor(Intent(Intent.ACTION_DIAL))

        val sms = try { Telephony.Sms.getDefaultSmsPackage(this) }
            catch (e: Exception) { null } ?: defaultFor(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")))

        // A still-image camera app is preferred, with an image-capture handler as the fallback.
        val camera = defaultFor(Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA))
            ?: defaultFor(Intent(MediaStore.ACTION_IMAGE_CAPTURE))

        // Chrome is reported whenever it is installed; otherwise whatever
        // opens a web link by default.
        val browser = if (installed("com.android.chrome")) "com.android.chrome"
            else defaultFor(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com")))

        return mapOf("phone" to phone, "sms" to sms, "camera" to camera, "browser" to browser)
    }

    private fun usageAllowed(): Boolean {
        val ops = getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // checkOpNoThrow is deprecated but still answers this query.
        @Suppress("DEPRECATION")
        val mode = ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), packageName)
        return mode == AppOpsManager.MODE_ALLOWED
    }

    // Per-package latest launch time and launch count over the last week,
    // or null without usage access.
    private fun usage(): Map<String, List<Long>>? {
        // Returning null lets the caller tell "no access" apart from "no launches in the window".
        if (!usageAllowed()) return null
        val usm = getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val now = System.currentTimeMillis()
        // 7 * 86,400,000 = 604,800,000 ms.
        val week = 7L * 24 * 60 * 60 * 1000
        // [0] = timestamp of the latest launch (ms), [1] = count
        val stats = HashMap<String, LongArray>()
        val events = usm.queryEvents(now - week, now)
        val e = UsageEvents.Event()
        while (events.hasNextEvent()) {
            events.getNextEvent(e)
            if (e.eventType == UsageEvents.Event.ACTIVITY_RESUMED) {
                // Every resume counts as a launch, and the newest timestamp wins whatever order
                // events arrive in. Three resumes at t1 < t2 < t3 give [t3, 3].
                val s = stats.getOrPut(e.packageName) { LongArray(2) }
                s[1]++
                if (e.timeStamp > s[0]) s[0] = e.timeStamp
            }
        }
        return stats.mapValues { listOf(it.value[0], it.value[1]) }
    }

    private fun installed(pkg: String): Boolean = try {
        packageManager.getPackageInfo(pkg, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    // Ask the suite for a widget, then bring it up. Returns false if the
    // suite did not answer or could not be launched.
    private fun ask(method: String, arg: String?): Boolean = try {
        // The provider's reply is ignored. A missing provider throws, which yields false without
        // launching.
        contentResolver.call(WIDGETS, method, arg, null)
        launch(SUITE)
    } catch (e: Exception) {
        false
    }

    private fun launch(pkg: String): Boolean {
        // An empty or unknown package, or one with no launcher activity, gives false.
        val intent = packageManager.getLaunchIntentForPackage(pkg) ?: return false
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        return true
    }

    private fun apps(): List<Map<String, Any>> {
        val probe = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val seen = LinkedHashSet<String>()
        val out = ArrayList<Map<String, Any>>()
        for (r in packageManager.queryIntentActivities(probe, 0)) {
            val pkg = r.activityInfo.packageName
            // An app with several launcher activities appears once, under its first-listed
            // activity's label and icon, and this launcher leaves itself out.
            if (pkg == packageName || !seen.add(pkg)) continue
            out.add(mapOf(
                "label" to r.loadLabel(packageManager).toString(),
                "package" to pkg,
                "icon" to r.loadIcon(packageManager).png()
            ))
        }
        return out
    }

    // Rasterise an icon to 144x144 PNG bytes so it can cross the channel.
    private fun Drawable.png(): ByteArray {
        val bmp = Bitmap.createBitmap(144, 144, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        // A drawable with empty bounds draws nothing, so bounds must match the bitmap before draw.
        setBounds(0, 0, 144, 144)
        draw(canvas)
        val out = ByteArrayOutputStream()
        // PNG is lossless, so the quality value of 100 has no effect.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
        return out.toByteArray()
    }
}
