/*
 * Backend stand-in: a small working replacement of the app's REST backend and web site,
 * which cannot be had. Plain Java (the JDK's HTTP server and fastjson) on 127.0.0.1:38080, with
 * api_base_url = http://127.0.0.1:38080/api and web_base_url = http://127.0.0.1:38080
 * (src/main/res/values/backend.xml; url_resource_pdf = web_base_url + "/resources/pdf/").
 * State is kept in memory (Store), filled from seed.json at start; every answer is made from it.
 * Start: mvn -q exec:java -Dexec.mainClass=com.jallafen.backend.BackendServer (after mvn compile);
 * in tests: BackendServer.start() ... stop().
 *
 * Rules: API-TOKEN (the auth_token from sign-in or sign-up) is needed on every call but settings,
 * sign-in/up, password, exercises, muscle_groups, workout-plans, plans/workouts, groups?public,
 * badges, sm/search and GET users/{id}; without it: 401. Refusals of sign-in, sign-up, password
 * recovery, start_trial and user edits answer 200 {"success":false,"message","errors"} (the app
 * reads messages from 2xx bodies there); other errors answer 4xx {"message"}. Every user is unpaid
 * (premium 0): start_trial refuses, premium plans can't be started; only setPremium (a Java call
 * for tests) changes that. Facebook sign-in (fb_auth_token) is refused. Times are epoch seconds.
 *
 * Paths and keys chosen here for models missing from the first commit (keep the models in step):
 *  GET muscle_groups -> [{id, name, common_name}]
 *  GET plans/workouts/{id} -> PlanWorkout (PlanWorkout.show)
 *  GET users/{userId}/workout_exercises?exercise_id=(id|slug)&per=&page=&q[s]=workout_workout_date desc|asc
 *      -> [UserWorkoutBlockExercise + workout_date, workout_name, user_id], newest first
 *  GET favorites?type=exercise|workout[&user_id] ; POST favorites {favorite_type, favorite_id (id or slug)} ;
 *      DELETE favorites/{id}.  Favorite: {id, user_id, favoriteable_type, favoriteable_id, name}
 *  GET groups?public=true | for_user=true | reload=true (the last two: groups the user is in)
 *  GET workouts?user_id&per&page | ?with_ids=1,2 ; GET workouts/{id} ; POST workouts ; PUT workouts/{id}
 *      (body {"workout":{...}} as UserWorkoutFormObject.getSubmissionJson builds it)
 *  PUT conversations/{id} {"message":{"body"}} -> Conversation (Message.createMessage)
 *  Exercise: id, name, slug, link, other_names, primary_muscle_group_id, muscle_groups[common names],
 *      difficulty_level, difficulty_level_id, thumbnail, video_embed_url, youtube_url, types[], type_string,
 *      steps[], tips[], variations[], rating, average_rep_time, met, reps/weight/time/distance (booleans).
 *      summary=true keeps id, name, slug, link, other_names, primary_muscle_group_id, difficulty_level(_id),
 *      thumbnail, types, rating, updated_at.
 *  Plan: id, name, slug, link, premium (0/1), difficulty_level, gender (0 any, 1 male, 2 female),
 *      recommended_length (days), recommended_days_per_week (string), days[], objectives[], small_plan_image,
 *      large_plan_image, plan_description (HTML), workouts[] (summary_only: id, workout_plan_id, name,
 *      group_id, sort_order; else full PlanWorkouts)
 *  PlanWorkout: id, workout_plan_id, name, group_id (week), sort_order, workout_description,
 *      has_special_blocks, blocks[{id, name, rounds, time, block_type, exercises[PlanWorkoutBlockExercise]}]
 *  UserWorkout: id, user_id, name, notes, workout_date (UTC midnight), logged_at, time_zone, gym_id,
 *      gym {id, name, address, city}, mood, buddys[], favorite, workout_plan_id, plan_workout_id,
 *      user_plan_id, body_weight, completed, total_time, total_calories, total_points, total_weight,
 *      total_distance, total_reps, image_url, link, has_special_blocks, blocks[{name, rounds, time,
 *      block_type, exercises[UserWorkoutBlockExercise]}]
 *  UserWorkoutBlockExercise: id, workout_id, exercise_id, name, notes, rest, fields[], calories, total_calories,
 *      total_points, total_reps, total_time, total_weight, total_distance, workout_exercise_sets[{index
 *      (1-based), reps, weight, time (s), distance, distance_measurement, fields[], pr, sr, total_points,
 *      total_weight}]. Set points = reps + reps*weight/10 + time/30 + distance*10 (floored); pr = best
 *      value of the exercise (weight, else reps, distance, time) above every earlier workout of the user;
 *      sr = the best set within the exercise. Calories, when not sent: met * body kg * active hours.
 *  UserPlan.started_at is read as epoch seconds, "yyyy-MM-dd", "MM/dd/yyyy" or "MM/dd/yy".
 *  Message: id, conversation_id, sender_id, body, created_at, updated_at. Conversation.messages oldest first.
 *  Gym search result data: {"json": {name, address, city}}. Badge: id, name, description, image_url,
 *      high_res_image_url (earned when the user's stat reaches the badge's threshold).
 *  Calendar: scheduled "workout" events walk the plan's workouts in order from initial_plan_workout_id,
 *      one per workout day from started_at; "logged-workout" events are the logged workouts.
 */
package com.jallafen.backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

public final class BackendServer {

    public static final String HOST = "127.0.0.1";
    public static final int PORT = 38080;
    public static final String WEB_BASE = "http://" + HOST + ":" + PORT;
    public static final String API_BASE = WEB_BASE + "/api";
    public static final String PDF_PREFIX = WEB_BASE + "/resources/pdf/";

    private static final String RUNNING_KEY = "com.jallafen.backend.running";
    private static final String[] SETTING_FLAGS = {"new_follower_notification", "high_five_notification",
            "comment_notification", "upcoming_workout_notification", "record_notification", "reminder_notification",
            "group_discussion_notification", "battle_notification", "weighttraining_staff_emails",
            "push_notifications", "vibrate_on_timer_expired"};
    private static final List<String> WEEK = Arrays.asList("monday", "tuesday", "wednesday", "thursday", "friday",
            "saturday", "sunday");
    private static final List<String> USER_TEXT = Arrays.asList("email", "nickname", "first_name", "last_name",
            "gender", "about_me", "time_zone", "zip_code", "location", "rk_access_token", "gym_description",
            "fitness_grade");
    private static final List<String> USER_NUMBERS = Arrays.asList("privacy_level", "height", "weight",
            "birthdate", "rk_id", "gym_id");
    private static final List<String> USER_FLAGS = Arrays.asList("uses_metric", "receive_newsletter");
    private static final List<String> EXERCISE_SUMMARY = Arrays.asList("id", "name", "slug", "other_names",
            "primary_muscle_group_id", "difficulty_level", "difficulty_level_id", "types", "rating", "updated_at");

    private static BackendServer sRunning;

    private final Store mStore = new Store();
    private final Map<String, byte[]> mUploads = new HashMap<>();
    private final SecureRandom mRandom = new SecureRandom();
    private final Runnable mStopper = this::stop;
    private HttpServer mHttp;
    private ExecutorService mExecutor;
    private long mLastNotificationTime;

    private BackendServer() {
    }

    /**
     * Starts the server (or takes the running one) with the seed's content. A server started by
     * another class loader of this JVM (a Robolectric sandbox) is stopped first; a port held by
     * another process is waited for up to 30 s.
     */
    public static synchronized BackendServer start() throws IOException {
        if (sRunning != null) {
            sRunning.reset();
            return sRunning;
        }
        Object other = System.getProperties().get(RUNNING_KEY);
        if (other instanceof Runnable) ((Runnable) other).run();
        BackendServer server = new BackendServer();
        server.reset();
        server.bind();
        sRunning = server;
        System.getProperties().put(RUNNING_KEY, server.mStopper);
        return server;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Backend stand-in on " + WEB_BASE + " (api " + API_BASE + "); Ctrl-C stops it.");
        Thread.currentThread().join();
    }

    public void stop() {
        synchronized (this) {
            if (mHttp != null) {
                mHttp.stop(0);
                mExecutor.shutdownNow();
                mHttp = null;
            }
        }
        synchronized (BackendServer.class) {
            if (sRunning == this) sRunning = null;
        }
        System.getProperties().remove(RUNNING_KEY, mStopper);
    }

    /** Drops all state and loads seed.json again. */
    public synchronized void reset() throws IOException {
        String text = new String(Files.readAllBytes(seedFile().toPath()), StandardCharsets.UTF_8);
        mStore.load(JSON.parseObject(text.replace("${web}", WEB_BASE)));
        mUploads.clear();
        for (JSONObject user : mStore.all("users")) {
            if (user.containsKey("password")) setPassword(user, (String) user.remove("password"));
        }
    }

    /** The only way to make a user premium: a test's own call. */
    public synchronized void setPremium(long userId, boolean premium) {
        JSONObject user = mStore.get("users", userId);
        if (user == null) throw new IllegalArgumentException("No user " + userId);
        mStore.touch(user).put("premium", premium);
    }

    private static File seedFile() {
        String path = "com/jallafen/backend/seed.json";
        String property = System.getProperty("backend.seed");
        if (property != null) return new File(property);
        File file = new File("stubs/" + path);
        if (file.isFile()) return file;
        try {
            // target/classes -> project root
            File classes = new File(BackendServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            file = new File(classes.getParentFile().getParentFile(), "stubs/" + path);
        } catch (Exception e) {
            throw new IllegalStateException("seed.json not found", e);
        }
        return file;
    }

    private void bind() throws IOException {
        for (int attempt = 0; ; attempt++) {
            try {
                mHttp = HttpServer.create(new InetSocketAddress(HOST, PORT), 50);
                break;
            } catch (BindException e) {
                if (attempt >= 60) throw new IOException("Port " + PORT + " stays busy: another backend running?", e);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ie) {
                    throw new IOException(ie);
                }
            }
        }
        mExecutor = Executors.newFixedThreadPool(4);
        mHttp.setExecutor(mExecutor);
        mHttp.createContext("/", this::handle);
        mHttp.start();
    }

    // region HTTP plumbing

    private static final class Answer {
        final int status;
        final String type;
        final byte[] bytes;

        Answer(int status, String type, byte[] bytes) {
            this.status = status;
            this.type = type;
            this.bytes = bytes;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        boolean isApi = exchange.getRequestURI().getRawPath().startsWith("/api/");
        try {
            Req req = new Req(exchange);
            synchronized (this) {
                if (isApi) {
                    Object json = api(req, req.segment(1), req.segment(2), req.segment(3));
                    answer = new Answer(200, "application/json; charset=utf-8", JSON.toJSONString(json).getBytes(StandardCharsets.UTF_8));
                } else {
                    answer = web(req, exchange);
                }
            }
        } catch (Req.Fail f) {
            answer = failure(isApi, f.status, f.getMessage());
        } catch (RuntimeException e) {
            answer = failure(isApi, 500, "Server error: " + e);
        }
        exchange.getResponseHeaders().set("Content-Type", answer.type);
        exchange.sendResponseHeaders(answer.status, answer.bytes.length == 0 ? -1 : answer.bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer.bytes);
        }
    }

    private static Answer failure(boolean isApi, int status, String message) {
        if (isApi) {
            JSONObject body = new JSONObject();
            body.put("message", message);
            return new Answer(status, "application/json; charset=utf-8", body.toJSONString().getBytes(StandardCharsets.UTF_8));
        }
        return new Answer(status, "text/html; charset=utf-8", Pages.html("Error " + status, "<p>" + Pages.escape(message) + "</p>"));
    }

    private static void need(Req r, String method) {
        if (!r.method.equals(method)) throw new Req.Fail(405, "Method not allowed");
    }

    private static JSONObject refusal(String... messages) {
        JSONObject body = new JSONObject();
        body.put("success", false);
        body.put("message", String.join(" ", messages));
        body.put("errors", new JSONArray(Arrays.asList((Object[]) messages)));
        return body;
    }

    private static JSONObject success() {
        JSONObject body = new JSONObject();
        body.put("success", true);
        return body;
    }

    // endregion

    // region small helpers

    private static long id(JSONObject o) {
        return o == null ? 0 : o.getLongValue("id");
    }

    private static String str(Object o) {
        return o == null ? "" : o.toString().trim();
    }

    private static long toLong(Object o) {
        try {
            return o == null ? 0 : (long) Double.parseDouble(o.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double toDouble(Object o) {
        try {
            return o == null ? 0 : Double.parseDouble(o.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Object number(Object o) {
        double d = toDouble(o);
        return d == Math.rint(d) ? (Object) (long) d : (Object) d;
    }

    private static long startOfDay(long seconds) {
        return seconds - Math.floorMod(seconds, 86400L);
    }

    private static long epochDay(LocalDate day) {
        return day.toEpochDay() * 86400L;
    }

    private static JSONArray array(Object o) {
        return o instanceof JSONArray ? (JSONArray) o : new JSONArray();
    }

    private JSONObject getOr404(String table, Object id) {
        JSONObject row = null;
        try {
            row = mStore.get(table, Long.parseLong(str(id)));
        } catch (NumberFormatException ignored) {
            // not an id
        }
        if (row == null) throw new Req.Fail(404, "Not found");
        return row;
    }

    private static JSONArray page(List<JSONObject> rows, JSONObject q, Function<JSONObject, JSONObject> view) {
        int from = 0, to = rows.size();
        if (!Req.truthy(q.get("fetch_all"))) {
            int per = q.containsKey("per") ? (int) Math.max(1, toLong(q.get("per"))) : 30;
            int page = (int) Math.max(1, toLong(q.get("page")));
            from = Math.min(rows.size(), (page - 1) * per);
            to = Math.min(rows.size(), from + per);
        }
        JSONArray out = new JSONArray();
        for (JSONObject row : rows.subList(from, to)) out.add(view.apply(row));
        return out;
    }

    private String newToken() {
        byte[] bytes = new byte[20];
        mRandom.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static String digest(String salt, String password) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void setPassword(JSONObject user, String password) {
        String salt = newToken();
        user.put("password_salt", salt);
        user.put("password_digest", digest(salt, password));
    }

    // endregion

    // region API routing

    private Object api(Req r, String a, String b, String c) {
        switch (a == null ? "" : a) {
            case "settings":
                return Store.copy(mStore.object("settings"));
            case "sync":
                return sync(r);
            case "users":
                return users(r, b, c);
            case "exercises":
                need(r, "GET");
                return b == null ? exercises(r.query) : exerciseJson(findExercise(b), false);
            case "muscle_groups":
                need(r, "GET");
                return new JSONArray(new ArrayList<>(mStore.all("muscle_groups")));
            case "workout-plans":
                need(r, "GET");
                return b == null ? plans(r) : planJson(findPlan(b), false);
            case "plans":
                need(r, "GET");
                if ("workouts".equals(b) && c != null) return planWorkoutJson(getOr404("plan_workouts", c));
                break;
            case "user_plans":
                return userPlans(r, b);
            case "workouts":
                return workouts(r, b);
            case "favorites":
                return favorites(r, b);
            case "calendar":
                need(r, "GET");
                return calendar(me(r), r.query);
            case "conversations":
                return conversations(r, b);
            case "messages":
                need(r, "POST");
                return createMessage(me(r), r.body.getJSONObject("message"));
            case "clients":
                need(r, "GET");
                return clients(me(r));
            case "groups":
                need(r, "GET");
                return groups(r);
            case "notifications":
                need(r, "GET");
                return "mark_read".equals(b) ? markRead(me(r), r.query) : notifications(me(r));
            case "sm":
                need(r, "GET");
                if ("search".equals(b)) return search(r.query);
                break;
            case "badges":
                need(r, "GET");
                return badges(r.query);
            default:
                break;
        }
        throw new Req.Fail(404, "Not found");
    }

    private JSONObject userByToken(String token) {
        if (token == null || token.isEmpty()) return null;
        return mStore.first("users", u -> token.equals(u.getString("auth_token")));
    }

    private JSONObject me(Req r) {
        JSONObject user = userByToken(r.token);
        if (user == null) throw new Req.Fail(401, "Unauthorized: sign in first");
        return user;
    }

    private JSONObject userByEmail(String email) {
        return mStore.first("users", u -> str(email).equalsIgnoreCase(u.getString("email")));
    }

    // endregion

    // region users, auth, settings

    private Object users(Req r, String b, String c) {
        if (b == null) {
            if (r.method.equals("POST")) return register(r.body.getJSONObject("user"));
            need(r, "GET");
            JSONObject me = me(r);
            List<Long> ids = Req.ids(r.query.get("with_ids"));
            return page(mStore.where("users", u -> ids.isEmpty() || ids.contains(id(u))), r.query,
                    u -> userJson(u, u == me));
        }
        switch (b) {
            case "sign_in":
                need(r, "POST");
                return signIn(r.body);
            case "password":
                need(r, "POST");
                return recover(r.body);
            case "start_trial":
                need(r, "POST");
                me(r);
                return refusal("Free trials are not offered; premium comes with a purchase.");
            case "settings":
                need(r, "GET");
                return userSettings(me(r));
            case "update_settings":
                need(r, "POST");
                return updateSettings(me(r), r.body);
            case "register_device":
                return registerDevice(me(r), r.query);
            default:
                break;
        }
        JSONObject user = getOr404("users", b);
        if (c == null && r.method.equals("GET")) return userJson(user, user == userByToken(r.token));
        if (c == null && r.method.equals("PUT")) return updateUser(r, me(r), user);
        if ("workout_exercises".equals(c) && r.method.equals("GET")) {
            if (!canSee(me(r), user)) throw new Req.Fail(403, "This profile is private");
            return history(user, r.query);
        }
        throw new Req.Fail(404, "Not found");
    }

    private Object register(JSONObject in) {
        if (in == null) in = new JSONObject();
        String email = str(in.get("email")).toLowerCase();
        String nickname = str(in.get("nickname"));
        String password = in.getString("password") == null ? "" : in.getString("password");
        List<String> errors = new ArrayList<>();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) errors.add("Email is invalid.");
        else if (userByEmail(email) != null) errors.add("Email has already been taken.");
        if (nickname.isEmpty()) errors.add("Nickname can't be blank.");
        else if (mStore.first("users", u -> nickname.equalsIgnoreCase(u.getString("nickname"))) != null) {
            errors.add("Nickname has already been taken.");
        }
        if (password.length() < 6) errors.add("Password is too short (minimum is 6 characters).");
        if (!errors.isEmpty()) return refusal(errors.toArray(new String[0]));

        JSONObject user = new JSONObject();
        user.put("email", email);
        user.put("nickname", nickname);
        for (String key : Arrays.asList("first_name", "last_name", "gender", "about_me", "location", "zip_code")) {
            user.put(key, "");
        }
        user.put("time_zone", "UTC");
        user.put("privacy_level", 1);
        user.put("is_trainer", false);
        user.put("premium", false);
        user.put("uses_metric", false);
        user.put("receive_newsletter", true);
        user.put("trainer_ids", new JSONArray());
        user.put("rep_maxes", new JSONArray());
        user.put("auth_token", newToken());
        setPassword(user, password);
        mStore.insert("users", user);
        JSONObject out = userJson(user, true);
        out.put("success", true);
        return out;
    }

    private Object signIn(JSONObject in) {
        if (in.containsKey("fb_auth_token")) return refusal("Facebook sign-in is not available.");
        JSONObject user = userByEmail(in.getString("email"));
        String password = in.getString("password");
        if (user == null || password == null
                || !digest(user.getString("password_salt"), password).equals(user.getString("password_digest"))) {
            return refusal("Invalid email or password.");
        }
        if (str(user.get("auth_token")).isEmpty()) user.put("auth_token", newToken());
        JSONObject out = userJson(user, true);
        out.put("success", true);
        return out;
    }

    private Object recover(JSONObject in) {
        JSONObject user = userByEmail(in.getString("email"));
        if (user == null) return refusal("No account uses that email address.");
        JSONObject reset = new JSONObject();
        reset.put("user_id", id(user));
        reset.put("token", newToken());
        mStore.insert("password_resets", reset);
        JSONObject out = success();
        out.put("message", "Instructions to reset your password were sent to " + user.getString("email") + ".");
        return out;
    }

    private JSONObject userJson(JSONObject u, boolean self) {
        JSONObject j = Store.copy(u);
        for (String key : Arrays.asList("password_digest", "password_salt", "notification_settings", "profile_image_path")) {
            j.remove(key);
        }
        if (!self) {
            for (String key : Arrays.asList("auth_token", "email", "rk_access_token", "zip_code")) j.remove(key);
        }
        JSONObject stats = stats(u);
        j.putAll(stats);
        long points = stats.getLongValue("points");
        j.put("level", 1 + points / 1000);
        j.put("points_until_next_level", 1000 - points % 1000);
        j.put("level_completion", (points % 1000) / 1000f);
        long better = mStore.where("users", o -> stats(o).getLongValue("points") > points).size();
        j.put("rank", better + 1);
        JSONArray badges = new JSONArray();
        for (JSONObject badge : mStore.all("badges")) {
            if (stats.getDoubleValue(badge.getString("stat")) >= badge.getDoubleValue("threshold")) badges.add(id(badge));
        }
        j.put("badges", badges);
        j.put("num_badges", badges.size());
        j.put("last_badge_id", badges.isEmpty() ? 0 : badges.get(badges.size() - 1));
        j.put("premium", u.getBooleanValue("premium") ? 1 : 0);
        j.put("is_trainer", u.getBooleanValue("is_trainer"));
        JSONObject plan = null;
        for (JSONObject up : mStore.where("user_plans", p -> p.getLongValue("user_id") == id(u) && p.getBooleanValue("active"))) {
            plan = up;
        }
        j.put("workout_plan_id", plan == null ? 0 : plan.getLongValue("workout_plan_id"));
        j.put("profile_image", profileImage(u));
        return j;
    }

    private JSONObject stats(JSONObject user) {
        long workouts = 0, points = 0;
        double weight = 0, calories = 0, distance = 0;
        for (JSONObject w : mStore.where("workouts", w -> w.getLongValue("user_id") == id(user))) {
            workouts++;
            points += w.getLongValue("total_points");
            weight += w.getDoubleValue("total_weight");
            calories += w.getDoubleValue("total_calories");
            distance += w.getDoubleValue("total_distance");
        }
        JSONObject stats = new JSONObject();
        stats.put("num_workouts", workouts);
        stats.put("points", points);
        stats.put("total_weight", Math.round(weight));
        stats.put("total_calories", Math.round(calories));
        stats.put("total_cardio", Math.round(distance));
        return stats;
    }

    private static String profileImage(JSONObject user) {
        String path = user.getString("profile_image_path");
        return WEB_BASE + (path != null ? path : "/images/users/" + id(user) + "-thumb.png");
    }

    private Object updateUser(Req r, JSONObject me, JSONObject user) {
        if (me != user) throw new Req.Fail(403, "You can only edit your own profile.");
        JSONObject in = r.body.getJSONObject("user");
        if (in == null) in = new JSONObject();
        if (in.containsKey("email")) {
            String email = str(in.get("email")).toLowerCase();
            JSONObject owner = userByEmail(email);
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return refusal("Email is invalid.");
            if (owner != null && owner != user) return refusal("Email has already been taken.");
        }
        if (in.containsKey("nickname")) {
            String nickname = str(in.get("nickname"));
            JSONObject owner = mStore.first("users", u -> nickname.equalsIgnoreCase(u.getString("nickname")));
            if (nickname.isEmpty()) return refusal("Nickname can't be blank.");
            if (owner != null && owner != user) return refusal("Nickname has already been taken.");
        }
        for (String key : in.keySet()) {
            if (USER_TEXT.contains(key)) user.put(key, key.equals("email") ? str(in.get(key)).toLowerCase() : str(in.get(key)));
            if (USER_NUMBERS.contains(key)) user.put(key, number(in.get(key)));
            if (USER_FLAGS.contains(key)) user.put(key, Req.truthy(in.get(key)));
        }
        byte[] image = r.files.get("user[profile_image]");
        if (image != null && image.length > 0) {
            String path = "/images/users/" + id(user) + "/" + mStore.nextId("uploads") + ".jpg";
            mUploads.put(path, image);
            user.put("profile_image_path", path);
        }
        mStore.touch(user);
        JSONObject out = success();
        out.put("user", userJson(user, true));
        return out;
    }

    private JSONObject userSettings(JSONObject user) {
        JSONObject settings = user.getJSONObject("notification_settings");
        if (settings == null) {
            settings = new JSONObject();
            for (String flag : SETTING_FLAGS) settings.put(flag, !flag.equals("weighttraining_staff_emails"));
            user.put("notification_settings", settings);
        }
        return settings;
    }

    private Object updateSettings(JSONObject user, JSONObject in) {
        JSONObject settings = userSettings(user);
        for (String flag : SETTING_FLAGS) {
            if (in.containsKey(flag)) settings.put(flag, Req.truthy(in.get(flag)));
        }
        JSONObject out = success();
        out.putAll(settings);
        return out;
    }

    private Object registerDevice(JSONObject user, JSONObject q) {
        String token = str(q.get("device_token"));
        if (token.isEmpty()) return refusal("device_token is missing.");
        JSONObject device = mStore.first("devices", d -> token.equals(d.getString("device_token")));
        if (device == null) device = mStore.insert("devices", new JSONObject());
        device.put("device_token", token);
        device.put("user_id", id(user));
        device.put("platform", str(q.get("platform")));
        mStore.touch(device);
        return success();
    }

    private boolean canSee(JSONObject viewer, JSONObject owner) {
        return viewer == owner || owner.getIntValue("privacy_level") != 0 || Req.ids(owner.get("trainer_ids")).contains(id(viewer));
    }

    private boolean canEdit(JSONObject me, JSONObject owner) {
        return me == owner || Req.ids(owner.get("trainer_ids")).contains(id(me));
    }

    private Object sync(Req r) {
        need(r, "GET");
        me(r);
        long since = toLong(r.query.get("if-modified-since"));
        JSONArray exercises = new JSONArray();
        for (JSONObject e : mStore.where("exercises", e -> e.getLongValue("updated_at") > since)) exercises.add(id(e));
        JSONArray plans = new JSONArray();
        for (JSONObject p : mStore.all("workout_plans")) {
            boolean changed = p.getLongValue("updated_at") > since;
            for (JSONObject w : planWorkouts(p)) changed |= w.getLongValue("updated_at") > since;
            if (changed) plans.add(id(p));
        }
        JSONObject out = new JSONObject();
        out.put("exercises", exercises);
        out.put("plans", plans);
        out.put("server_time", Store.now());
        return out;
    }

    // endregion

    // region exercises and plans

    private JSONObject findExercise(String idOrSlug) {
        JSONObject e = mStore.first("exercises", x -> str(x.get("id")).equals(idOrSlug) || idOrSlug.equals(x.getString("slug")));
        if (e == null) throw new Req.Fail(404, "No such exercise");
        return e;
    }

    private JSONArray exercises(JSONObject q) {
        List<Long> ids = Req.ids(q.get("with_ids"));
        long group = toLong(q.get("muscle_group_id"));
        List<JSONObject> rows = mStore.where("exercises", e -> (ids.isEmpty() || ids.contains(id(e)))
                && (group == 0 || Req.ids(e.get("muscle_group_ids")).contains(group)));
        rows.sort(Comparator.comparing(e -> e.getString("name")));
        boolean summary = Req.truthy(q.get("summary"));
        return page(rows, q, e -> exerciseJson(e, summary));
    }

    private JSONObject exerciseJson(JSONObject e, boolean summary) {
        JSONObject j = new JSONObject();
        if (summary) {
            for (String key : EXERCISE_SUMMARY) j.put(key, e.get(key));
        } else {
            j = Store.copy(e);
            JSONArray groups = new JSONArray();
            for (Long groupId : Req.ids(e.get("muscle_group_ids"))) {
                JSONObject group = mStore.get("muscle_groups", groupId);
                if (group != null) groups.add(group.getString("common_name"));
            }
            j.put("muscle_groups", groups);
            j.put("youtube_url", "https://www.youtube.com/watch?v=" + e.getString("youtube_id"));
            j.put("video_embed_url", WEB_BASE + "/exercises/" + e.getString("slug") + "/video");
            j.put("type_string", String.join(", ", array(e.get("types")).toJavaList(String.class)));
        }
        j.put("link", WEB_BASE + "/exercises/" + e.getString("slug"));
        j.put("thumbnail", WEB_BASE + "/images/exercises/" + e.getString("slug") + ".png");
        return j;
    }

    private JSONObject findPlan(String idOrSlug) {
        JSONObject p = mStore.first("workout_plans", x -> str(x.get("id")).equals(idOrSlug) || idOrSlug.equals(x.getString("slug")));
        if (p == null) throw new Req.Fail(404, "No such workout plan");
        return p;
    }

    private List<JSONObject> planWorkouts(JSONObject plan) {
        List<JSONObject> rows = mStore.where("plan_workouts", w -> w.getLongValue("workout_plan_id") == id(plan));
        rows.sort(Comparator.comparing((JSONObject w) -> w.getLongValue("group_id"))
                .thenComparing(w -> w.getLongValue("sort_order")).thenComparing(BackendServer::id));
        return rows;
    }

    private JSONArray plans(Req r) {
        JSONObject q = r.query;
        List<Long> ids = Req.ids(q.get("with_ids"));
        List<JSONObject> rows;
        if (!ids.isEmpty()) {
            rows = mStore.where("workout_plans", p -> ids.contains(id(p)));
        } else if (Req.truthy(q.get("for_user"))) {
            JSONObject me = me(r);
            List<Long> mine = new ArrayList<>();
            // The plans the user follows now; a stopped plan is no longer theirs.
            for (JSONObject up : mStore.where("user_plans", p -> p.getLongValue("user_id") == id(me) && p.getBooleanValue("active"))) {
                mine.add(up.getLongValue("workout_plan_id"));
            }
            rows = mStore.where("workout_plans", p -> mine.contains(id(p)));
        } else {
            rows = mStore.all("workout_plans");
        }
        boolean summary = Req.truthy(q.get("summary_only"));
        return page(rows, q, p -> planJson(p, summary));
    }

    private JSONObject planJson(JSONObject p, boolean summary) {
        JSONObject j = Store.copy(p);
        String slug = p.getString("slug");
        j.put("premium", p.getBooleanValue("premium") ? 1 : 0);
        j.put("link", WEB_BASE + "/workout-plans/" + slug);
        j.put("small_plan_image", WEB_BASE + "/images/plans/" + slug + "-small.png");
        j.put("large_plan_image", WEB_BASE + "/images/plans/" + slug + "-large.png");
        JSONArray workouts = new JSONArray();
        for (JSONObject w : planWorkouts(p)) {
            if (summary) {
                JSONObject s = new JSONObject();
                for (String key : Arrays.asList("id", "workout_plan_id", "name", "group_id", "sort_order")) s.put(key, w.get(key));
                workouts.add(s);
            } else {
                workouts.add(planWorkoutJson(w));
            }
        }
        j.put("workouts", workouts);
        return j;
    }

    private JSONObject planWorkoutJson(JSONObject w) {
        JSONObject j = Store.copy(w);
        boolean special = false;
        for (Object o : array(j.get("blocks"))) {
            JSONObject block = (JSONObject) o;
            special |= !str(block.get("block_type")).isEmpty() && !"normal".equals(block.getString("block_type"));
            for (Object x : array(block.get("exercises"))) {
                JSONObject ex = (JSONObject) x;
                JSONObject exercise = mStore.get("exercises", ex.getLongValue("exercise_id"));
                ex.put("plan_workout_id", id(w));
                if (exercise != null && !ex.containsKey("name")) ex.put("name", exercise.getString("name"));
                if (exercise != null && !ex.containsKey("fields")) ex.put("fields", fields(exercise));
            }
        }
        j.put("has_special_blocks", special);
        JSONObject plan = mStore.get("workout_plans", w.getLongValue("workout_plan_id"));
        j.put("link", WEB_BASE + "/workout-plans/" + (plan == null ? "" : plan.getString("slug")));
        return j;
    }

    private static JSONArray fields(JSONObject exercise) {
        JSONArray fields = new JSONArray();
        for (String field : Arrays.asList("reps", "weight", "time", "distance")) {
            if (exercise.getBooleanValue(field)) fields.add(field);
        }
        return fields;
    }

    // endregion

    // region user plans

    private Object userPlans(Req r, String b) {
        JSONObject me = me(r);
        if (b == null && r.method.equals("GET")) {
            JSONObject user = r.query.containsKey("user_id") ? getOr404("users", r.query.get("user_id")) : me;
            if (!canSee(me, user)) throw new Req.Fail(403, "This profile is private");
            long userId = id(user);
            boolean current = Req.truthy(r.query.get("current"));
            JSONArray out = new JSONArray();
            out.addAll(mStore.where("user_plans", p -> p.getLongValue("user_id") == userId && (!current || p.getBooleanValue("active"))));
            return out;
        }
        if (b == null && r.method.equals("POST")) return createUserPlan(me, r.body);
        if (b != null && r.method.equals("DELETE")) {
            JSONObject up = getOr404("user_plans", b);
            if (up.getLongValue("user_id") != id(me)) throw new Req.Fail(404, "Not found");
            up.put("active", false);
            up.put("stopped_at", Store.now());
            mStore.touch(up);
            return success();
        }
        throw new Req.Fail(404, "Not found");
    }

    private Object createUserPlan(JSONObject me, JSONObject body) {
        JSONObject in = body.getJSONObject("user_plan");
        if (in == null) throw new Req.Fail(422, "user_plan is missing");
        JSONObject plan = mStore.get("workout_plans", in.getLongValue("workout_plan_id"));
        if (plan == null) throw new Req.Fail(422, "No such workout plan");
        if (plan.getBooleanValue("premium") && !me.getBooleanValue("premium")) {
            throw new Req.Fail(403, "This plan is for premium members.");
        }
        long initial = in.getLongValue("initial_plan_workout_id");
        List<JSONObject> workouts = planWorkouts(plan);
        if (workouts.stream().noneMatch(w -> id(w) == initial)) {
            in.put("initial_plan_workout_id", workouts.isEmpty() ? 0 : id(workouts.get(0)));
        }
        JSONArray days = new JSONArray();
        for (Object day : array(in.get("workout_days"))) {
            String name = str(day).toLowerCase();
            if (WEEK.contains(name) && !days.contains(name)) days.add(name);
        }
        if (days.isEmpty()) throw new Req.Fail(422, "Pick at least one workout day.");

        JSONArray repMaxes = array(me.get("rep_maxes"));
        JSONObject maxes = in.getJSONObject("rep_maxes");
        if (maxes != null) {
            for (String key : maxes.keySet()) {
                String[] parts = key.split("_");
                long exerciseId = toLong(parts[0]);
                long reps = parts.length > 1 ? toLong(parts[1]) : 1;
                repMaxes.removeIf(o -> ((JSONObject) o).getLongValue("exercise_id") == exerciseId
                        && ((JSONObject) o).getLongValue("reps") == reps);
                JSONObject max = new JSONObject();
                max.put("exercise_id", exerciseId);
                max.put("reps", reps);
                max.put("weight", number(maxes.get(key)));
                repMaxes.add(max);
            }
            me.put("rep_maxes", repMaxes);
        }
        List<Long> keep = Req.ids(in.get("keep_plan_ids"));
        for (JSONObject other : mStore.where("user_plans", p -> p.getLongValue("user_id") == id(me) && p.getBooleanValue("active"))) {
            if (!keep.contains(id(other))) {
                other.put("active", false);
                other.put("stopped_at", Store.now());
                mStore.touch(other);
            }
        }
        JSONObject up = new JSONObject();
        up.put("user_id", id(me));
        up.put("workout_plan_id", id(plan));
        up.put("initial_plan_workout_id", in.getLongValue("initial_plan_workout_id"));
        up.put("active", true);
        up.put("workout_days", days);
        up.put("started_at", parseDay(in.get("started_at")));
        up.put("workout_reminders", Req.truthy(body.get("workout_reminders")));
        return mStore.insert("user_plans", up);
    }

    private static long parseDay(Object value) {
        String text = str(value);
        if (text.isEmpty()) return epochDay(LocalDate.now(ZoneOffset.UTC));
        if (text.matches("\\d+")) {
            long n = Long.parseLong(text);
            return startOfDay(n > 100000000000L ? n / 1000 : n);
        }
        if (text.matches("\\d{4}-\\d{2}-\\d{2}.*")) return epochDay(LocalDate.parse(text.substring(0, 10)));
        for (String pattern : Arrays.asList("MM/dd/yyyy", "MM/dd/yy")) {
            try {
                return epochDay(LocalDate.parse(text, DateTimeFormatter.ofPattern(pattern)));
            } catch (RuntimeException ignored) {
                // next pattern
            }
        }
        throw new Req.Fail(422, "started_at is not a date: " + text);
    }

    // endregion

    // region logged workouts

    private Object workouts(Req r, String b) {
        JSONObject me = me(r);
        if (b == null && r.method.equals("GET")) {
            List<Long> ids = Req.ids(r.query.get("with_ids"));
            long userId = r.query.containsKey("user_id") ? toLong(r.query.get("user_id")) : id(me);
            List<JSONObject> rows = mStore.where("workouts", w -> ids.isEmpty() ? w.getLongValue("user_id") == userId : ids.contains(id(w)));
            rows.removeIf(w -> !canSee(me, owner(w)));
            rows.sort(Comparator.comparing((JSONObject w) -> -w.getLongValue("workout_date"))
                    .thenComparing(w -> -w.getLongValue("logged_at")).thenComparing(w -> -id(w)));
            return page(rows, r.query, this::workoutJson);
        }
        if (b == null && r.method.equals("POST")) return saveWorkout(me, null, r.body);
        if (b == null) throw new Req.Fail(405, "Method not allowed");
        JSONObject workout = getOr404("workouts", b);
        if (r.method.equals("GET")) {
            if (!canSee(me, owner(workout))) throw new Req.Fail(403, "This workout is private");
            return workoutJson(workout);
        }
        if (r.method.equals("PUT")) return saveWorkout(me, workout, r.body);
        throw new Req.Fail(405, "Method not allowed");
    }

    private JSONObject owner(JSONObject row) {
        JSONObject user = mStore.get("users", row.getLongValue("user_id"));
        return user == null ? new JSONObject() : user;
    }

    private JSONObject saveWorkout(JSONObject me, JSONObject existing, JSONObject body) {
        JSONObject in = body.getJSONObject("workout");
        if (in == null) throw new Req.Fail(422, "workout is missing");
        long ownerId = existing != null ? existing.getLongValue("user_id") : in.getLongValue("user_id") > 0 ? in.getLongValue("user_id") : id(me);
        JSONObject owner = mStore.get("users", ownerId);
        if (owner == null) throw new Req.Fail(422, "No such user");
        if (!canEdit(me, owner)) throw new Req.Fail(403, "You can't log workouts for this user.");

        JSONObject w = existing != null ? existing : new JSONObject();
        if (existing == null) w.put("id", mStore.nextId("workouts"));
        w.put("user_id", ownerId);
        w.put("name", str(in.get("name")).isEmpty() ? "Workout" : str(in.get("name")));
        w.put("notes", str(in.get("notes")));
        w.put("workout_date", in.get("workout_date") == null ? epochDay(LocalDate.now(ZoneOffset.UTC)) : startOfDay(toLong(in.get("workout_date"))));
        w.put("logged_at", in.get("logged_at") == null ? Store.now() : toLong(in.get("logged_at")));
        w.put("time_zone", str(in.get("time_zone")).isEmpty() ? str(owner.get("time_zone")) : str(in.get("time_zone")));
        w.put("provider", str(in.get("provider")));
        w.put("completed", !in.containsKey("completed") || Req.truthy(in.get("completed")));
        w.put("body_weight", number(in.get("body_weight")));

        long planWorkoutId = toLong(in.get("plan_workout_id"));
        JSONObject planWorkout = planWorkoutId > 0 ? mStore.get("plan_workouts", planWorkoutId) : null;
        if (planWorkoutId > 0 && planWorkout == null) throw new Req.Fail(422, "No such plan workout");
        long planId = planWorkout == null ? 0 : planWorkout.getLongValue("workout_plan_id");
        w.put("plan_workout_id", planWorkoutId);
        w.put("workout_plan_id", planId);
        JSONObject userPlan = mStore.get("user_plans", toLong(in.get("user_plan_id")));
        if (userPlan == null || userPlan.getLongValue("user_id") != ownerId) {
            userPlan = mStore.first("user_plans", p -> p.getLongValue("user_id") == ownerId && p.getBooleanValue("active")
                    && planId > 0 && p.getLongValue("workout_plan_id") == planId);
        }
        w.put("user_plan_id", id(userPlan));

        long gymId = toLong(in.get("gym_id"));
        if (mStore.get("gyms", gymId) != null) w.put("gym_id", gymId);
        else w.remove("gym_id");
        if (in.get("mood") != null) w.put("mood", toLong(in.get("mood")));
        else w.remove("mood");
        JSONArray buddys = new JSONArray();
        buddys.addAll(Req.ids(in.get("buddys")));
        w.put("buddys", buddys);

        double bodyKg = toDouble(in.get("body_weight")) > 0 ? toDouble(in.get("body_weight"))
                : owner.getDoubleValue("weight") > 0 ? owner.getDoubleValue("weight") : 70;
        w.put("blocks", buildBlocks(array(in.get("blocks_attributes")), w, bodyKg));
        double weight = 0, distance = 0, calories = 0;
        long points = 0, reps = 0, time = 0;
        for (JSONObject ex : blockExercises(w)) {
            weight += ex.getDoubleValue("total_weight");
            distance += ex.getDoubleValue("total_distance");
            calories += ex.getDoubleValue("total_calories");
            points += ex.getLongValue("total_points");
            reps += ex.getLongValue("total_reps");
            time += ex.getLongValue("total_time");
        }
        long totalTime = toLong(in.get("total_workout_time"));
        w.put("total_time", totalTime > 0 ? totalTime : time);
        w.put("total_weight", weight);
        w.put("total_distance", distance);
        w.put("total_calories", Math.round(calories));
        w.put("total_points", points);
        w.put("total_reps", reps);
        if (existing == null) mStore.insert("workouts", w);
        else mStore.touch(w);
        if (Req.truthy(in.get("favorite")) && favorite(ownerId, "workout", id(w)) == null) {
            insertFavorite(ownerId, "workout", id(w));
        }
        return workoutJson(w);
    }

    private static List<JSONObject> blockExercises(JSONObject workout) {
        List<JSONObject> rows = new ArrayList<>();
        for (Object block : array(workout.get("blocks"))) {
            for (Object ex : array(((JSONObject) block).get("exercises"))) rows.add((JSONObject) ex);
        }
        return rows;
    }

    private static double best(JSONObject set, List<String> fields) {
        String key = fields.contains("weight") ? "weight" : fields.contains("reps") ? "reps" : fields.contains("distance") ? "distance" : "time";
        return set.getDoubleValue(key);
    }

    private JSONArray buildBlocks(JSONArray blocksIn, JSONObject workout, double bodyKg) {
        JSONArray blocks = new JSONArray();
        for (Object o : blocksIn) {
            JSONObject in = (JSONObject) o;
            JSONObject block = new JSONObject();
            block.put("name", str(in.get("name")));
            block.put("rounds", toLong(in.get("rounds")));
            block.put("time", toLong(in.get("time")));
            block.put("block_type", str(in.get("block_type")));
            JSONArray exercises = new JSONArray();
            for (Object x : array(in.get("exercises_attributes"))) {
                exercises.add(buildExercise((JSONObject) x, workout, bodyKg));
            }
            block.put("exercises", exercises);
            blocks.add(block);
        }
        return blocks;
    }

    private JSONObject buildExercise(JSONObject in, JSONObject workout, double bodyKg) {
        JSONObject exercise = mStore.get("exercises", in.getLongValue("exercise_id"));
        if (exercise == null) throw new Req.Fail(422, "No such exercise: " + in.get("exercise_id"));
        JSONArray fields = in.get("fields") instanceof JSONArray && !in.getJSONArray("fields").isEmpty()
                ? in.getJSONArray("fields") : fields(exercise);
        List<String> fieldNames = fields.toJavaList(String.class);

        // the user's best value of this exercise in earlier workouts, for personal records
        double before = 0;
        for (JSONObject other : mStore.where("workouts", x -> x.getLongValue("user_id") == workout.getLongValue("user_id")
                && id(x) != id(workout) && x.getLongValue("workout_date") < workout.getLongValue("workout_date"))) {
            for (JSONObject ex : blockExercises(other)) {
                if (ex.getLongValue("exercise_id") != id(exercise)) continue;
                for (Object s : array(ex.get("workout_exercise_sets"))) before = Math.max(before, best((JSONObject) s, fieldNames));
            }
        }
        JSONArray sets = new JSONArray();
        long reps = 0, time = 0, points = 0;
        double weight = 0, distance = 0, top = 0;
        JSONArray setsIn = array(in.get("workout_exercise_sets_attributes"));
        for (int i = 0; i < setsIn.size(); i++) {
            JSONObject s = setsIn.getJSONObject(i);
            JSONObject set = new JSONObject();
            long setReps = toLong(s.get("reps"));
            double setWeight = toDouble(s.get("weight"));
            long setTime = toLong(s.get("time"));
            double setDistance = toDouble(s.get("distance"));
            long setPoints = setReps + (long) (setReps * setWeight / 10) + setTime / 30 + (long) (setDistance * 10);
            set.put("index", i + 1);
            set.put("reps", setReps);
            set.put("weight", setWeight);
            set.put("time", setTime);
            set.put("distance", setDistance);
            set.put("distance_measurement", str(s.get("distance_measurement")));
            set.put("fields", fields);
            set.put("total_weight", setReps * setWeight);
            set.put("total_points", setPoints);
            set.put("pr", best(set, fieldNames) > before && best(set, fieldNames) > 0);
            top = Math.max(top, best(set, fieldNames));
            reps += setReps;
            time += setTime;
            weight += setReps * setWeight;
            distance += setDistance;
            points += setPoints;
            sets.add(set);
        }
        boolean marked = false;
        for (Object o : sets) {
            JSONObject set = (JSONObject) o;
            boolean sr = !marked && top > 0 && best(set, fieldNames) == top;
            set.put("sr", sr);
            marked |= sr;
        }
        double calories = toDouble(in.get("calories"));
        if (calories <= 0) {
            double activeSeconds = time + reps * exercise.getDoubleValue("average_rep_time");
            calories = exercise.getDoubleValue("met") * bodyKg * activeSeconds / 3600;
        }
        JSONObject ex = new JSONObject();
        ex.put("id", mStore.nextId("workout_exercises"));
        ex.put("workout_id", id(workout));
        ex.put("exercise_id", id(exercise));
        ex.put("name", exercise.getString("name"));
        ex.put("notes", str(in.get("notes")));
        ex.put("rest", toLong(in.get("rest")));
        ex.put("fields", fields);
        ex.put("calories", Math.round(calories));
        ex.put("total_calories", Math.round(calories));
        ex.put("total_points", points);
        ex.put("total_reps", reps);
        ex.put("total_time", time);
        ex.put("total_weight", weight);
        ex.put("total_distance", distance);
        ex.put("workout_exercise_sets", sets);
        return ex;
    }

    private JSONObject workoutJson(JSONObject w) {
        JSONObject j = Store.copy(w);
        j.put("favorite", favorite(w.getLongValue("user_id"), "workout", id(w)) != null);
        j.put("link", WEB_BASE + "/workouts/" + id(w));
        j.put("image_url", WEB_BASE + "/images/workouts/" + id(w) + ".png");
        JSONObject gym = mStore.get("gyms", w.getLongValue("gym_id"));
        if (gym != null) j.put("gym", Store.copy(gym));
        boolean special = false;
        for (Object block : array(w.get("blocks"))) {
            String type = str(((JSONObject) block).get("block_type"));
            special |= !type.isEmpty() && !type.equals("normal");
        }
        j.put("has_special_blocks", special);
        return j;
    }

    private JSONArray history(JSONObject user, JSONObject q) {
        Long exerciseId = q.containsKey("exercise_id") ? (Long) id(findExercise(str(q.get("exercise_id")))) : null;
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject w : mStore.where("workouts", x -> x.getLongValue("user_id") == id(user))) {
            for (JSONObject ex : blockExercises(w)) {
                if (exerciseId != null && ex.getLongValue("exercise_id") != exerciseId) continue;
                JSONObject row = Store.copy(ex);
                row.put("workout_date", w.get("workout_date"));
                row.put("logged_at", w.get("logged_at"));
                row.put("workout_name", w.get("name"));
                row.put("user_id", id(user));
                rows.add(row);
            }
        }
        Comparator<JSONObject> order = Comparator.comparing((JSONObject x) -> x.getLongValue("workout_date"))
                .thenComparing(x -> x.getLongValue("logged_at")).thenComparing(BackendServer::id);
        JSONObject ransack = q.getJSONObject("q");
        boolean ascending = ransack != null && str(ransack.get("s")).endsWith("asc");
        rows.sort(ascending ? order : order.reversed());
        return page(rows, q, x -> x);
    }

    // endregion

    // region favorites

    private JSONObject favorite(long userId, String type, long targetId) {
        return mStore.first("favorites", f -> f.getLongValue("user_id") == userId
                && type.equals(f.getString("favoriteable_type")) && f.getLongValue("favoriteable_id") == targetId);
    }

    private JSONObject insertFavorite(long userId, String type, long targetId) {
        JSONObject f = new JSONObject();
        f.put("user_id", userId);
        f.put("favoriteable_type", type);
        f.put("favoriteable_id", targetId);
        return mStore.insert("favorites", f);
    }

    private JSONObject favoriteJson(JSONObject f) {
        JSONObject j = Store.copy(f);
        JSONObject target = mStore.get("exercise".equals(f.getString("favoriteable_type")) ? "exercises" : "workouts",
                f.getLongValue("favoriteable_id"));
        j.put("name", target == null ? "" : target.getString("name"));
        return j;
    }

    private Object favorites(Req r, String b) {
        JSONObject me = me(r);
        if (b == null && r.method.equals("GET")) {
            long userId = r.query.containsKey("user_id") ? toLong(r.query.get("user_id")) : id(me);
            String type = str(r.query.get("type"));
            return page(mStore.where("favorites", f -> f.getLongValue("user_id") == userId
                    && (type.isEmpty() || type.equals(f.getString("favoriteable_type")))), r.query, this::favoriteJson);
        }
        if (b == null && r.method.equals("POST")) {
            String type = str(r.body.get("favorite_type"));
            long targetId;
            if (type.equals("exercise")) targetId = id(findExercise(str(r.body.get("favorite_id"))));
            else if (type.equals("workout")) targetId = id(getOr404("workouts", r.body.get("favorite_id")));
            else throw new Req.Fail(422, "favorite_type must be exercise or workout");
            JSONObject f = favorite(id(me), type, targetId);
            return favoriteJson(f != null ? f : insertFavorite(id(me), type, targetId));
        }
        if (b != null && r.method.equals("DELETE")) {
            JSONObject f = getOr404("favorites", b);
            if (f.getLongValue("user_id") != id(me)) throw new Req.Fail(404, "Not found");
            mStore.remove("favorites", id(f));
            return success();
        }
        throw new Req.Fail(405, "Method not allowed");
    }

    // endregion

    // region calendar

    private JSONArray calendar(JSONObject me, JSONObject q) {
        long today = epochDay(LocalDate.now(ZoneOffset.UTC));
        long start = q.containsKey("start") ? startOfDay(toLong(q.get("start"))) : today - 7 * 86400L;
        long end = q.containsKey("end") ? toLong(q.get("end")) : today + 30 * 86400L;
        List<String> types = q.containsKey("object_type") ? Arrays.asList(str(q.get("object_type")).split(","))
                : Arrays.asList("workout", "logged-workout");
        List<JSONObject> owners = new ArrayList<>();
        JSONObject user = q.containsKey("user_id") ? getOr404("users", q.get("user_id")) : me;
        if (!canSee(me, user)) throw new Req.Fail(403, "This profile is private");
        owners.add(user);
        JSONObject ransack = q.getJSONObject("q");
        if (ransack != null && Req.truthy(ransack.get("platform")) && me.getBooleanValue("is_trainer")) {
            owners.addAll(mStore.where("users", u -> u != user && Req.ids(u.get("trainer_ids")).contains(id(me))));
        }
        List<JSONObject> events = new ArrayList<>();
        for (JSONObject owner : owners) {
            if (types.contains("workout")) scheduled(owner, start, end, events);
            if (types.contains("logged-workout")) {
                for (JSONObject w : mStore.where("workouts", x -> x.getLongValue("user_id") == id(owner)
                        && x.getLongValue("workout_date") >= start && x.getLongValue("workout_date") <= end)) {
                    JSONObject data = new JSONObject();
                    data.put("plan_workout_id", w.getLongValue("plan_workout_id"));
                    data.put("total_points", w.getLongValue("total_points"));
                    events.add(event(owner, w, "logged-workout", WEB_BASE + "/images/workouts/" + id(w) + ".png",
                            w.getLongValue("workout_date"), data));
                }
            }
        }
        events.sort(Comparator.comparing((JSONObject e) -> e.getLongValue("date")).thenComparing(e -> e.getString("object_type")));
        return new JSONArray(new ArrayList<>(events));
    }

    private void scheduled(JSONObject owner, long start, long end, List<JSONObject> events) {
        for (JSONObject up : mStore.where("user_plans", p -> p.getLongValue("user_id") == id(owner) && p.getBooleanValue("active"))) {
            JSONObject plan = mStore.get("workout_plans", up.getLongValue("workout_plan_id"));
            List<String> days = array(up.get("workout_days")).toJavaList(String.class);
            if (plan == null || days.isEmpty()) continue;
            List<JSONObject> workouts = planWorkouts(plan);
            int next = 0;
            for (int i = 0; i < workouts.size(); i++) {
                if (id(workouts.get(i)) == up.getLongValue("initial_plan_workout_id")) next = i;
            }
            LocalDate day = LocalDate.ofEpochDay(up.getLongValue("started_at") / 86400L);
            while (next < workouts.size() && epochDay(day) <= end) {
                if (days.contains(WEEK.get(day.getDayOfWeek().getValue() - 1))) {
                    JSONObject w = workouts.get(next++);
                    if (epochDay(day) >= start) {
                        JSONObject data = new JSONObject();
                        data.put("plan_workout_id", id(w));
                        data.put("workout_plan_id", id(plan));
                        data.put("user_plan_id", id(up));
                        events.add(event(owner, w, "workout", WEB_BASE + "/images/plans/" + plan.getString("slug") + "-small.png",
                                epochDay(day), data));
                    }
                }
                day = day.plusDays(1);
            }
        }
    }

    private static JSONObject event(JSONObject owner, JSONObject object, String type, String image, long date, JSONObject data) {
        JSONObject e = new JSONObject();
        e.put("owner_id", id(owner));
        e.put("object_id", id(object));
        e.put("object_type", type);
        e.put("text", object.getString("name"));
        e.put("image", image);
        e.put("date", date);
        e.put("data", data);
        return e;
    }

    // endregion

    // region conversations, messages, notifications

    private JSONObject conversationJson(JSONObject c) {
        JSONObject j = Store.copy(c);
        List<JSONObject> messages = mStore.where("messages", m -> m.getLongValue("conversation_id") == id(c));
        messages.sort(Comparator.comparing((JSONObject m) -> m.getLongValue("created_at")).thenComparing(BackendServer::id));
        j.put("messages", new JSONArray(new ArrayList<>(messages)));
        return j;
    }

    private Object conversations(Req r, String b) {
        JSONObject me = me(r);
        if (b == null) {
            need(r, "GET");
            List<JSONObject> rows = mStore.where("conversations", c -> Req.ids(c.get("participants")).contains(id(me)));
            rows.sort(Comparator.comparing((JSONObject c) -> -c.getLongValue("updated_at")).thenComparing(c -> -id(c)));
            JSONArray out = new JSONArray();
            for (JSONObject c : rows) out.add(conversationJson(c));
            return out;
        }
        JSONObject c = getOr404("conversations", b);
        List<Long> participants = Req.ids(c.get("participants"));
        if (!participants.contains(id(me))) throw new Req.Fail(404, "Not found");
        switch (r.method) {
            case "GET":
                return conversationJson(c);
            case "PUT": {
                JSONObject message = r.body.getJSONObject("message");
                String text = message == null ? "" : str(message.get("body"));
                if (text.isEmpty()) throw new Req.Fail(422, "The message is empty.");
                addMessage(c, me, text);
                return conversationJson(c);
            }
            case "DELETE": {
                participants.remove(id(me));
                c.put("participants", participants);
                if (participants.isEmpty()) {
                    mStore.remove("conversations", id(c));
                    for (JSONObject m : mStore.where("messages", m -> m.getLongValue("conversation_id") == id(c))) {
                        mStore.remove("messages", id(m));
                    }
                }
                return success();
            }
            default:
                throw new Req.Fail(405, "Method not allowed");
        }
    }

    private void addMessage(JSONObject conversation, JSONObject sender, String body) {
        JSONObject message = new JSONObject();
        message.put("conversation_id", id(conversation));
        message.put("sender_id", id(sender));
        message.put("body", body);
        mStore.insert("messages", message);
        mStore.touch(conversation);
        for (Long userId : Req.ids(conversation.get("participants"))) {
            if (userId == id(sender)) continue;
            notify(userId, id(sender), "message", "New message",
                    sender.getString("nickname") + ": " + body, WEB_BASE + "/conversations/" + id(conversation));
        }
    }

    private Object createMessage(JSONObject me, JSONObject in) {
        if (in == null) throw new Req.Fail(422, "message is missing");
        String body = str(in.get("body"));
        String receiver = str(in.get("receiver_id"));
        if (body.isEmpty()) throw new Req.Fail(422, "The message is empty.");
        JSONArray participants = new JSONArray();
        participants.add(id(me));
        if (receiver.endsWith("_g")) {
            JSONObject group = mStore.get("groups", toLong(receiver.substring(0, receiver.length() - 2)));
            if (group == null) throw new Req.Fail(422, "No such group");
            for (Long member : Req.ids(group.get("member_ids"))) if (!participants.contains(member)) participants.add(member);
        } else {
            JSONObject user = mStore.get("users", toLong(receiver));
            if (user == null) throw new Req.Fail(422, "No such receiver");
            if (!participants.contains(id(user))) participants.add(id(user));
        }
        JSONObject c = new JSONObject();
        c.put("subject", str(in.get("subject")).isEmpty() ? "(no subject)" : str(in.get("subject")));
        c.put("participants", participants);
        mStore.insert("conversations", c);
        addMessage(c, me, body);
        return conversationJson(c);
    }

    private void notify(long userId, long fromId, String type, String header, String text, String link) {
        // Epoch seconds, as the app reads them; one apart at least, as marking read takes a time range.
        mLastNotificationTime = Math.max(Store.now(), mLastNotificationTime + 1);
        JSONObject n = new JSONObject();
        n.put("user_id", userId);
        n.put("from_user_id", fromId);
        n.put("time", mLastNotificationTime);
        n.put("read", false);
        n.put("type", type);
        n.put("header", header);
        n.put("string", text);
        n.put("display", text);
        n.put("awardtext", "");
        n.put("link", link);
        n.put("level", 0);
        mStore.insert("notifications", n);
    }

    private JSONArray notifications(JSONObject me) {
        List<JSONObject> rows = mStore.where("notifications", n -> n.getLongValue("user_id") == id(me) && !n.getBooleanValue("read"));
        rows.sort(Comparator.comparing((JSONObject n) -> -n.getLongValue("time")));
        JSONArray out = new JSONArray();
        for (JSONObject n : rows) {
            JSONObject j = Store.copy(n);
            j.put("userimage", WEB_BASE.substring("http:".length()) + "/images/users/" + n.getLongValue("from_user_id") + "-thumb.png");
            out.add(j);
        }
        return out;
    }

    private Object markRead(JSONObject me, JSONObject q) {
        long a = toLong(q.get("timestamp")), b = q.containsKey("end") ? toLong(q.get("end")) : a;
        long from = Math.min(a, b), to = Math.max(a, b);
        int marked = 0;
        for (JSONObject n : mStore.where("notifications", n -> n.getLongValue("user_id") == id(me)
                && n.getLongValue("time") >= from && n.getLongValue("time") <= to && !n.getBooleanValue("read"))) {
            n.put("read", true);
            mStore.touch(n);
            marked++;
        }
        JSONObject out = success();
        out.put("marked", marked);
        return out;
    }

    // endregion

    // region clients, groups, search, badges

    private JSONArray clients(JSONObject me) {
        JSONArray out = new JSONArray();
        if (!me.getBooleanValue("is_trainer")) return out;
        for (JSONObject u : mStore.where("users", u -> Req.ids(u.get("trainer_ids")).contains(id(me)))) {
            JSONObject client = new JSONObject();
            client.put("client_id", id(u));
            client.put("user_id", id(u));
            client.put("first_name", str(u.get("first_name")));
            client.put("last_name", str(u.get("last_name")));
            client.put("client_name", str(u.get("nickname")));
            client.put("client_app_image", profileImage(u));
            client.put("created_at", u.get("created_at"));
            client.put("updated_at", u.get("updated_at"));
            out.add(client);
        }
        return out;
    }

    private JSONArray groups(Req r) {
        boolean mine = Req.truthy(r.query.get("for_user")) || Req.truthy(r.query.get("reload"));
        JSONObject me = mine ? me(r) : userByToken(r.token);
        List<JSONObject> rows = mStore.where("groups", g -> mine ? Req.ids(g.get("member_ids")).contains(id(me)) : g.getBooleanValue("public"));
        return page(rows, r.query, g -> {
            JSONObject j = new JSONObject();
            j.put("id", id(g));
            j.put("name", g.getString("name"));
            j.put("description", g.getString("description"));
            j.put("image_url", WEB_BASE + "/images/groups/" + id(g) + ".png");
            j.put("premium", g.getBooleanValue("premium") ? 1 : 0);
            j.put("member_count", array(g.get("member_ids")).size());
            j.put("is_member", me != null && Req.ids(g.get("member_ids")).contains(id(me)));
            j.put("link", WEB_BASE + "/groups/" + id(g));
            return j;
        });
    }

    private JSONObject search(JSONObject q) {
        String term = str(q.get("term")).toLowerCase();
        int limit = q.containsKey("limit") ? (int) toLong(q.get("limit")) : 50;
        List<String> types = q.get("types") instanceof JSONArray ? q.getJSONArray("types").toJavaList(String.class)
                : Arrays.asList(str(q.get("types")).split(","));
        JSONObject results = new JSONObject();
        for (String type : types) {
            List<JSONObject> hits = new ArrayList<>();
            for (JSONObject row : mStore.all(type.equals("user") ? "users" : type.equals("gym") ? "gyms" : "-")) {
                String name = type.equals("user") ? (str(row.get("first_name")) + " " + str(row.get("last_name"))).trim() : str(row.get("name"));
                String label = type.equals("user") ? str(row.get("nickname")) : name;
                String haystack = (label + " " + name + " " + str(row.get("city"))).toLowerCase();
                if (term.isEmpty() || !haystack.contains(term)) continue;
                JSONObject data = new JSONObject();
                if (type.equals("user")) {
                    data.put("slug", row.getString("nickname"));
                    data.put("image", profileImage(row).substring("http:".length()));
                } else {
                    for (String key : Arrays.asList("name", "address", "city")) data.put(key, row.get(key));
                }
                JSONObject hit = new JSONObject();
                hit.put("id", id(row));
                hit.put("term", label);
                hit.put("score", label.toLowerCase().startsWith(term) || name.toLowerCase().startsWith(term) ? 100 : 50);
                JSONObject wrapper = new JSONObject();
                wrapper.put("json", data);
                hit.put("data", wrapper);
                hits.add(hit);
            }
            hits.sort(Comparator.comparing((JSONObject h) -> -h.getLongValue("score")).thenComparing(h -> h.getString("term")));
            results.put(type, new JSONArray(new ArrayList<>(hits.subList(0, Math.min(limit, hits.size())))));
        }
        JSONObject out = new JSONObject();
        out.put("term", term);
        out.put("results", results);
        return out;
    }

    private JSONArray badges(JSONObject q) {
        List<Long> ids = Req.ids(q.get("with_ids"));
        JSONArray out = new JSONArray();
        for (JSONObject b : mStore.where("badges", b -> ids.isEmpty() || ids.contains(id(b)))) {
            JSONObject j = new JSONObject();
            for (String key : Arrays.asList("id", "name", "description")) j.put(key, b.get(key));
            j.put("image_url", WEB_BASE + "/images/badges/" + id(b) + ".png");
            j.put("high_res_image_url", WEB_BASE + "/images/badges/" + id(b) + "-large.png");
            out.add(j);
        }
        return out;
    }

    // endregion

    // region web pages

    private Answer web(Req r, HttpExchange exchange) {
        JSONObject viewer = userByToken(r.token);
        if (viewer != null) {
            exchange.getResponseHeaders().add("Set-Cookie", "backend_session=" + r.token + "; Path=/; HttpOnly");
        } else {
            viewer = userByToken(r.cookieToken);
        }
        String a = r.segment(0), b = r.segment(1), c = r.segment(2);
        if ("images".equals(a)) {
            byte[] upload = mUploads.get(r.path);
            return upload != null ? new Answer(200, "image/jpeg", upload) : new Answer(200, "image/png", Pages.png(r.path));
        }
        if ("resources".equals(a) && "pdf".equals(b) && c != null) {
            String title = c.replaceAll("\\.pdf$", "").replace('-', ' ');
            return new Answer(200, "application/pdf", Pages.pdf("Fitness guide: " + title, "Made by the local backend stand-in."));
        }
        StringBuilder html = new StringBuilder();
        String title;
        if (a == null || a.equals("dashboard")) {
            title = "Dashboard";
            html.append("<p>").append(viewer == null ? "Not signed in." : "Signed in as " + Pages.escape(viewer.getString("nickname")) + ".")
                    .append("</p><p><a href=\"").append(WEB_BASE).append("/activity\">Activity</a></p>");
        } else if (a.equals("activity")) {
            if (viewer == null) throw new Req.Fail(401, "Sign in to see your activity.");
            final long viewerId = id(viewer);
            title = "Activity";
            html.append("<ul>");
            List<JSONObject> rows = mStore.where("workouts", w -> w.getLongValue("user_id") == viewerId);
            rows.sort(Comparator.comparing((JSONObject w) -> -w.getLongValue("workout_date")));
            for (JSONObject w : rows) {
                html.append("<li><a href=\"").append(WEB_BASE).append("/workouts/").append(id(w)).append("\">")
                        .append(Pages.escape(w.getString("name"))).append("</a> ").append(w.getLongValue("total_points")).append(" points</li>");
            }
            for (JSONObject n : mStore.where("notifications", n -> n.getLongValue("user_id") == viewerId)) {
                html.append("<li>").append(Pages.escape(n.getString("display"))).append("</li>");
            }
            html.append("</ul>");
        } else if (a.equals("groups") && b != null) {
            JSONObject g = getOr404("groups", b);
            title = g.getString("name");
            html.append("<p>").append(Pages.escape(g.getString("description"))).append("</p><p>")
                    .append(g.getBooleanValue("premium") ? "Premium group." : "Open group.").append("</p><h2>Members</h2><ul>");
            for (Long member : Req.ids(g.get("member_ids"))) {
                JSONObject u = mStore.get("users", member);
                if (u != null) html.append("<li>").append(Pages.escape(u.getString("nickname"))).append("</li>");
            }
            html.append("</ul>");
        } else if (a.equals("groups")) {
            title = "Groups";
            for (JSONObject g : mStore.where("groups", g -> g.getBooleanValue("public"))) {
                html.append("<p><a href=\"").append(WEB_BASE).append("/groups/").append(id(g)).append("\">")
                        .append(Pages.escape(g.getString("name"))).append("</a></p>");
            }
        } else if (a.equals("exercises") && b != null) {
            JSONObject e = findExercise(b);
            title = e.getString("name");
            if ("video".equals(c)) {
                html.append("<p>Video ").append(Pages.escape(e.getString("youtube_id"))).append("</p>");
            } else {
                html.append("<ol>");
                for (Object step : array(e.get("steps"))) html.append("<li>").append(Pages.escape(step)).append("</li>");
                html.append("</ol>");
            }
        } else if (a.equals("workout-plans") && b != null) {
            JSONObject p = findPlan(b);
            title = p.getString("name");
            html.append(p.getString("plan_description")).append("<p><a href=\"").append(PDF_PREFIX)
                    .append(p.getString("slug")).append(".pdf\">Plan guide (PDF)</a></p>");
        } else if (a.equals("workouts") && b != null) {
            JSONObject w = getOr404("workouts", b);
            if (owner(w).getIntValue("privacy_level") == 0 && (viewer == null || !canSee(viewer, owner(w)))) {
                throw new Req.Fail(403, "This workout is private.");
            }
            title = w.getString("name");
            for (JSONObject ex : blockExercises(w)) {
                html.append("<p>").append(Pages.escape(ex.getString("name"))).append(": ")
                        .append(array(ex.get("workout_exercise_sets")).size()).append(" sets</p>");
            }
            html.append("<p>").append(w.getLongValue("total_points")).append(" points</p>");
        } else if (a.equals("help")) {
            title = "Help";
            html.append("<p>Log workouts, follow plans and message your trainer.</p><p><a href=\"").append(PDF_PREFIX)
                    .append("getting-started.pdf\">Getting started (PDF)</a></p>");
        } else {
            title = null;
            for (Object o : array(mStore.object("settings").get("menu"))) {
                JSONObject item = (JSONObject) o;
                if ((WEB_BASE + r.path).replaceAll("/$", "").equals(item.getString("target"))) title = item.getString("title");
            }
            if (title == null) throw new Req.Fail(404, "No page at " + r.path);
            html.append("<p>Open ").append(Pages.escape(title)).append(" in the app.</p>");
        }
        return new Answer(200, "text/html; charset=utf-8", Pages.html(title, html.toString()));
    }

    // endregion
}
