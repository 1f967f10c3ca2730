package com.dorraren.friendforwhatsapp

import android.app.Activity
import android.provider.ContactsContract
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.ContactsProvider

/**
 * The app's start under Robolectric, as Android starts it: the launcher activity is resolved from
 * AndroidManifest.xml and started with the contacts-provider stand-in registered; then every text
 * that the started screen shows is printed. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val contacts = Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(screen, launch).setup().get()
        println("Started ${screen.simpleName}:")
        printTexts(activity.window.decorView)
        contacts.shutdown()
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) {
            val name = if (view.id == View.NO_ID) "action bar" else view.resources.getResourceEntryName(view.id)
            println("  $name: ${view.text}")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
