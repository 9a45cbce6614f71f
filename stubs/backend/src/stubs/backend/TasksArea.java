/*
 * Stand-in for the app's backend, tasks area (network.TaskApi: tasks, tasks/{key}/claim,
 * tasks/{key}/track). The tasks are seeded from data/tasks.json; each user's standing on each task
 * (steps, claimed) is kept here. A DAILY task's standing belongs to one day of the seed's time zone
 * and starts again at its reset time; a ONCE task's never does. How a task moves, by its track:
 * CLICK the tap itself (claiming completes it), APP the app's report (tasks/{key}/track), ACTION a
 * request another area answers (the seed's "on", with body fields "when" names), INVITE a friend
 * applying the user's code (ReferralArea), LEVEL the user's level tier (LevelsArea). A finished
 * task pays its reward in diamonds once.
 */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.backend.Backend.Access;
import stubs.backend.Backend.Fail;
import stubs.backend.Backend.Req;

public final class TasksArea {

    /** A task as seeded: TaskApi.Task's keys, and how it moves. */
    public static final class Task {
        public String key, repeat, title, description, track, goAction, iconUrl;
        public int target, reward;
        /** Shown as SOON: it can't be done yet. */
        public boolean soon;
        /** ACTION: the request that counts ("POST users/{id}/follow") and body values it must carry. */
        public String on;
        public Map<String, String> when = new HashMap<>();
    }

    /** One user's standing on one task; day is the day it counts for ("" for a ONCE task). */
    public static final class Standing {
        public String day;
        public int progress;
        public boolean claimed;
    }

    public boolean enabled;
    public ZoneOffset zone;
    public LocalTime resetTime;
    public final List<Task> tasks = new ArrayList<>();
    /** Standings by user id, then task key. */
    public final Map<String, Map<String, Standing>> standings = new HashMap<>();
    private State st;

    private TasksArea() {}

    static void register(Backend b) {
        TasksArea a = new TasksArea();
        a.st = b.state();
        JsonObject seed = State.data("tasks");
        a.enabled = seed.get("enabled").getAsBoolean();
        a.zone = ZoneOffset.of(seed.get("tzOffset").getAsString());
        a.resetTime = LocalTime.parse(seed.get("resetTime").getAsString());
        for (JsonElement e : seed.getAsJsonArray("tasks")) a.tasks.add(Backend.GSON.fromJson(e, Task.class));
        a.st.tasks = a;
        b.api("GET", "tasks", Access.USER, r -> a.list(r.user));
        b.api("POST", "tasks/{key}/claim", Access.USER, r -> a.claim(r.user, a.task(r.param("key"))));
        b.api("POST", "tasks/{key}/track", Access.USER, r -> {
            Task t = a.task(r.param("key"));
            if (!"APP".equals(t.track)) throw new Fail(400, "NOT_TRACKED", "The app doesn't report this task");
            a.step(r.user.id, t);
            return AuthArea.ok("Tracked");
        });
        b.after((r, out) -> {
            for (Task t : a.tasks) if ("ACTION".equals(t.track) && a.counts(t, r)) a.step(r.user.id, t);
        });
    }

    /** The day standings count for now: the reset time starts a new one. */
    public String today() {
        return LocalDateTime.now(zone).minusHours(resetTime.getHour()).minusMinutes(resetTime.getMinute())
                .toLocalDate().toString();
    }

    Task task(String key) {
        for (Task t : tasks) if (t.key.equals(key)) return t;
        throw new Fail(404, "NOT_FOUND", "No such task");
    }

    /** The user's standing, started again when a DAILY task's day is over. */
    public Standing standing(String userId, Task t) {
        String day = "DAILY".equals(t.repeat) ? today() : "";
        Map<String, Standing> mine = standings.computeIfAbsent(userId, k -> new HashMap<>());
        Standing s = mine.get(t.key);
        if (s == null || !s.day.equals(day)) {
            s = new Standing();
            s.day = day;
            mine.put(t.key, s);
        }
        return s;
    }

    /** One step on every task of that track (INVITE: a friend applied the user's code). */
    public void count(String userId, String track) {
        for (Task t : tasks) if (track.equals(t.track)) step(userId, t);
    }

    void step(String userId, Task t) {
        Standing s = standing(userId, t);
        if (!s.claimed) s.progress++;
    }

    int progress(State.User u, Task t) {
        return "LEVEL".equals(t.track) ? st.levels.tier(u) : standing(u.id, t).progress;
    }

    /** GO, CLAIM, CLAIMED or SOON, as My_Task_Activity reads TaskApi.Task.button. */
    String button(State.User u, Task t) {
        if (t.soon) return "SOON";
        if (standing(u.id, t).claimed) return "CLAIMED";
        return progress(u, t) >= t.target ? "CLAIM" : "GO";
    }

    /** Whether a request answered by another area is the task's action. */
    boolean counts(Task t, Req r) {
        String[] on = t.on.split(" ", 2);
        if (!r.method.equals(on[0]) || !r.path.matches(Backend.API + on[1].replaceAll("\\{[^}]+}", "[^/]+"))) {
            return false;
        }
        if (t.when.isEmpty()) return true; // any body (calls/start sends a form)
        JsonObject body = r.json();
        for (Map.Entry<String, String> w : t.when.entrySet()) {
            if (!w.getValue().equals(AuthArea.str(body, w.getKey(), null))) return false;
        }
        return true;
    }

    /** TaskApi.TasksResponse. */
    Object list(State.User u) {
        String day = today();
        JsonArray rows = new JsonArray();
        int claimable = 0;
        for (Task t : tasks) {
            JsonObject o = Backend.GSON.toJsonTree(t).getAsJsonObject();
            o.remove("soon");
            o.remove("on");
            o.remove("when");
            o.addProperty("reward", String.valueOf(t.reward));
            o.addProperty("progress", progress(u, t));
            String button = button(u, t);
            o.addProperty("button", button);
            if (button.equals("CLAIM")) claimable++;
            rows.add(o);
        }
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        out.addProperty("enabled", enabled);
        out.addProperty("day", day);
        out.addProperty("tzOffset", zone.getId());
        out.addProperty("resetTime", resetTime.toString());
        out.addProperty("resetAt", AuthArea.iso(LocalDateTime.parse(day + "T" + resetTime).plusDays(1).toInstant(zone).toEpochMilli()));
        out.addProperty("claimable", claimable);
        out.add("tasks", rows);
        return out;
    }

    /** Pays a finished task once; a CLICK task is finished by the claim itself. */
    Object claim(State.User u, Task t) {
        Standing s = standing(u.id, t);
        if (s.claimed) throw new Fail(409, "ALREADY_CLAIMED", "Reward already claimed");
        if (t.soon || !"CLICK".equals(t.track) && progress(u, t) < t.target) {
            throw new Fail(400, "NOT_READY", "Task not finished yet");
        }
        s.claimed = true;
        s.progress = Math.max(s.progress, t.target);
        u.wallets.put("DIAMOND", u.wallet("DIAMOND") + t.reward);
        JsonObject out = AuthArea.ok("Reward claimed");
        out.addProperty("reward", String.valueOf(t.reward));
        out.addProperty("balance", String.valueOf(u.wallet("DIAMOND")));
        return out;
    }
}
