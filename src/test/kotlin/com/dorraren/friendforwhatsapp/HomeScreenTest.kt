/*
 * Exercises the home screen, Main3Activity, which the launcher intent resolves to. The tests cover
 * the custom font on its title and buttons, the add button opening the country list, and the clean
 * button deleting only contacts named with "@friend@". Clean needs both contact permissions, so
 * the tests either grant them first or answer the request through onRequestPermissionsResult. They
 * also check that only a permanent denial opens the EasyPermissions settings dialog.
 */
package com.dorraren.friendforwhatsapp

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import pub.devrel.easypermissions.AppSettingsDialogHolderActivity

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    private val permissions = arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
    /**
     * A copy of permissions with nullable entries, passed as the permission names of the simulated
     * results.
     */
    private val asked = arrayOf<String?>(*permissions)
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = setUpContacts()

    private fun startHome(): Main3Activity {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(Main3Activity::class.java.name, launch.component!!.className)
        return Robolectric.buildActivity(Main3Activity::class.java, launch).setup().get()
    }

    @Test
    fun startsFromTheLauncherWithTheFontOnTitleAndButtons() {
        val home = startHome()
        assertTrue(app is AppBasee)
        for (id in listOf(R.id.txtvfrindfor, R.id.btn_add, R.id.btn_clean)) {
            // The same Typeface object as myCustom, not just an equal one, must be set on the
            // title and both buttons.
            assertSame(home.myCustom, home.findViewById<TextView>(id).typeface)
        }
    }

    @Test
    fun addOpensTheCountryList() {
        val home = startHome()
        home.findViewById<Button>(R.id.btn_add).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    /** Adds two of the app's contacts and one other, presses clean and gives the names left. */
    private fun cleanAmongThree(): List<String> {
        addContact("@friend@123450", "+100")
        addContact("@friend@123451", "+101")
        addContact("Ali", "+102")
        // Granting before the start lets the press clean at once, with no permission request.
        shadowOf(app).grantPermissions(*permissions)
        startHome().findViewById<Button>(R.id.btn_clean).performClick()
        // Cleaning runs off the main thread; the wait ends once the latest dialog is no longer
        // showing.
        idleUntil { !ShadowDialog.getLatestDialog().isShowing }
        return phones().map { it.first }
    }

    @Test
    fun cleanRemovesOnlyTheAddedContacts() {
        assertEquals(listOf("Ali"), cleanAmongThree())
    }

    @Test
    fun cleanCarriesOnPastAFailedDelete() {
        setUpContacts(FirstBatchFailsProvider::class.java)
        // addContact uses plain inserts, so the first batch the failing provider sees is the
        // clean's first delete; "@friend@123450" is expected to stay while the other app contact
        // still goes.
        assertEquals(listOf("@friend@123450", "Ali"), cleanAmongThree())
    }

    @Test
    fun cleanAsksForThePermissionsAndCleansOnceGranted() {
        addContact("@friend@123450", "+100")
        val home = startHome()
        home.findViewById<Button>(R.id.btn_clean).performClick()
        // Without the permissions, the press is expected to ask for both, in this order; the
        // answer is then simulated with the request's own code.
        val request = shadowOf(home).lastRequestedPermission
        assertEquals(permissions.toList(), request.requestedPermissions.toList())

        shadowOf(app).grantPermissions(*permissions)
        home.onRequestPermissionsResult(request.requestCode, asked, IntArray(2) { PackageManager.PERMISSION_GRANTED })
        idleUntil { !ShadowDialog.getLatestDialog().isShowing }
        assertEquals(emptyList<Any>(), phones())
    }

    @Test
    fun onlyAPermanentDenialOpensTheAppSettingsDialog() {
        val home = startHome()
        val denied = IntArray(2) { PackageManager.PERMISSION_DENIED }
        // While both permissions still show a rationale, the denial can be asked again, so no
        // screen is expected to start.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(permissions[0], true)
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(permissions[1], true)
        home.onRequestPermissionsResult(123, asked, denied)
        assertNull(shadowOf(home).nextStartedActivity)

        // Once a permission's rationale is no longer shown, the same denial counts as permanent
        // and the settings dialog's holder activity is expected to start.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(permissions[0], false)
        home.onRequestPermissionsResult(123, asked, denied)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(AppSettingsDialogHolderActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }
}
