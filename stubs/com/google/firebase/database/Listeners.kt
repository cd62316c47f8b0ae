// Stand-in for Firebase Realtime Database (a hosted database, not reachable here): listener and snapshot types.
package com.google.firebase.database

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}

class DatabaseError(val message: String)

class DataSnapshot(private val value: Any?) {
    fun getValue(): Any? = value

    @Suppress("UNCHECKED_CAST")
    fun <T> getValue(type: Class<T>): T? = value as T?
}

object ServerValue {
    @JvmField
    val TIMESTAMP: Map<String, String> = mapOf(".sv" to "timestamp")
}
