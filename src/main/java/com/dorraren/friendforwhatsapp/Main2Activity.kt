/*
 * Picks a random Firebase node for the country passed in the launching intent, reads a
 * comma-separated list of phone numbers from it, and inserts each number as a new device contact.
 * The save button drives the flow: it checks connectivity, builds randomGroup from the country and
 * a number in 0..maxGroup, and calls startContactsTask. That method asks for contact permissions
 * before running getcontacts. getcontacts hands the parsed numbers to addcontacts through the
 * shared firebaseNumbers field, and addcontacts ends by offering to open the com.whatsapp app.
 * Banner and interstitial ads are loaded in onCreate.
 */
package com.dorraren.friendforwhatsapp

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ContentProviderOperation
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Bundle
import android.provider.ContactsContract
import android.util.Log
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import dmax.dialog.SpotsDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

class Main2Activity : AppCompatActivity(), EasyPermissions.PermissionCallbacks {
    lateinit var mAdView : AdView

    private lateinit var mInterstitialAd: InterstitialAd
    /**
     * Shows the interstitial only if its load, started in onCreate, has finished, and closes the
     * activity whether or not the ad was shown.
     */
    override fun onBackPressed() {
        if (mInterstitialAd.isLoaded) {
            mInterstitialAd.show()
        } else {
            Log.d("TAG", "The interstitial wasn't loaded yet.")
        }
        finish()
    }


    /**
     * Node key for the current fetch, built as the country name followed by a random group index.
     */
    lateinit var randomGroup : String
    /**
     * Numbers from the chosen node, split on commas, so "111,222" gives two entries; addcontacts
     * reads it by index, so it must be filled before addcontacts runs.
     */
    lateinit var firebaseNumbers : List<String>
    /**
     * Highest group index, loaded from the country node by getrandominfirebase.
     */
    var maxGroup:Int = 0



    var loopbreak =0
    /**
     * Set to 1 when there is no active network and to 0 otherwise; the save button reads this
     * field rather than the return value of isNetworkConnected.
     */
    var conex =0

    /**
     * Checks only that an active network exists, not that it reaches the internet, and records the
     * answer in conex as well as returning it.
     */
    private fun isNetworkConnected(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (cm.activeNetworkInfo == null) {
            conex =1
            return false
        }
        conex =0
        return true
    }


    /******************************************* PERMISSIONS ***************************************************/
    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
    }

    /**
     * If the user chose not to be asked again, opens the settings dialog so access can be granted
     * there; if that throws, startContactsTask runs again.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        try {
            if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
                AppSettingsDialog.Builder(this).build().show()
            }
        }catch (e :Exception){
            startContactsTask()

        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Passes the result to EasyPermissions, which calls the granted or denied callback and,
        // once all permissions are held, the method marked with the matching request code.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Request code 123 must match the one passed to requestPermissions below, or startContactsTask is
     * not called again after the user grants access.
     */
    @AfterPermissionGranted(123)
    fun startContactsTask() {
        // Both are needed: getcontacts leads into addcontacts, which writes new contacts.
        var perms = arrayOf(Manifest.permission.READ_CONTACTS,Manifest.permission.WRITE_CONTACTS)
            if (EasyPermissions.hasPermissions(this, *perms)) {
                // randomGroup has to be set before this runs. The save button sets it just before
                // calling startContactsTask.
                getcontacts().execute(randomGroup)
            } else {
                EasyPermissions.requestPermissions(this, "We need permissions In order for the program to work",123, *perms)
            }
    }
    /******************************************************************************************/

    fun getrandominfirebase(dawla :String){
        val database = FirebaseDatabase.getInstance()
        // The bare country name is the key that holds the group count; the groups themselves are
        // separate keys named country plus index.
        val myRef = database.getReference(dawla)
        // This listener stays attached, so maxGroup follows any later change to the node while the
        // activity is alive.
        myRef.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val  value = dataSnapshot.getValue(String::class.java)
                // The node must hold a numeric string. If it is missing, !! throws, and if it is
                // not a number, toInt throws. Until this fires, maxGroup stays 0.
                maxGroup =value!!.toInt()
            }
            override fun onCancelled(error: DatabaseError) { }
        })
    }



    @SuppressLint("StaticFieldLeak")
    inner class getcontacts : AsyncTask<String,Int,String>(){
        /**
         * Built with the task object on the main thread, so it can be shown from onPreExecute.
         */
        val dialoggetcontacts = SpotsDialog(this@Main2Activity, R.style.getcontacts)
        override fun onPreExecute() {
            super.onPreExecute()
            dialoggetcontacts.show()
        }
        override fun doInBackground(vararg countri: String): String? {

            // Only the first argument is used, and it is the node key, not a country name.
            val country =countri[0] // get the country

            val database = FirebaseDatabase.getInstance()
            val myRef = database.getReference(country)
            // A single read: the listener is removed after it fires, so a later change to the node
            // starts no other addcontacts run. doInBackground returns at once, and the spinner is
            // dismissed here instead.
            myRef.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // On an absent node, toString on the null value gives "null", so the list
                    // becomes the single entry "null" rather than throwing.
                    firebaseNumbers = dataSnapshot.getValue(String::class.java).toString().split(",")
                    // Realtime Database callbacks run on the main thread, so views and dialogs can
                    // be touched here.
                    findViewById<Button>(R.id.saveBtn).text = "start"
                    dialoggetcontacts.dismiss()
                    // Starting addcontacts only from this callback ensures firebaseNumbers is set
                    // before it is read.
                    addcontacts().execute()
                }
                override fun onCancelled(error: DatabaseError) { }
            })
            return null
        }
    }


    @SuppressLint("StaticFieldLeak")
    inner class removecontacts : AsyncTask<String,Int,String>() {

        val dialog = SpotsDialog(this@Main2Activity)
        override fun onPreExecute() {
            super.onPreExecute()
            dialog.show()
        }
        override fun doInBackground(vararg wa: String?): String? {
            val contactsList : ArrayList<String> = ArrayList()
            // A null cursor throws here because of !!.
            val cursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null)!!
            while (cursor.moveToNext()) {
                val name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME))
                contactsList.add(name.replace("@friend",""))
            }
            cursor.close()
            for(i in 0..contactsList.size-1){
                // Each name gets its own batch, so one failed delete does not stop the rest.
                val op : ArrayList<ContentProviderOperation> = ArrayList()
                op.add(ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI)
                    .withSelection(ContactsContract.Contacts.DISPLAY_NAME + " = ?", arrayOf("@friend" + contactsList[i])).build())
                try {
                    contentResolver.applyBatch(ContactsContract.AUTHORITY, op)
                }catch (e : Exception){
                    // doInBackground runs off the main thread, so the toast is posted to the UI
                    // thread.
                    runOnUiThread { Toast.makeText(applicationContext,getString(R.string.abc_action_bar_home_description), Toast.LENGTH_SHORT).show() }
                }
            }
            return null
        }
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            dialog.dismiss()
        }
    }

    @SuppressLint("StaticFieldLeak")
     inner class addcontacts : AsyncTask<String, Int, String>() {
        val dialogaddcontacts =SpotsDialog(this@Main2Activity, R.style.addcontacts)
        override fun onPreExecute() {
            super.onPreExecute()
            dialogaddcontacts.show()
        }
        override fun doInBackground(vararg params: String): String? {
            // The pattern gives unpadded minutes and seconds followed by three-digit milliseconds.
            // For example, 7 min 5 s 42 ms gives "75042", which becomes 75042. This value tags
            // every contact added in this run.
            val sdf = SimpleDateFormat("msSSS")
            val getm = Calendar.getInstance()
            val mil = sdf.format(getm.time).toInt()
            // One batch per number, so a failing number does not roll back the contacts already
            // inserted; on an empty list the range is empty and nothing is added.
            for(i in 0..firebaseNumbers.size-1) {

                val ops = ArrayList<ContentProviderOperation>()
                // Always 0, because ops is new on each pass; the two data rows point back to
                // operation 0, so they attach to the raw contact created in the same batch.
                val rawContactInsertIndex = ops.size

                ops.add(
                    ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE,null)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                        .build()
                )

                ops.add(
                    ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(
                            ContactsContract.Data.RAW_CONTACT_ID,
                            rawContactInsertIndex
                        )
                        .withValue(
                            ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
                        )
                        .withValue(
                            ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                            "@friend@" + mil + i
                        )
                        .build()
                )

                ops.add(
                    ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(
                            ContactsContract.Data.RAW_CONTACT_ID,
                            rawContactInsertIndex
                        )
                        .withValue(
                            ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                        )
                        .withValue(
                            ContactsContract.CommonDataKinds.Phone.NUMBER,
                            firebaseNumbers[i]
                        )
                        .withValue(
                            ContactsContract.CommonDataKinds.Phone.TYPE,
                            ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE
                        )
                        .build()
                )
                try {
                    // A failure shows a toast, and the loop goes on to the next number.
                    contentResolver.applyBatch(ContactsContract.AUTHORITY, ops)
                } catch (e: Exception) {
                    runOnUiThread { Toast.makeText(
                        applicationContext,
                        getString(R.string.abc_action_bar_home_description),
                        Toast.LENGTH_SHORT
                    ).show() }
                }

                // Stops early once loopbreak numbers have been added; while loopbreak is 0 this
                // never matches, because i + 1 is at least 1.
                if(i + 1 == loopbreak){
                    break
                }
            }
            // Returns the run tag that appears in every inserted name.
            return  mil.toString()
        }
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            dialogaddcontacts.dismiss()
            // whatsapp Dialog

            val whatsappDialog = AlertDialog.Builder(this@Main2Activity)
            // Not cancelable, so the user must press one of the two buttons to close it.
            whatsappDialog.setCancelable(false)
            whatsappDialog.setTitle("completed ")
            whatsappDialog.setMessage("go to whatsapp & Refresh Your Contact List")
            whatsappDialog.setPositiveButton("Go to whatsapp") { dialog: DialogInterface, id: Int ->
                try {
                    // getLaunchIntentForPackage returns null when the package is not installed; !!
                    // then throws, and the catch shows the toast.
                    val launchIntent = packageManager.getLaunchIntentForPackage("com.whatsapp")!!
                    launchIntent.addCategory(Intent.CATEGORY_LAUNCHER)
                    startActivity(launchIntent)
                }catch (e : java.lang.Exception){
                    Toast.makeText(this@Main2Activity.applicationContext,"Whatsapp no instaled",Toast.LENGTH_SHORT).show()
                }
            }

            whatsappDialog.setNeutralButton("Cancel") { dialog: DialogInterface, id: Int ->
            }

            val alertDialog = whatsappDialog.create()
            alertDialog.show()



        }
    }







    /*************************************** onCreate ***************************************************/
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main2)

        mAdView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000")


        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = "ca-app-pub-0000000000000000/0000000000"
        mInterstitialAd.loadAd(AdRequest.Builder().build())

        // The launching intent must carry a "name" extra; without it, !! throws and the activity
        // fails to start.
        val country = intent.extras!!.getString("name")
        // Starts loading maxGroup before any tap, so the random pick can reach every group.
        getrandominfirebase(country!!)
        // Each tap picks a new group, so repeated taps can fetch different nodes and add more
        // contacts.
        findViewById<Button>(R.id.saveBtn).setOnClickListener {
            isNetworkConnected()
            if (conex != 1) {
                // The range includes both ends. For example, maxGroup 3 picks 0 to 3, so country
                // "X" gives "X0" through "X3". Before Firebase answers, maxGroup is 0 and the pick
                // is always "X0".
                val random = (0..maxGroup).random()// get min & max then choose one in random
                randomGroup = country + random
                startContactsTask()
            }else{
                Toast.makeText(applicationContext,"You have no internet connection",Toast.LENGTH_SHORT).show()
            }
        }
    }

}
