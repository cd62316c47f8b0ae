/*
 * Rewrites this session's presence record each time the connection flag turns true, so presence
 * comes back after a reconnect.
 */
package app.member.presence

import app.member.session.SessionManager
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener

/** Listens on `.info/connected`: each time the client is connected, presence is written again. */
class PresenceListener(
    val kind: Int,
    private val ref: DatabaseReference,
    private val session: SessionManager,
) : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        // Only a true value writes; false or null leaves the node untouched.
        if (snapshot.getValue(Boolean::class.java) == true) ref.setValue(session.buildPresenceData(session.online))
    }

    override fun onCancelled(error: DatabaseError) {}
}
