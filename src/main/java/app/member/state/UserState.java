/*
 * Immutable record of an id, a token and an opt-in flag; toJSONObject writes them flat under the
 * keys "id", "token" and "optedIn", and StatePair nests two such objects.
 */
package app.member.state;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * User state: id, token and opt-in flag.
 */
public final class UserState {
    private final String id;
    private final String token;
    private final boolean optedIn;

    /**
     * id and token are checked for null before any field is set; optedIn is a primitive and needs
     * no check.
     */
    public UserState(String id, String token, boolean optedIn) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(token, "token");
        this.id = id;
        this.token = token;
        this.optedIn = optedIn;
    }

    public final String getId() {
        return this.id;
    }

    public final boolean getOptedIn() {
        return this.optedIn;
    }

    public final String getToken() {
        return this.token;
    }

    public final JSONObject toJSONObject() throws JSONException {
        JSONObject put = new JSONObject().put("id", this.id).put("token", this.token).put("optedIn", this.optedIn);
        return put;
    }
}
