// Stand-in for the Firebase Realtime Database client (com.google.firebase:firebase-database), which
// no registry here serves and whose server can't be had. It holds only the members that the app
// calls. The database tree is read from the JSON file named by the system property
// firebase.database.json (stubs/firebase-database.json is a sample tree); getReference finds the
// node by its path, and each ValueEventListener gets that node's value on the main thread.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.io.File

class FirebaseDatabase private constructor() {
    fun getReference(path: String) = DatabaseReference(path)

    companion object {
        const val TREE_FILE_SETTING = "firebase.database.json"
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance() = instance
    }
}

class DatabaseReference internal constructor(private val path: String) {
    /** Reads the tree now and hands the node to the listener on the main thread. */
    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        val mainThread = Handler(Looper.getMainLooper())
        try {
            val snapshot = DataSnapshot(findNode(readTree()))
            mainThread.post { listener.onDataChange(snapshot) }
        } catch (e: Exception) {
            val error = DatabaseError(e.toString())
            mainThread.post { listener.onCancelled(error) }
        }
        return listener
    }

    /** As addValueEventListener, then the listener is dropped; this tree never changes. */
    fun addListenerForSingleValueEvent(listener: ValueEventListener) {
        addValueEventListener(listener)
    }

    private fun readTree(): JsonElement {
        val file = System.getProperty(FirebaseDatabase.TREE_FILE_SETTING)
            ?: throw IllegalStateException("The setting ${FirebaseDatabase.TREE_FILE_SETTING} names no file")
        return File(file).reader().use { JsonParser.parseReader(it) }
    }

    private fun findNode(tree: JsonElement): JsonElement? =
        path.split('/').filter { it.isNotEmpty() }.fold(tree as JsonElement?) { node, key ->
            if (node != null && node.isJsonObject) node.asJsonObject.get(key) else null
        }
}

class DataSnapshot internal constructor(private val value: JsonElement?) {
    fun <T> getValue(valueType: Class<T>): T? =
        if (value == null || value.isJsonNull) null else Gson().fromJson(value, valueType)
}

class DatabaseError internal constructor(val message: String)

interface ValueEventListener {
    fun onDataChange(dataSnapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}
