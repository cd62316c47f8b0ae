/*
 * Holds a previous and a current user state and serialises them as one JSON object whose
 * "previous" and "current" keys each hold the nested object built by UserState.toJSONObject.
 */
package app.member.state;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pair of a previous and a current user state.
 */
public final class StatePair {
    private final UserState previous;
    private final UserState current;

    /**
     * Both states must be non-null; the checks throw before either field is assigned.
     */
    public StatePair(UserState previous, UserState current) {
        Intrinsics.checkNotNullParameter(previous, "previous");
        Intrinsics.checkNotNullParameter(current, "current");
        this.previous = previous;
        this.current = current;
    }

    public final UserState getCurrent() {
        return this.current;
    }

    public final UserState getPrevious() {
        return this.previous;
    }

    public final JSONObject toJSONObject() throws JSONException {
        JSONObject put = new JSONObject().put("previous", this.previous.toJSONObject()).put("current", this.current.toJSONObject());
        return put;
    }
}
