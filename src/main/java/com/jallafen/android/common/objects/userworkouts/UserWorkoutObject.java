/*
 * Models one logged workout session: totals, PR flags, ranks, mood, notes, gym and buddies. During
 * processJson, parseField takes over four keys. A gym JSON object is saved as a GymObject and only
 * its UId is kept in the gym column, which gym() later resolves back to an object. Parsed
 * exercises stay in memory and are otherwise loaded by workout_id. Buddies are held twice: as the
 * comma-joined buddies column and as the buddys array. parseField and setBuddies write both, and
 * getBuddies rebuilds the array from the string when it is missing.
 */
package com.jallafen.android.common.objects.userworkouts;

import com.activeandroid.annotation.Column;
import com.activeandroid.manager.SingleDBManager;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.models.PlanWorkout;
import com.jallafen.android.common.objects.AppObject;
import com.jallafen.android.common.objects.search.GymObject;
import com.jallafen.android.common.objects.search.UserObject;
import com.jallafen.android.common.utils.ListUtils;
import com.lorretor.android.parser.FieldParsible;
import com.lorretor.android.parser.Setter;
import com.lorretor.android.util.FZLog;
import com.lorretor.android.util.NullUtils;
import com.lorretor.android.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class UserWorkoutObject extends AppObject implements FieldParsible {

    @Column
    private double total_weight;
    @Column
    private double total_distance;
    @Column
    private int total_calories;
    @Column
    private int total_points;
    @Column
    private int sort_order;
    @Column
    private long user_plan_id;
    @Column
    private long total_workout_time;
    @Column
    private long workout_plan_id;
    @Column
    private long plan_workout_id;
    @Column
    private long user_id;
    @Column
    private String workout_name;
    @Column
    private boolean favorite;
    @Column
    private String gym;
    @Column
    private String url;
    @Column
    private long workout_date;
    @Column
    private long clientId;
    @Column
    private boolean completed;
    @Column
    private String workout_plan_name;
    @Column
    private String notes;
    @Column
    private String buddies;
    @Column
    private Long gym_id;
    @Column
    private boolean pr_time;
    @Column
    private boolean pr_weight;
    @Column
    private boolean pr_distance;
    @Column
    private boolean pr_calories;
    @Column
    private boolean pr_points;
    @Column
    private long rank_time;
    @Column
    private long rank_weight;
    @Column
    private long rank_distance;
    @Column
    private long rank_calories;
    @Column
    private long rank_points;
    @Column
    private int mood;

    /**
     * Not a column. It holds exercises only when they came from JSON, which lets workoutExercises
     * skip the database.
     */
    private ArrayList<UserWorkoutExerciseObject> workout_exercises;
    private String[] buddys;
    /**
     * Read by parseField while processJson runs, so it must be set before parsing starts.
     */
    private boolean mAddExercises = true;
    private GymObject mGym;

    public UserWorkoutObject() {

    }

    public UserWorkoutObject(JSONObject json) {
        super();
        processJson(json);
    }

    public UserWorkoutObject(JSONObject json, boolean addExercises) {
        // This assignment must come before processJson, or the exercises would be saved under the
        // default true value.
        this.mAddExercises = addExercises;
        processJson(json);
    }

    public UserWorkoutObject(PlanWorkout planWorkout) {
        // The id is the plan workout id as a string, which ties this unsaved workout to its plan
        // entry.
        this.id = "" + planWorkout.getPlanWorkoutId();
        this.name = planWorkout.getName();
        this.plan_workout_id = planWorkout.getPlanWorkoutId();
        this.workout_plan_id = planWorkout.getPlanId();
    }

    public UserWorkoutObject(String workoutName) {
        this.name = workoutName;
        // A random UUID gives each new workout a unique id before the server assigns anything.
        this.id = UUID.randomUUID().toString();
    }

    @Override
    public boolean parseField(String key, Setter setter, Object value) {
        boolean ret = false;
        // A gym value that is not a JSON object is still reported as handled, so the setter is
        // never called and the gym column keeps its earlier value.
        if (key.equals("gym")) {
            if (value instanceof JSONObject) {
                GymObject gymObject = new GymObject((JSONObject) value);
                SingleDBManager.getSharedInstance().addInBackground(gymObject);
                // Only the GymObject's UId is stored in the column. gym() uses it later to fetch
                // the full object.
                setter.set(gymObject.getUId());
            }
            ret = true;
        } else if (key.equals("workout_exercises")) {
            if (value instanceof JSONArray) {
                workout_exercises = ListUtils.getListFromJson(UserWorkoutExerciseObject.class, (JSONArray) value,
                        new ArrayList<UserWorkoutExerciseObject>());
                // When false, the parsed exercises are kept in memory only and are not queued for
                // saving.
                if (mAddExercises) {
                    SingleDBManager.getSharedInstance().addAllInBackground(workout_exercises);
                }
            }
            ret = true;
        } else if (key.equals("buddys")) {
            if (value instanceof JSONArray) {
                buddys = new String[((JSONArray) value).size()];
                // Reset before appending. Every name gets a trailing comma, so ["a","b"] becomes
                // "a,b,". If one element fails to read, it is logged, left null in the array and
                // left out of the string.
                buddies = "";
                for (int i = 0; i < ((JSONArray) value).size(); i++) {
                    try {
                        String str = ((JSONArray) value).getString(i);
                        buddies += str + ",";
                        buddys[i] = str;
                    } catch (Throwable throwable) {
                        FZLog.throwable("UserWorkoutObject", throwable);
                    }
                }
            }
            ret = true;
        } else if (key.equals("favorite")) {
            // a null favorite is skipped; anything else goes to the default parsing
            ret = NullUtils.objectNull(value);
        }
        return ret;
    }

    public List<UserWorkoutExerciseObject> workoutExercises() {
        // Not cached. Each call without parsed exercises runs a fresh query by workout_id.
        return workout_exercises == null ? getManyFromCurrentUid(UserWorkoutExerciseObject.class, "workout_id") : workout_exercises;
    }

    public GymObject gym() {
        // A found gym is cached in mGym. A lookup that returns null is tried again on the next
        // call.
        if (mGym == null && StringUtils.stringNotNullOrEmpty(gym)) {
            mGym = SingleDBManager.getSharedInstance().getObjectById(GymObject.class, gym);
        }
        return mGym;
    }

    /**
     * A gym object loaded through the gym UId is preferred and wrapped. Failing that, a
     * GymSearchObject is looked up by gym_id when it is non-null and non-zero. Otherwise the
     * method returns null.
     */
    public GymSearchObject gymSearchObject() {
        GymObject object = gym();
        GymSearchObject searchObject = null;
        if (object == null) {
            if (gym_id != null && gym_id != 0) {
                searchObject = SingleDBManager.getSharedInstance().getObjectById(GymSearchObject.class, gym_id);
            }
        } else {
            searchObject = new GymSearchObject(object);
        }
        return searchObject;
    }

    public String[] getBuddies() {
        if (buddys == null) {
            if (StringUtils.stringNotNullOrEmpty(buddies)) {
                // String.split drops trailing empty strings, so the "a,b," written by parseField
                // splits back into ["a","b"].
                buddys = buddies.split(",");
            } else {
                buddys = new String[0];
            }
        }
        return buddys;
    }

    /**
     * Writes both forms from the user ids. Separators go only between entries, so ids 1 and 2 give
     * "1,2" with no trailing comma, and an empty list gives an empty string.
     */
    public void setBuddies(ArrayList<UserObject> buddyObjects) {
        buddies = "";
        buddys = new String[buddyObjects.size()];
        for (int i = 0; i < buddyObjects.size(); i++) {
            buddies += buddyObjects.get(i).getId();
            buddys[i] = buddyObjects.get(i).getId();
            if (i != buddyObjects.size() - 1) {
                buddies += ",";
            }
        }
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setGymId(Long gymId) {
        this.gym_id = gymId;
    }

    public void setMood(int mood) {
        this.mood = mood;
    }

    public long getUser_plan_id() {
        return user_plan_id;
    }

    public long getTotal_workout_time() {
        return total_workout_time;
    }

    public long getPlan_workout_id() {
        return plan_workout_id;
    }

    public double getTotal_distance() {
        return total_distance;
    }

    public double getTotal_weight() {
        return total_weight;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public long getWorkout_date() {
        return workout_date;
    }

    public String getUrl() {
        return url;
    }

    public long getClientId() {
        return clientId;
    }

    public int getTotal_calories() {
        return total_calories;
    }

    public long getUser_id() {
        return user_id;
    }

    public int getSort_order() {
        return sort_order;
    }

    public int getTotal_points() {
        return total_points;
    }

    public String getNotes() {
        return notes;
    }

    public boolean isCompleted() {
        return completed;
    }

    public int getMood() {
        return mood;
    }

    public String getWorkout_plan_name() {
        return workout_plan_name;
    }

    public long getWorkout_plan_id() {
        return workout_plan_id;
    }

    public String getWorkout_name() {
        return workout_name;
    }

    public boolean isPr_time() {
        return pr_time;
    }

    public boolean isPr_weight() {
        return pr_weight;
    }

    public boolean isPr_distance() {
        return pr_distance;
    }

    public boolean isPr_calories() {
        return pr_calories;
    }

    public boolean isPr_points() {
        return pr_points;
    }

    public long getRank_time() {
        return rank_time;
    }

    public long getRank_weight() {
        return rank_weight;
    }

    public long getRank_distance() {
        return rank_distance;
    }

    public long getRank_calories() {
        return rank_calories;
    }

    public long getRank_points() {
        return rank_points;
    }

    public Long getGym_id() {
        return gym_id;
    }

    public String getBuddiesString() {
        return buddies;
    }

    /**
     * Each constant stores a number equal to its position, and fromInt maps the stored mood int
     * back to a constant using that same numbering.
     */
    public enum Mood {
        REALLY_BAD(0),
        POOR(1),
        AVERAGE(2),
        PRETTY_GREAT(3),
        ABSOLUTELY_AWESOME(4);

        private final int mNumber;

        private Mood(int moodNumber) {
            mNumber = moodNumber;
        }

        /**
         * Splits the constant name on underscores and passes each word through
         * capitalizeFirstLetter followed by a space. The result therefore always ends with a
         * trailing space.
         */
        public String description() {
            String ret = "";
            for (String str : this.name().split("_")) {
                ret = ret + StringUtils.capitalizeFirstLetter(str) + " ";
            }
            return ret;
        }

        /**
         * Only 0 to 4 map to a mood. Any other stored value returns null, which callers must check
         * for.
         */
        public static Mood fromInt(int intValue) {
            Mood ret;
            switch (intValue) {
                case 0:
                    ret = REALLY_BAD;
                    break;
                case 1:
                    ret = POOR;
                    break;
                case 2:
                    ret = AVERAGE;
                    break;
                case 3:
                    ret = PRETTY_GREAT;
                    break;
                case 4:
                    ret = ABSOLUTELY_AWESOME;
                    break;
                default:
                    ret = null;
            }
            return ret;
        }

        /**
         * Returns a new array in declaration order, so REALLY_BAD is at index 0. Callers can
         * change it without touching the enum's own values.
         */
        public static Mood[] adapterValues() {
            Mood[] adapterArray = new Mood[Mood.values().length];
            for (int i = 0; i < Mood.values().length; i++) {
                adapterArray[i] = Mood.values()[i];
            }
            return adapterArray;
        }
    }
}
