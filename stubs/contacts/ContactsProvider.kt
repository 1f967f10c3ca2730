// Stand-in for Android's contacts provider (authority com.android.contacts), which Robolectric
// lacks. A small working ContentProvider over an in-memory SQLite database, with just the URIs and
// columns that the app uses: raw contacts and their data rows inserted (through applyBatch with
// back references), phones queried with display_name, raw contacts deleted by display_name. The
// start and the tests register it with Robolectric.setupContentProvider, as a device would have it.
package stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName

open class ContactsProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT, account_name TEXT, display_name TEXT)")
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL, data1 TEXT, data2 TEXT)")
        return true
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri = when (uri.path) {
        "/raw_contacts" -> ContentUris.withAppendedId(uri, db.insertOrThrow("raw_contacts", "account_type", values))
        "/data" -> {
            val id = db.insertOrThrow("data", null, values)
            // A structured name is the raw contact's display name.
            if (values!!.getAsString("mimetype") == StructuredName.CONTENT_ITEM_TYPE) {
                db.execSQL("UPDATE raw_contacts SET display_name = ? WHERE _id = ?",
                    arrayOf<Any>(values.getAsString(StructuredName.DISPLAY_NAME), values.getAsLong("raw_contact_id")))
            }
            ContentUris.withAppendedId(uri, id)
        }
        else -> throw IllegalArgumentException("Unknown URI $uri")
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        require(uri.path == "/data/phones") { "Unknown URI $uri" }
        val phones = "SELECT data._id AS _id, raw_contact_id, display_name, data1, data2 FROM data " +
            "JOIN raw_contacts ON raw_contact_id = raw_contacts._id WHERE mimetype = ?"
        val sql = "SELECT ${projection?.joinToString() ?: "*"} FROM ($phones)" +
            (selection?.let { " WHERE $it" } ?: "") + (sortOrder?.let { " ORDER BY $it" } ?: "")
        return db.rawQuery(sql, arrayOf(Phone.CONTENT_ITEM_TYPE) + (selectionArgs ?: emptyArray()))
    }

    /** Deletes the raw contacts that match, with their data rows. */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        require(uri.path == "/raw_contacts") { "Unknown URI $uri" }
        val where = selection ?: "1"
        db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE $where)", selectionArgs)
        return db.delete("raw_contacts", where, selectionArgs)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("The app updates no contacts")

    override fun getType(uri: Uri): String? = null

    override fun shutdown() = db.close()
}
