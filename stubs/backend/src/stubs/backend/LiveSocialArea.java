/*
 * Stand-in for the app's backend, the public profile and follows as the live room uses them
 * (AuthApi users/{id}/profile; RoomApi POST/DELETE users/{id}/follow), kept apart until the
 * profile area joins it: a user by id or short id, their profile with the caller's relation to
 * them (followers, following, friends = mutual follows), and follows kept here. Users from State.
 */
package stubs.backend;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import stubs.backend.Backend.Access;

public final class LiveSocialArea {

    /** Who each user follows. */
    public final Map<String, Set<String>> follows = new HashMap<>();

    private LiveSocialArea() {}

    static void register(Backend b) {
        State st = b.state();
        LiveSocialArea s = new LiveSocialArea();
        st.rooms.social = s;
        b.api("GET", "users/{id}/profile", Access.USER, r -> {
            State.User u = st.rooms.target(r.param("id"));
            JsonObject out = AuthArea.profile(u);
            JsonObject rel = new JsonObject();
            rel.addProperty("followers", s.followers(u.id));
            rel.addProperty("following", s.of(u.id).size());
            rel.addProperty("friends", s.of(u.id).stream().filter(x -> s.of(x).contains(u.id)).count());
            rel.addProperty("isFollowing", s.of(r.user.id).contains(u.id));
            rel.addProperty("isMe", u.id.equals(r.user.id));
            out.add("relation", rel);
            return out;
        });
        b.api("POST", "users/{id}/follow", Access.USER, r -> s.follow(st, r.user, st.rooms.target(r.param("id")), true));
        b.api("DELETE", "users/{id}/follow", Access.USER, r -> s.follow(st, r.user, st.rooms.target(r.param("id")), false));
    }

    Set<String> of(String userId) {
        return follows.computeIfAbsent(userId, k -> new LinkedHashSet<>());
    }

    long followers(String userId) {
        return follows.values().stream().filter(set -> set.contains(userId)).count();
    }

    /** RoomModels.FollowResponse. */
    Object follow(State st, State.User me, State.User them, boolean on) {
        if (on && !me.id.equals(them.id)) of(me.id).add(them.id);
        else of(me.id).remove(them.id);
        JsonObject out = AuthArea.ok(null);
        boolean following = of(me.id).contains(them.id);
        out.addProperty("isFollowing", following);
        out.addProperty("friendState", following && of(them.id).contains(me.id) ? "FRIENDS" : null);
        out.addProperty("followers", followers(them.id));
        return out;
    }
}
