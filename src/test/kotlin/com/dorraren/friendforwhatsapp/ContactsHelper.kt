package com.dorraren.friendforwhatsapp

import android.content.ContentProviderOperation
import android.content.ContentProviderResult
import android.content.ContentValues
import android.database.sqlite.SQLiteFullException
import android.os.Looper
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ContactsProvider

/** Registers the contacts-provider stand-in, as a device has its contacts provider. */
fun setUpContacts(provider: Class<out ContactsProvider> = ContactsProvider::class.java) {
    Robolectric.setupContentProvider(provider, ContactsContract.AUTHORITY)
}

/** The contacts stand-in refusing the first batch applied to it, as a full database would. */
class FirstBatchFailsProvider : ContactsProvider() {
    private var failed = false
    override fun applyBatch(operations: ArrayList<ContentProviderOperation>): Array<ContentProviderResult> {
        if (!failed) { failed = true; throw SQLiteFullException("database or disk is full") }
        return super.applyBatch(operations)
    }
}

fun addContact(name: String, number: String) {
    val resolver = RuntimeEnvironment.getApplication().contentResolver
    val rawId = resolver.insert(RawContacts.CONTENT_URI, ContentValues())!!.lastPathSegment
    for ((mime, value) in listOf(StructuredName.CONTENT_ITEM_TYPE to name, Phone.CONTENT_ITEM_TYPE to number)) {
        resolver.insert(Data.CONTENT_URI, ContentValues().apply {
            put(Data.RAW_CONTACT_ID, rawId); put(Data.MIMETYPE, mime); put(Data.DATA1, value)
        })
    }
}

/** Each phone row as display name, number and phone type. */
fun phones(): List<Triple<String, String, Int>> =
    RuntimeEnvironment.getApplication().contentResolver.query(Phone.CONTENT_URI, null, null, null, null)!!.use {
        generateSequence { if (it.moveToNext()) it else null }.map { row ->
            Triple(row.getString(row.getColumnIndexOrThrow(Phone.DISPLAY_NAME)),
                row.getString(row.getColumnIndexOrThrow(Phone.NUMBER)), row.getInt(row.getColumnIndexOrThrow(Phone.TYPE)))
        }.toList()
    }

/**
 * Runs the main looper one task at a time while AsyncTasks work on their own threads, until done()
 * holds; a spinner left animating fails the wait instead of keeping the looper busy for ever.
 */
fun idleUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    val looper = shadowOf(Looper.getMainLooper())
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "Timed out" }
        if (looper.isIdle) Thread.sleep(10) else looper.runOneTask()
    }
}
