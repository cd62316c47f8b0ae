// Stand-in for Cloud Firestore (a hosted document database, not reachable here): in-memory documents.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseFirestore private constructor() {
    internal val documents = mutableMapOf<String, MutableMap<String, Any?>>()

    fun collection(name: String): CollectionReference = CollectionReference(this, name)

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance
    }
}

class CollectionReference internal constructor(private val db: FirebaseFirestore, private val name: String) {
    fun document(id: String): DocumentReference = DocumentReference(db, "$name/$id")
}

class DocumentReference internal constructor(private val db: FirebaseFirestore, private val path: String) {
    fun set(data: Map<String, Any?>, options: SetOptions): Task<Void?> {
        val doc = if (options.merge) db.documents.getOrPut(path) { mutableMapOf() } else mutableMapOf()
        doc.putAll(data)
        db.documents[path] = doc
        return Tasks.forResult(null)
    }

    /**
     * A missing document gives an empty map here, where Firestore returns a DocumentSnapshot whose
     * exists() is false.
     */
    fun get(): Task<Map<String, Any?>> = Tasks.forResult(db.documents[path]?.toMap() ?: emptyMap())
}

class SetOptions private constructor(internal val merge: Boolean) {
    companion object {
        @JvmStatic
        fun merge(): SetOptions = SetOptions(true)
    }
}
