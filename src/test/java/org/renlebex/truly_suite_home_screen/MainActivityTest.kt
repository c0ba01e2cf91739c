/*
 * Checks MainActivity's answers on the truly_home channel by driving it through Channel under
 * Robolectric, with the shadowed device as the only state. Each test first shapes that device by
 * installing apps, adding cameras, usage events, default-app resolutions or a widgets provider
 * under WIDGETS' authority. It then sends calls as the Flutter side would and checks both the
 * replies and the activities MainActivity started. Order inside a test matters: several calls are
 * expected to answer differently before and after the suite is installed.
 */
package org.renlebex.truly_suite_home_screen

import android.app.AppOpsManager
import android.app.usage.UsageEvents.Event
import android.app.usage.UsageStatsManager
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.BitmapFactory
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Process
import android.provider.MediaStore
import android.provider.Settings
import android.telecom.TelecomManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.renlebex.android.widgets.WidgetsProvider
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowTelephony

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own freshly set-up
     * MainActivity and an empty received list.
     */
    private val ch = Channel()
    private val app = ch.activity.application
    private val widgets = MainActivity.WIDGETS.authority

    @Test
    fun opensWithLaunchThemeAndIconAndAnswersOnTrulyHome() {
        val info = app.packageManager.getActivityInfo(ch.activity.componentName, 0)
        assertEquals(R.style.LaunchTheme, info.theme)
        assertEquals(R.mipmap.ic_launcher, info.applicationInfo.icon)
        // An empty package name is expected to be refused with false. An unknown method such as
        // fly reaches notImplemented, which Channel turns into its NOT_IMPLEMENTED marker.
        assertEquals(false, ch.send("launch", "package" to ""))
        assertEquals(Channel.NOT_IMPLEMENTED, ch.send("fly"))
    }

    @Test
    fun appsListsEachLaunchableAppOnceWithoutTheLauncher() {
        // Notes gets two launcher activities, yet one entry per package is expected and none for
        // the launcher itself, so the reply holds exactly two entries. The sort is there because
        // their order is not part of the contract.
        ch.install("com.example.mail", "Mail")
        ch.install("com.example.notes", "Notes")
        ch.install("com.example.notes", "Notes 2", "com.example.notes.Second")
        val apps = (ch.send("apps") as List<*>).map { it as Map<*, *> }
        assertEquals(listOf("com.example.mail", "com.example.notes"), apps.map { it["package"] as String }.sorted())
        assertEquals("Mail", apps.first { it["package"] == "com.example.mail" }["label"])
        val icon = apps[0]["icon"] as ByteArray
        val bmp = BitmapFactory.decodeByteArray(icon, 0, icon.size)
        assertEquals(listOf(144, 144), listOf(bmp.width, bmp.height))
    }

    @Test
    fun launchOpensAKnownPackageInANewTask() {
        ch.install("com.example.mail", "Mail")
        // An unknown package answers false and starts nothing. started() pops the next started
        // activity, so the check below uses peek to leave it in place for the last assertion.
        assertEquals(false, ch.send("launch", "package" to "com.example.none"))
        assertNull(ch.started())
        assertEquals(true, ch.send("launch", "package" to "com.example.mail"))
        val started = shadowOf(ch.activity).peekNextStartedActivity()
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        assertEquals("com.example.mail", ch.started())
    }

    @Test
    fun homeKeySendsHomeToFlutter() {
        // A plain ACTION_MAIN intent must not reach Flutter; only one carrying CATEGORY_HOME is
        // expected to send "home".
        ch.controller.newIntent(Intent(Intent.ACTION_MAIN))
        assertEquals(emptyList<String>(), ch.received)
        ch.controller.newIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
        assertEquals(listOf("home"), ch.received)
    }

    /**
     * A null flash leaves FLASH_INFO_AVAILABLE unset, so the cameras can cover a missing key,
     * false and true.
     */
    private fun camera(id: String, flash: Boolean?) {
        val c = ShadowCameraCharacteristics.newCameraCharacteristics()
        if (flash != null) shadowOf(c).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash)
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera(id, c)
    }

    @Test
    fun torchUsesTheFirstCameraWithAFlash() {
        // Camera 0 lacks the key and camera 1 reports false, so the torch cannot turn on until
        // camera 2 arrives, and then it is camera 2 that lights.
        camera("0", null)
        camera("1", false)
        assertEquals(false, ch.send("torch", "on" to true))
        camera("2", true)
        assertEquals(true, ch.send("torch", "on" to true))
        assertEquals(true, shadowOf(app.getSystemService(CameraManager::class.java)).getTorchMode("2"))
        assertEquals(true, (ch.send("states") as Map<*, *>)["torch"])
        assertEquals(true, ch.send("torch", "on" to false))
        assertEquals(false, (ch.send("states") as Map<*, *>)["torch"])
        // After the first activity is destroyed, a second MainActivity turns the torch on, yet the
        // first one's states are still expected to report false.
        ch.controller.destroy()
        assertEquals(true, Channel().send("torch", "on" to true))
        assertEquals(false, (ch.send("states") as Map<*, *>)["torch"])
    }

    @Test
    fun statesFollowTheDevice() {
        // Wi-Fi is set opposite to Bluetooth and airplane mode, so a reply that swaps any two of
        // the keys fails on one of the two passes.
        for (on in listOf(true, false)) {
            @Suppress("DEPRECATION") app.getSystemService(WifiManager::class.java)!!.setWifiEnabled(!on)
            shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(on)
            Settings.Global.putInt(app.contentResolver, Settings.Global.AIRPLANE_MODE_ON, if (on) 1 else 0)
            assertEquals(mapOf("torch" to false, "wifi" to !on, "bluetooth" to on, "airplane" to on), ch.send("states"))
        }
    }

    @Test
    fun settingsPagesOpenAndReplyNull() {
        for ((method, arg, action) in listOf(Triple("openSettings", "wifi", Settings.ACTION_WIFI_SETTINGS),
                Triple("openSettings", "bluetooth", Settings.ACTION_BLUETOOTH_SETTINGS),
                Triple("openSettings", "airplane", Settings.ACTION_AIRPLANE_MODE_SETTINGS),
                Triple("openSettings", "sound", Settings.ACTION_SETTINGS), Triple("homeSettings", null, Settings.ACTION_HOME_SETTINGS),
                Triple("askUsage", null, Settings.ACTION_USAGE_ACCESS_SETTINGS),
                Triple("appInfo", "a.b", Settings.ACTION_APPLICATION_DETAILS_SETTINGS))) {
            // The argument goes under both "which" and "package" so one loop serves openSettings
            // and appInfo alike. "sound" is expected to fall back to the general settings page.
            assertNull(ch.send(method, "which" to arg, "package" to arg))
            val opened = shadowOf(ch.activity).nextStartedActivity
            assertEquals(action, opened.action)
            if (method == "appInfo") assertEquals(Uri.parse("package:a.b"), opened.data)
        }
    }

    @Test
    fun usageCountsResumesOfTheLastWeekWithAccess() {
        val usm = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        val now = System.currentTimeMillis()
        // The events are resumes 3000, 1000 and 2000 ms ago, a pause 500 ms ago, and a resume
        // eight days ago. The expected result is three resumes with the latest at now - 1000: the
        // pause is not counted, the eight-day one falls outside the week, and the last resume
        // added, at 2000 ms ago, is not the newest.
        for ((ago, type) in listOf(3000L to Event.ACTIVITY_RESUMED, 1000L to Event.ACTIVITY_RESUMED, 2000L to Event.ACTIVITY_RESUMED,
                500L to Event.ACTIVITY_PAUSED, 8L * 24 * 3600 * 1000 to Event.ACTIVITY_RESUMED)) {
            usm.addEvent("com.example.mail", now - ago, type)
        }
        val ops = shadowOf(app.getSystemService(AppOpsManager::class.java))
        // With the app op ignored, usageAllowed is false and usage gives null rather than an empty
        // map.
        ops.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        assertEquals(false, ch.send("usageAllowed"))
        assertNull(ch.send("usage"))
        ops.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        assertEquals(true, ch.send("usageAllowed"))
        assertEquals(mapOf("com.example.mail" to listOf(now - 1000, 3L)), ch.send("usage"))
    }

    @Test
    fun defaultAppsFromServicesThenResolution() {
        shadowOf(app.getSystemService(TelecomManager::class.java)).setDefaultDialerPackage("com.example.dialer")
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms")
        // The still-image camera intent resolves to "android", and the expected camera is the one
        // resolved for ACTION_IMAGE_CAPTURE instead.
        for ((intent, pkg) in listOf(Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA) to "android",
                Intent(MediaStore.ACTION_IMAGE_CAPTURE) to "com.example.camera",
                Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com")) to "com.example.browser")) {
            shadowOf(app.packageManager).addResolveInfoForIntent(intent, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg; name = "A" } })
        }
        assertEquals(mapOf("phone" to "com.example.dialer", "sms" to "com.example.sms", "camera" to "com.example.camera",
            "browser" to "com.example.browser"), ch.send("defaultApps"))
        // Once com.android.chrome is installed, it is expected as the browser over the resolved
        // com.example.browser.
        ch.install("com.android.chrome", "Chrome")
        assertEquals("com.android.chrome", (ch.send("defaultApps") as Map<*, *>)["browser"])
    }

    /** Notes the thread that the query runs on. */
    class Watched : WidgetsProvider() {
        /**
         * Holds the thread the last query ran on, so a test can wait on it.
         */
        var thread: Thread? = null
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            super.query(uri, projection, selection, args, sort).also { thread = Thread.currentThread() }
    }

    @Test
    fun widgetsReadsTheSuitesFirstRowOrNull() {
        // Before the suite is installed, widgets answers null; no provider is registered yet
        // either.
        assertEquals(false, ch.send("suiteInstalled"))
        assertNull(ch.send("widgets"))
        ch.install(MainActivity.SUITE, "Suite")
        assertEquals(true, ch.send("suiteInstalled"))
        val p = Robolectric.setupContentProvider(Watched::class.java, widgets).apply { json = "[{\"id\":\"a\"}]"; active = "a" }
        assertEquals(mapOf("json" to "[{\"id\":\"a\"}]", "active" to "a"), ch.send("widgets"))
        // The query is expected to have run on a thread other than the test's, one that ends once
        // the activity is destroyed. If it ran on the main thread, the join would wait the full
        // five seconds and isAlive would stay true.
        ch.controller.destroy()
        p.thread!!.join(5000)
        assertEquals(false, p.thread!!.isAlive)
    }

    @Test
    fun asksReachTheProviderThenOpenTheSuite() {
        val p = Robolectric.setupContentProvider(WidgetsProvider::class.java, widgets)
        // The provider exists, but without the suite installed useWidget answers false. After the
        // install it answers true, makes the widget active, and starts the suite.
        assertEquals(false, ch.send("useWidget", "id" to "b"))
        ch.install(MainActivity.SUITE, "Suite")
        assertEquals(true, ch.send("useWidget", "id" to "b"))
        assertEquals("b", (ch.send("widgets") as Map<*, *>)["active"])
        assertEquals(MainActivity.SUITE, ch.started())
        assertEquals(true, ch.send("editWidget", "id" to "c"))
        // editWidget forwards its id as the call's argument, so the provider records "edit c".
        // createWidget sends no argument and records only "create".
        assertEquals("edit c", p.opening)
        assertEquals(true, ch.send("createWidget"))
        assertEquals("create", p.opening)
    }

    /** A device fails a call to an authority no app provides, where Robolectric's resolver gives null. */
    class Missing : WidgetsProvider() {
        override fun call(method: String, arg: String?, extras: Bundle?) = throw IllegalArgumentException("Unknown authority")
    }

    @Test
    fun asksGiveFalseWithoutProvider() {
        Robolectric.setupContentProvider(Missing::class.java, widgets)
        ch.install(MainActivity.SUITE, "Suite")
        // When the provider's call throws, createWidget answers false and the suite is not opened.
        assertEquals(false, ch.send("createWidget"))
        assertNull(ch.started())
    }
}
