/*
 * Models a logged workout parsed from JSON and sends it to and from the API. The constructor
 * copies present keys over defaults, converts epoch-second timestamps to Joda dates and builds a
 * UserWorkoutBlock for each "blocks" entry. The summary helpers then read those fields and blocks.
 * index reads the list, while show, create and update share resolveWithWorkout. Each
 * single-workout call therefore resolves with an ApiResponse whose result is a UserWorkout built
 * from the response body, or rejects with the request error.
 */
package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.objects.userworkouts.UserWorkoutObject;
import com.jallafen.android.common.services.Api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;

/**
 * A logged workout from the /workouts API. Times are in seconds. A gym id or mood of -1 means none
 * was chosen; the workout date and log time stay null when the server sends none.
 */
public class UserWorkout implements Serializable {
    /**
     * Boxed fields start non-null and are only replaced by non-null JSON values, so the primitive
     * getters below do not unbox a parsed null. workoutDate, loggedAt, gym and hasSpecialBlocks
     * are the fields left null when their keys are missing.
     */
    protected Long userWorkoutId = 0L;
    protected Long userId = 0L;
    protected Long workoutPlanId = 0L;
    protected Long planWorkoutId = 0L;
    protected String name = "";
    protected String notes = "";
    protected String timeZone = "";
    protected String imageUrl = "";
    protected LocalDate workoutDate = null;
    protected DateTime loggedAt = null;
    protected Long totalTime = 0L;
    protected Long totalCalories = 0L;
    protected Long totalPoints = 0L;
    protected Double totalDistance = 0.0;
    protected Double totalWeight = 0.0;
    /**
     * getGymId and getMood return these as long, so callers see -1 for none rather than null.
     */
    protected Long gymId = -1L;
    /**
     * Set only when the JSON carries a nested "gym" object. setGymId changes only gymId and leaves
     * this object as parsed.
     */
    protected Gym gym = null;
    protected Long mood = -1L;
    protected ArrayList<Long> buddys = new ArrayList<>();
    protected Boolean favorite = false;
    protected String link = "";
    protected Boolean hasSpecialBlocks = null;
    protected List<UserWorkoutBlock> blocks = new ArrayList<>();

    public UserWorkout(JSONObject json) {
        if (json.getLong("id") != null) userWorkoutId = json.getLong("id");
        if (json.getLong("user_id") != null) userId = json.getLong("user_id");
        if (json.getLong("workout_plan_id") != null) workoutPlanId = json.getLong("workout_plan_id");
        if (json.getLong("plan_workout_id") != null) planWorkoutId = json.getLong("plan_workout_id");
        if (json.getString("name") != null) name = json.getString("name");
        if (json.getString("notes") != null) notes = json.getString("notes");
        if (json.getString("time_zone") != null) timeZone = json.getString("time_zone");
        if (json.getString("image_url") != null) imageUrl = json.getString("image_url");
        // The date is sent as UTC midnight, so it is read in UTC to keep the calendar day.
        if (json.getLong("workout_date") != null) workoutDate = new LocalDate(json.getLong("workout_date") * 1000, DateTimeZone.UTC);
        // logged_at is in seconds while Joda takes milliseconds, hence the * 1000. The resulting
        // DateTime uses Joda's default zone, unlike the UTC-read date above.
        if (json.getLong("logged_at") != null) loggedAt = new DateTime(json.getLong("logged_at") * 1000);
        if (json.getLong("total_time") != null) totalTime = json.getLong("total_time");
        if (json.getLong("total_calories") != null) totalCalories = json.getLong("total_calories");
        if (json.getLong("total_points") != null) totalPoints = json.getLong("total_points");
        if (json.getDouble("total_distance") != null) totalDistance = json.getDouble("total_distance");
        if (json.getDouble("total_weight") != null) totalWeight = json.getDouble("total_weight");
        if (json.getLong("gym_id") != null) gymId = json.getLong("gym_id");
        if (json.getJSONObject("gym") != null) gym = new Gym(json.getJSONObject("gym"));
        if (json.getLong("mood") != null) mood = json.getLong("mood");
        if (json.getBoolean("favorite") != null) favorite = json.getBoolean("favorite");
        if (json.getString("link") != null) link = json.getString("link");
        if (json.getBoolean("has_special_blocks") != null) hasSpecialBlocks = json.getBoolean("has_special_blocks");

        // Values are appended to the initial list, so without a "buddys" array the list stays
        // empty.
        JSONArray buddysArray = json.getJSONArray("buddys");
        if (buddysArray != null) {
            for (int i = 0; i < buddysArray.size(); i++) {
                buddys.add(buddysArray.getLong(i));
            }
        }

        JSONArray blocksArray = json.getJSONArray("blocks");
        if (blocksArray != null) {
            // Each block entry must be a JSON object. A missing array leaves blocks empty.
            for (int i = 0; i < blocksArray.size(); i++) {
                blocks.add(new UserWorkoutBlock(blocksArray.getJSONObject(i)));
            }
        }
    }

    public long getUserWorkoutId() { return userWorkoutId; }
    public Long getUserId() { return userId; }
    public long getWorkoutPlanId() { return workoutPlanId; }
    public long getPlanWorkoutId() { return planWorkoutId; }
    public String getName() { return name; }
    public String getNotes() { return notes; }
    /**
     * The setters only assign fields. update sends the JSONObject it is given, not these fields.
     */
    public void setNotes(String notes) { this.notes = notes; }
    public String getTimeZone() { return timeZone; }
    public String getImageUrl() { return imageUrl; }
    public LocalDate getWorkoutDate() { return workoutDate; }
    public DateTime getLoggedAt() { return loggedAt; }
    public long getTotalTime() { return totalTime; }
    public long getTotalCalories() { return totalCalories; }
    public long getTotalPoints() { return totalPoints; }
    public double getTotalDistance() { return totalDistance; }
    public double getTotalWeight() { return totalWeight; }
    public long getGymId() { return gymId; }
    public void setGymId(long gymId) { this.gymId = gymId; }
    public Gym getGym() { return gym; }
    public long getMood() { return mood; }
    public void setMood(long mood) { this.mood = mood; }
    public ArrayList<Long> getBuddys() { return buddys; }
    public void setBuddys(ArrayList<Long> buddys) { this.buddys = buddys; }
    public boolean getFavorite() { return favorite; }
    public List<UserWorkoutBlock> getBlocks() { return blocks; }

    /**
     * Printed in UTC, the zone the date was read in; "" without a date.
     */
    public String formatWorkoutDate(String format) {
        if (workoutDate == null) return "";
        // The format is a Joda pattern such as "MMM d, yyyy". An invalid pattern makes forPattern
        // throw.
        return DateTimeFormat.forPattern(format).withZoneUTC().print(workoutDate);
    }

    public String getLink() { return link; }

    /**
     * The mood's description, e.g. "Pretty Great"; "" when no mood is set.
     */
    public String moodName() {
        // mood is narrowed to int for the lookup, and the description is trimmed of surrounding
        // whitespace.
        UserWorkoutObject.Mood value = UserWorkoutObject.Mood.fromInt(mood.intValue());
        return value == null ? "" : value.description().trim();
    }

    /**
     * As the server says, or else worked out from the blocks with the workout form's rule.
     */
    public Boolean getHasSpecialBlocks() {
        if (hasSpecialBlocks != null) return hasSpecialBlocks;
        // Same fallback as PlanWorkout, using the shared PlanWorkoutBlock rule: the first block
        // with a non-empty type or summary makes this true, and no blocks gives false.
        for (UserWorkoutBlock block : blocks) {
            if (PlanWorkoutBlock.isSpecial(block.getBlockType(), block.blockSummary())) return true;
        }
        return false;
    }

    /**
     * The ids of the logged exercises, each once, in workout order.
     */
    public List<Long> allExerciseIds() {
        // LinkedHashSet keeps first-seen order and drops repeats, so exercises 4, 7, 4 give [4,
        // 7]. Logged exercises add no alternates, unlike PlanWorkout.allExerciseIds.
        Set<Long> ids = new LinkedHashSet<>();
        for (UserWorkoutBlock block : blocks) {
            for (UserWorkoutBlockExercise exercise : block.getExercises()) {
                ids.add(exercise.getExerciseId());
            }
        }
        return new ArrayList<>(ids);
    }

    // Static methods
    public static Promise index(Map<String, Object> params, Api.HTTPCachePolicy cachePolicy) {
        final Deferred deferred = new DeferredObject();

        String url = Application.getInstance().getString(R.string.api_base_url) + "/workouts";
        Api.getInstance().get(url, params, cachePolicy, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable error, Api.ApiResponse response) {
                if (error != null) {
                    deferred.reject(error);
                } else {
                    // The body must be a JSON array, which is turned into a List of UserWorkout.
                    response.setResult(Api.jsonArrayToList((JSONArray) response.getJson(), UserWorkout.class));
                    deferred.resolve(response);
                }
            }
        });
        return deferred.promise();
    }

    public static Promise show(Long userWorkoutId, Map<String, Object> params, Api.HTTPCachePolicy cachePolicy) {
        final Deferred deferred = new DeferredObject();
        // A null params map becomes an empty one before the GET.
        if (params == null) {
            params = new HashMap<String, Object>();
        }

        // The id is appended as text, so 42 gives "/workouts/42". update builds the same URL.
        String url = Application.getInstance().getString(R.string.api_base_url) + "/workouts/" + userWorkoutId;
        Api.getInstance().get(url, params, cachePolicy, resolveWithWorkout(deferred));
        return deferred.promise();
    }

    /**
     * The body is the form's submission JSON ({"workout": {...}}).
     */
    public static Promise create(JSONObject workout) {
        final Deferred deferred = new DeferredObject();

        String url = Application.getInstance().getString(R.string.api_base_url) + "/workouts";
        // POST to the collection URL. The response body must be a JSON object, which
        // resolveWithWorkout parses into a UserWorkout.
        Api.getInstance().post(url, workout, resolveWithWorkout(deferred));
        return deferred.promise();
    }

    public static Promise update(Long userWorkoutId, JSONObject workout) {
        final Deferred deferred = new DeferredObject();

        String url = Application.getInstance().getString(R.string.api_base_url) + "/workouts/" + userWorkoutId;
        // PUT to the workout's own URL with the given body. It resolves the same way as create.
        Api.getInstance().put(url, workout, resolveWithWorkout(deferred));
        return deferred.promise();
    }

    /**
     * Each call gets a fresh callback bound to its own deferred, so concurrent requests resolve
     * only their own promises. An error rejects; otherwise the JSON object body becomes the
     * result.
     */
    private static Api.ApiResolvedCallback resolveWithWorkout(final Deferred deferred) {
        return new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable error, Api.ApiResponse response) {
                if (error != null) {
                    deferred.reject(error);
                } else {
                    response.setResult(new UserWorkout((JSONObject) response.getJson()));
                    deferred.resolve(response);
                }
            }
        };
    }
}
