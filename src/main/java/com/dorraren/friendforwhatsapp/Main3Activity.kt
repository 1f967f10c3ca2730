/*
 * Removes contacts whose display name carries the "@friend" tag once the user has granted contact
 * read and write access. The activity also opens MainActivity from its add button. The clean
 * button calls startContactsTask. That method either runs removecontacts at once or asks for both
 * permissions through EasyPermissions, and a grant reruns it through request code 123. The task
 * shows a progress dialog in onPreExecute, queries and deletes on a worker thread, and dismisses
 * the dialog in onPostExecute.
 */
package com.dorraren.friendforwhatsapp

import android.Manifest
import android.content.ContentProviderOperation
import android.content.Intent
import android.graphics.Typeface
import android.os.AsyncTask
import android.os.Bundle
import android.provider.ContactsContract
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import dmax.dialog.SpotsDialog

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

class Main3Activity : AppCompatActivity(), EasyPermissions.PermissionCallbacks  {
    /**
     * Loaded once in onCreate from the app assets and applied to both buttons and the title text.
     */
    var myCustom: Typeface? = null
    //Remove the @friend contacts in the background
    inner class removecontacts : AsyncTask<String, Int, String>() {
        /**
         * Each task instance owns its own dialog, and an AsyncTask can execute only once, so
         * startContactsTask builds a new task on every run.
         */
        val dialog = SpotsDialog(this@Main3Activity, R.style.removecontacts)

        override fun onPostExecute(s: String?) {
            super.onPostExecute(s)
            dialog.dismiss()
        }

        override fun onPreExecute() {
            super.onPreExecute()
            dialog.show()
        }

        //Remove @FRIEND CONTACTS FROM YOUR CONTACTS
        override fun doInBackground(vararg params: String): String? {
            //Select All Contacts
            val contacts = ArrayList<String>()
            // Reads every phone data row, so a contact with several numbers appears several times
            // and gets one delete attempt per row.
            val cursor = contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null, null, null, null
            )


            while (cursor!!.moveToNext()) {
                val name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME))
                // Strips the tag wherever it appears, so "@friendSam" becomes "Sam". The delete
                // below puts the prefix back and matches "@friendSam" exactly, while an untagged
                // "Bob" looks for "@friendBob".
                contacts.add(name.replace("@friend", ""))
            }
            cursor.close()

            //Looping On ALL CONTACTS
            for (i in contacts.indices) {
                //Create ArrayList To be used As a batch to remove Selected contacts
                val ops = ArrayList<ContentProviderOperation>()
                //Add the matching @friend contact to the batch
                ops.add(
                    ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI)
                        .withSelection(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " = ?", arrayOf("@friend" + contacts[i]))
                        .build()
                )
                // Each name gets its own one-operation batch, so a failing delete shows a message
                // and the loop goes on with the next name.
                try
                {
                    //Run the batch to remove them
                    contentResolver.applyBatch(ContactsContract.AUTHORITY, ops)
                }
                catch (e: Exception)
                {
                    // Toasts must be posted to the main thread because doInBackground runs on a
                    // worker thread.
                    runOnUiThread { Toast.makeText(
                        this@Main3Activity.applicationContext,
                        getString(R.string.abc_action_bar_home_description),
                        Toast.LENGTH_SHORT
                    ).show() }
                }

            }
            return null
        }
    }

    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        try {
            // A permanent denial can only be reversed in system settings, so the dialog leads the
            // user there. An ordinary denial does nothing until the button is pressed again.
            if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
                AppSettingsDialog.Builder(this).build().show()
            }
        }catch (ex:Exception)
        {
            // If showing the settings dialog throws, the task is started over, which asks for the
            // permissions again.
            this.startContactsTask()
        }
    }

    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
    }




    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // EasyPermissions dispatches the result to onPermissionsGranted or onPermissionsDenied.
        // When every permission is granted, it also reruns the method annotated with the matching
        // code.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults,this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * This code must equal the request code passed to requestPermissions below, or the task is not
     * rerun after a grant.
     */
    @AfterPermissionGranted(123)
    fun startContactsTask() {
        val permissions = arrayOf(
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS)
        if (EasyPermissions.hasPermissions(this, *permissions))
        {
            removecontacts().execute()
        } else {
            EasyPermissions.requestPermissions(this, "We need permissions In order for the program to work", 123, *permissions)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main3)

        myCustom = Typeface.createFromAsset(assets, "fonts/rancho.ttf")
        findViewById<Button>(R.id.btn_add).typeface = myCustom
        findViewById<Button>(R.id.btn_clean).typeface = myCustom
        findViewById<TextView>(R.id.txtvfrindfor).typeface = myCustom

        val packName = packageName
        // Any other package name closes the activity and ends the process before the buttons get
        // listeners.
        if (packName != "com.dorraren.friendforwhatsapp") {
            this.finish()
            System.exit(0)
        } else
        {
            findViewById<Button>(R.id.btn_add).setOnClickListener { view ->
                val i = Intent(this@Main3Activity, MainActivity::class.java)
                startActivity(i)
            }

            findViewById<Button>(R.id.btn_clean).setOnClickListener {
                this.startContactsTask()
            }
        }
    }
}
