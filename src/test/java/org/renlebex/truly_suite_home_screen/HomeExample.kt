package org.renlebex.truly_suite_home_screen

import android.content.Intent
import org.junit.Test
import org.junit.runner.RunWith
import org.renlebex.android.widgets.WidgetsProvider
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start, with Robolectric as the device: two apps and the suite are installed, MainActivity
 * opens, the Flutter home screen's opening calls are sent and their replies printed, then Home is
 * pressed. Run with `mvn -q test -Dtest=HomeExample`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeExample {
    @Test
    fun start() {
        val ch = Channel()
        ch.install("com.example.mail", "Mail")
        ch.install("com.example.notes", "Notes")
        ch.install(MainActivity.SUITE, "Suite")
        Robolectric.setupContentProvider(WidgetsProvider::class.java, MainActivity.WIDGETS.authority)
            .apply { json = """[{"id":"clock"},{"id":"notes"}]"""; active = "clock" }
        for (method in listOf("apps", "states", "defaultApps", "suiteInstalled", "widgets", "useWidget", "widgets")) {
            val reply = ch.send(method, "id" to "notes")
            val apps = (reply as? List<*>)?.map { (it as Map<*, *>) + ("icon" to "${(it["icon"] as ByteArray).size} PNG bytes") }
            println("$method -> ${apps ?: reply}")
        }
        ch.controller.newIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
        println("Home pressed; the Flutter side received ${ch.received}")
    }
}
