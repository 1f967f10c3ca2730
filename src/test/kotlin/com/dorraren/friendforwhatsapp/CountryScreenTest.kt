package com.dorraren.friendforwhatsapp

import android.Manifest
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Looper
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CountryScreenTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The two number groups the added contacts are checked against; the added numbers must equal
     * one of them exactly, in order.
     */
    private val groups = listOf(listOf("+2010555000101", "+2010555000102"),
        listOf("+2010555000201", "+2010555000202", "+2010555000203"))

    @Before
    fun setUp() {
        setUpContacts()
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
    }

    private fun openEgypt(): Main2Activity {
        val intent = Intent(app, Main2Activity::class.java).putExtra("name", "egypt")
        val screen = Robolectric.buildActivity(Main2Activity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return screen
    }

    /** Presses the button and waits for the "completed" dialog. */
    private fun addFriends(screen: Main2Activity): AlertDialog {
        screen.findViewById<Button>(R.id.saveBtn).performClick()
        // Adding runs on AsyncTask threads, so a plain idle could return too early; idleUntil
        // steps the looper until the latest dialog's trimmed title is "completed".
        idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title.trim() } == "completed" }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    @Test
    fun readsTheHighestGroupIndexFromItsNode() {
        assertEquals(1, openEgypt().maxGroup)
    }

    @Test
    fun addsOneMobileContactForEachNumberOfAGroup() {
        val screen = openEgypt()
        val dialog = addFriends(screen)
        val added = phones()
        assertTrue(added.map { it.second } in groups)
        // Names are "@friend@", a shared time and the row index; dropping the one-digit index from
        // the first name gives the time, e.g. "@friend@123450" gives 12345, and the rows must then
        // read 123450, 123451 and so on.
        val time = added[0].first.removePrefix("@friend@").dropLast(1)
        assertEquals(added.indices.map { "@friend@$time$it" }, added.map { it.first })
        assertTrue(added.all { it.third == Phone.TYPE_MOBILE })
        assertEquals("start", screen.findViewById<Button>(R.id.saveBtn).text)
        assertTrue(dialog.isShowing)
    }

    @Test
    fun aFailedInsertSkipsOnlyItsContact() {
        // Registered after setUp's provider, this one refuses the first batch, so the first
        // number's contact is lost and only the rest of its group is expected.
        setUpContacts(FirstBatchFailsProvider::class.java)
        addFriends(openEgypt())
        val added = phones()
        assertTrue(groups.any { it.drop(1) == added.map { row -> row.second } })
    }

    @Test
    fun withNoNetworkOnlyToasts() {
        val screen = openEgypt()
        // With no active network, the press is expected to toast and stop before asking for
        // permissions or writing any contact.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        screen.findViewById<Button>(R.id.saveBtn).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("You have no internet connection", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(screen).lastRequestedPermission)
        assertEquals(emptyList<Any>(), phones())
    }

    @Test
    fun goToWhatsappOpensItWhenInstalledAndToastsWhenNot() {
        val screen = openEgypt()
        val dialog = addFriends(screen)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Whatsapp no instaled", ShadowToast.getTextOfLatestToast())

        // Gives the package manager a MAIN/LAUNCHER activity in com.whatsapp, so the second press
        // of the positive button is expected to start it instead of toasting.
        val whatsapp = ComponentName("com.whatsapp", "com.whatsapp.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(whatsapp)
        shadowOf(app.packageManager).addIntentFilterForActivity(whatsapp,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(whatsapp, shadowOf(screen).nextStartedActivity.component)
    }

    @Test
    fun cancelClosesTheDialog() {
        val dialog = addFriends(openEgypt())
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun backFinishesTheScreen() {
        val screen = openEgypt()
        screen.onBackPressed()
        assertTrue(screen.isFinishing)
    }
}
