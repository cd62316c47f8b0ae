// Stand-in for Firebase Realtime Database (a hosted database, not reachable here): in-memory tree with listeners.
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseDatabase private constructor() {
    // Flat storage: leaf path -> value.
    internal val leaves = mutableMapOf<String, Any?>(".info/connected" to true)
    internal val listeners = mutableListOf<Pair<String, ValueEventListener>>()

    val reference: DatabaseReference = DatabaseReference(this, "")

    internal fun read(path: String): Any? {
        leaves[path]?.let { return it }
        val prefix = if (path.isEmpty()) "" else "$path/"
        val under = leaves.filterKeys { it.startsWith(prefix) }
        if (under.isEmpty()) return null
        val root = mutableMapOf<String, Any?>()
        for ((key, value) in under) {
            val parts = key.removePrefix(prefix).split('/')
            var node = root
            for (part in parts.dropLast(1)) {
                @Suppress("UNCHECKED_CAST")
                node = node.getOrPut(part) { mutableMapOf<String, Any?>() } as MutableMap<String, Any?>
            }
            node[parts.last()] = value
        }
        return root
    }

    internal fun write(path: String, value: Any?) {
        val prefix = if (path.isEmpty()) "" else "$path/"
        leaves.keys.removeAll { it == path || it.startsWith(prefix) }
        store(path, value)
    }

    private fun store(path: String, value: Any?) {
        when {
            value == null -> Unit
            // Becomes this machine's clock at write time, whereas Firebase fills in the server's
            // time.
            value == ServerValue.TIMESTAMP -> leaves[path] = System.currentTimeMillis()
            value is Map<*, *> -> value.forEach { (k, v) -> store(join(path, k.toString()), v) }
            else -> leaves[path] = value
        }
    }

    internal fun notifyAffected(paths: Collection<String>) {
        for ((listenPath, listener) in listeners.toList()) {
            if (paths.any { related(it, listenPath) }) listener.onDataChange(DataSnapshot(read(listenPath)))
        }
    }

    private fun related(a: String, b: String): Boolean =
        a == b || a.isEmpty() || b.isEmpty() || a.startsWith("$b/") || b.startsWith("$a/")

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance(): FirebaseDatabase = instance

        internal fun join(a: String, b: String): String =
            listOf(a, b).flatMap { it.split('/') }.filter { it.isNotEmpty() }.joinToString("/")
    }
}

class DatabaseReference internal constructor(private val db: FirebaseDatabase, private val path: String) {
    fun child(path: String): DatabaseReference = DatabaseReference(db, FirebaseDatabase.join(this.path, path))

    fun setValue(value: Any?): Task<Void?> {
        db.write(path, value)
        db.notifyAffected(listOf(path))
        return Tasks.forResult(null)
    }

    fun updateChildren(update: Map<String, Any?>): Task<Void?> {
        val paths = update.map { (key, value) -> FirebaseDatabase.join(path, key).also { db.write(it, value) } }
        db.notifyAffected(paths)
        return Tasks.forResult(null)
    }

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        db.listeners += path to listener
        // The first snapshot arrives synchronously inside this call here; Firebase delivers it
        // later on the main thread.
        listener.onDataChange(DataSnapshot(db.read(path)))
        return listener
    }

    fun removeEventListener(listener: ValueEventListener) {
        db.listeners.removeAll { it.first == path && it.second === listener }
    }
}
