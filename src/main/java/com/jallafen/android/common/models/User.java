/*
 * Models a user profile from fastjson objects and wraps the user endpoints of the REST API in
 * jdeferred promises. The constructor copies only the keys that are present, so partial JSON still
 * yields a usable object with zero, empty or epoch defaults. The static methods build URLs from
 * the api_base_url resource and call the Api singleton. They turn each callback into a resolve or
 * reject on a DeferredObject. login and register store the sign-in body in UserInfoCache, fetch
 * the full profile through show, then fire SERVICES_USER_INFO_UPDATED. currentUser later reads
 * that cached id and looks up cached JSON for the matching profile URL, so it relies on a prior
 * login or register.
 */
package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.objects.user.UserInfoObject;
import com.jallafen.android.common.push.PushUtils;
import com.jallafen.android.common.responses.UserResponseHelper;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Cache;
import com.jallafen.android.common.services.Messenger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.joda.time.DateTime;

/**
 * Serializable model whose fields all start non-null, so getters return zero, empty or epoch
 * values for keys the JSON lacked.
 */
public class User implements Serializable {

    /**
     * Event name passed to Messenger.trigger once login or register has resolved its promise.
     */
    public static final String SERVICES_USER_INFO_UPDATED = "services::user::data::changed";

    /**
     * Inner (non-static) class, so each instance is created in the context of an enclosing User,
     * as the constructor below does while parsing rep_maxes.
     */
    public class UserRepMax implements Serializable {

        protected Long exerciseId = 0L;
        protected Long reps = 0L;
        protected Long weight = 0L;

        /**
         * Each key is copied only when present with a non-null value, so a missing key keeps its 0
         * default; a null json argument would throw on the first lookup.
         */
        public UserRepMax(JSONObject json) {

            if (json.getLong("exercise_id") != null) {
                this.exerciseId  = json.getLong("exercise_id");
            }

            if (json.getLong("reps") != null) {
                this.reps  = json.getLong("reps");
            }

            if (json.getLong("weight") != null) {
                this.weight  = json.getLong("weight");
            }
        }

        // Getters
        public Long getExerciseId() { return exerciseId; }
        public Long getReps() { return reps; }
        public Long getWeight() { return weight; }
    }

    /**
     * Defaults are chosen so that no field is null after construction, which isPrivate and
     * getDisplayName rely on when they unbox or call length().
     */
    protected Long userId = 0L;
    protected Long lastBadgeId = 0L;
    protected Long privacyLevel = 0L;
    protected Long rank = 0L;
    protected Long points = 0L;
    protected Long numWorkouts = 0L;
    protected Long totalWeight = 0L;
    protected Long totalCardio = 0L;
    protected Long totalCalories = 0L;
    protected Long weight = 0L;
    protected Long height = 0L;
    protected Long followerCount = 0L;
    protected Long followingCount = 0L;
    protected Long level = 0L;
    protected Long pointsUntilNextLevel = 0L;
    protected Float levelCompletion = 0f;
    protected String authToken = "";
    protected String firstName = "";
    protected String lastName = "";
    protected String email = "";
    protected String nickname = "";
    protected String gender = "";
    protected String aboutMe = "";
    protected String imageUrl = "";
    protected List<Long> trainerIds = new ArrayList<>();
    protected List<Long> badges = new ArrayList<>();
    protected List<UserRepMax> repMaxes = new ArrayList<>();
    protected Boolean isTrainer = false;
    protected Boolean isPremium = false;
    /**
     * Epoch (0 ms) is the placeholder for dates the JSON did not supply.
     */
    protected DateTime birthdate = new DateTime(0L);
    protected DateTime createdAt = new DateTime(0L);
    protected DateTime updatedAt = new DateTime(0L);

    public User(JSONObject json) {

        // Sometimes we store simple representations of objects.  These representations
        // should still be mapped on to the model even if they don't know about
        // all of the properties

        if (json.getLong("id") != null) {
            // getLong is called twice per key, once to test and once to assign; both read the same
            // map entry.
            this.userId = json.getLong("id");
        }

        if (json.getLong("last_badge_id") != null) {
            this.lastBadgeId  = json.getLong("last_badge_id");
        }

        if (json.getLong("privacy_level") != null) {
            this.privacyLevel  = json.getLong("privacy_level");
        }

        if (json.getLong("rank") != null) {
            this.rank  = json.getLong("rank");
        }

        if (json.getLong("points") != null) {
            this.points  = json.getLong("points");
        }

        if (json.getLong("num_workouts") != null) {
            this.numWorkouts  = json.getLong("num_workouts");
        }

        if (json.getLong("total_weight") != null) {
            this.totalWeight  = json.getLong("total_weight");
        }

        if (json.getLong("total_cardio") != null) {
            this.totalCardio  = json.getLong("total_cardio");
        }

        if (json.getLong("total_calories") != null) {
            this.totalCalories  = json.getLong("total_calories");
        }

        if (json.getLong("weight") != null) {
            this.weight  = json.getLong("weight");
        }

        if (json.getLong("height") != null) {
            this.height  = json.getLong("height");
        }

        if (json.getLong("follower_count") != null) {
            this.followerCount  = json.getLong("follower_count");
        }

        if (json.getLong("following_count") != null) {
            this.followingCount  = json.getLong("following_count");
        }

        if (json.getLong("level") != null) {
            this.level  = json.getLong("level");
        }

        if (json.getLong("points_until_next_level") != null) {
            this.pointsUntilNextLevel  = json.getLong("points_until_next_level");
        }

        // Float rather than Long, so a fractional completion value from the server is kept as is.
        if (json.getFloat("level_completion") != null) {
            this.levelCompletion  = json.getFloat("level_completion");
        }

        if (json.getString("auth_token") != null) {
            this.authToken  = json.getString("auth_token");
        }

        if (json.getString("first_name") != null) {
            this.firstName  = json.getString("first_name");
        }

        if (json.getString("last_name") != null) {
            this.lastName  = json.getString("last_name");
        }

        if (json.getString("email") != null) {
            this.email  = json.getString("email");
        }

        if (json.getString("nickname") != null) {
            this.nickname  = json.getString("nickname");
        }

        if (json.getString("gender") != null) {
            this.gender  = json.getString("gender");
        }

        if (json.getString("about_me") != null) {
            this.aboutMe  = json.getString("about_me");
        }

        if (json.getString("profile_image") != null) {
            this.imageUrl  = json.getString("profile_image");
        }

        // Elements are appended in array order to the list that starts empty, so after this loop
        // the list holds exactly the server's ids.
        if (json.getJSONArray("trainer_ids") != null) {

            JSONArray entries = json.getJSONArray("trainer_ids");

            for (int i = 0; i < entries.size(); i++) {
                Long item = entries.getLong(i);
                this.trainerIds.add(item);
            }
        }

        if (json.getJSONArray("badges") != null) {

            JSONArray entries = json.getJSONArray("badges");

            for (int i = 0; i < entries.size(); i++) {
                Long item = entries.getLong(i);
                this.badges.add(item);
            }
        }

        // Unlike the other arrays, this one replaces the list with a new instance before filling
        // it; each element must be a JSON object, parsed by UserRepMax.
        if (json.get("rep_maxes") != null) {

            this.repMaxes = new ArrayList<>();

            JSONArray entries = json.getJSONArray("rep_maxes");

            for (int i = 0; i < entries.size(); i++) {
                JSONObject item = entries.getJSONObject(i);
                // Built in the constructor's context, so the enclosing instance of the new
                // UserRepMax is the User being constructed.
                UserRepMax repMax = new User.UserRepMax(item);
                this.repMaxes.add(repMax);
            }
        }

        if (json.getBoolean("is_trainer") != null) {
            this.isTrainer  = json.getBoolean("is_trainer");
        }

        if (json.getBoolean("premium") != null) {
            this.isPremium  = json.getBoolean("premium");
        }

        // The server sends seconds and DateTime takes milliseconds, hence the factor 1000: a stamp
        // of 1500 becomes 1,500,000 ms after the epoch.
        if (json.getLong("birthdate") != null) {

            Long stamp = json.getLong("birthdate");

            if (stamp != null) {
                this.birthdate = new DateTime(stamp.longValue() * 1000);
            }
        }

        if (json.getLong("created_at") != null) {

            Long stamp = json.getLong("created_at");

            if (stamp != null) {
                this.createdAt = new DateTime(stamp.longValue() * 1000);
            }
        }

        if (json.getLong("updated_at") != null) {

            Long stamp = json.getLong("updated_at");

            if (stamp != null) {
                this.updatedAt = new DateTime(stamp.longValue() * 1000);
            }
        }

        // Guarantees trainerIds is never empty after construction: with no trainer_ids in the
        // JSON, the id from the default_trainer_id resource is added, which hasAssignedTrainer
        // then treats as no real assignment.
        if (trainerIds.size() < 1) {
            Long id = defaultTrainerId();
            trainerIds.add(id);
        }
    }

    // Getters
    public Long getUserId() { return userId; }
    public Long getLastBadgeId() { return lastBadgeId; }
    public Long getPrivacyLevel() { return privacyLevel; }
    public Long getRank() { return rank; }
    public Long getPoints() { return points; }
    public Long getNumWorkouts() { return numWorkouts; }
    public Long getTotalWeight() { return totalWeight; }
    public Long getTotalCardio() { return totalCardio; }
    public Long getTotalCalories() { return totalCalories; }
    public Long getWeight() { return weight; }
    public Long getHeight() { return height; }
    public Long getFollowerCount() { return followerCount; }
    public Long getFollowingCount() { return followingCount; }
    public Long getLevel() { return level; }
    public Long getPointsUntilNextLevel() { return pointsUntilNextLevel; }
    public Float getLevelCompletion() { return levelCompletion; }
    public String getAuthToken() { return authToken; }
    public String getFirstName() { return firstName; }
    public String getLastName() { return lastName; }
    public String getEmail() { return email; }
    public String getNickname() { return nickname; }
    public String getGender() { return gender; }
    public String getAboutMe() { return aboutMe; }
    public String getImageUrl() { return imageUrl; }
    /**
     * The list fields are returned directly, so changes made by a caller alter this model's own
     * lists.
     */
    public List<Long> getTrainerIds() { return trainerIds; }
    public List<Long> getBadges() { return badges; }
    public List<UserRepMax> getRepMaxes() { return repMaxes; }
    public Boolean getIsTrainer() { return isTrainer; }
    public Boolean getIsPremium() { return isPremium; }
    public DateTime getBirthdate() { return birthdate; }
    public DateTime getCreatedAt() { return createdAt; }
    public DateTime getUpdatedAt() { return updatedAt; }

    // Helpers
    public String getDisplayName() {

        // Joins first and last name with one space, added only when both are non-empty, and falls
        // back to nickname when both are empty. For example, first "Jo" and last "" give "Jo";
        // both empty with nickname "ace" gives "ace"; all empty gives "".
        String displayName = "";

        if (this.firstName.length() > 0) {
            displayName += this.firstName;
        }

        if (displayName.length() > 0 && this.lastName.length() > 0) {
            displayName += " ";
        }

        if (this.lastName.length() > 0) {
            displayName += this.lastName;
        }

        if (displayName.length() < 1 && this.nickname != null && this.nickname.length() > 0) {
            displayName = this.nickname;
        }

        return displayName;
    }

    public String initials() {

        // Splits on whitespace and takes the first letter of the first and last pieces. "jo van
        // lee" gives "JL", and "jo" alone gives "J". An empty display name splits to a single
        // empty piece and returns "". So does one that starts with whitespace, because its first
        // piece is then empty.
        String displayName = this.getDisplayName();
        String[] pieces = displayName.split("\\s+");

        if (pieces.length == 0 || pieces[0].length() == 0) return "";

        String first = pieces[0].substring(0, 1).toUpperCase();
        String last = pieces[pieces.length - 1].substring(0, 1).toUpperCase();

        if (pieces.length == 1) {
            return first;
        }

        return first + last;
    }

    /**
     * Returns false both for an empty list and for the single default trainer the constructor
     * inserts. Any other content, including the default alongside another id, counts as assigned.
     */
    public Boolean hasAssignedTrainer() {

        if (this.trainerIds.size() < 1) {
            return false;
        }

        Long defaultTrainer = this.defaultTrainerId();

        if (this.trainerIds.size() == 1 && this.trainerIds.get(0).equals(defaultTrainer)) {
            return false;
        }

        return true;
    }

    /**
     * Reads the integer resource through the Application singleton, so it needs a live Application
     * instance, including whenever the constructor has to insert the default.
     */
    private Long defaultTrainerId() {

        Integer defaultTrainerResourceId = Application.getInstance().getResources().getInteger(R.integer.default_trainer_id);
        Long defaultTrainerId = new Long(defaultTrainerResourceId);

        return defaultTrainerId;
    }

    /**
     * The Long is unboxed for the comparison; only level 0 counts as private, and the field is
     * never null because the constructor assigns only non-null values.
     */
    public Boolean isPrivate() {
        return this.privacyLevel == 0;
    }

    // Static Accessors
    public static Promise index(final Map<String, Object> params, Api.HTTPCachePolicy policy) {

        // GET on /users with the caller's params and cache policy. The promise resolves with the
        // ApiResponse itself, whose result holds the list of User, and rejects with the raw error
        // from Api.
        final DeferredObject deferred = new DeferredObject();

        String slug = "/users";
        String url = Application.getInstance().getString(R.string.api_base_url) + slug;

        Api.getInstance().get(url, params, policy, new Api.ApiResolvedCallback() {

            public void onResolved(Throwable error, Api.ApiResponse response) {

                if (error != null) {
                    deferred.reject(error);
                }

                else {
                    // The body is expected to be a JSON array; each element is mapped to a User by
                    // Api.jsonArrayToList.
                    response.setResult(Api.jsonArrayToList((JSONArray)response.getJson(), User.class));
                    deferred.resolve(response);
                }
            }
        });

        return deferred.promise();
    }

    /**
     * GET on /users/{id}, where id is appended through string concatenation, so any object whose
     * toString is the id works. It resolves with the ApiResponse whose result is a single User.
     */
    public static Promise show(final Object id, Map<String, Object> params, Api.HTTPCachePolicy policy) {

        final DeferredObject deferred = new DeferredObject();

        // A null params map is replaced by an empty one before the request; index does no such
        // substitution.
        if (params == null) {
            params = new HashMap<String, Object>();
        }

        String slug = "/users/" + id;
        String url = Application.getInstance().getString(R.string.api_base_url) + slug;

        Api.getInstance().get(url, params, policy, new Api.ApiResolvedCallback() {

            public void onResolved(Throwable error, Api.ApiResponse response) {

                if (error != null) {
                    deferred.reject(error);
                }

                else {

                    JSONObject json = (JSONObject)response.getJson();
                    response.setResult(new User(json));

                    deferred.resolve(response);
                }
            }
        });

        return deferred.promise();
    }

    /**
     * POST of the credentials to /users/sign_in. Success requires an auth_token in the body, after
     * which the full profile is fetched with show. The final resolved value is show's ApiResponse,
     * not the sign-in body.
     */
    public static Promise login(Object data) {

        final DeferredObject deferred = new DeferredObject();
        Promise promise = deferred.promise();

        String slug = "/users/sign_in";
        String url = Application.getInstance().getString(R.string.api_base_url) + slug;

        Api.getInstance().post(url, data, new Api.ApiResolvedCallback() {

            public void onResolved(Throwable error, Api.ApiResponse response) {

                // The body is read before the error check. On a failed request it may be null.
                JSONObject body = (JSONObject) response.getJson();

                if (error != null || body == null) {

                    // Any transport error or missing body maps to the same generic message; the
                    // original Throwable is not passed on.
                    deferred.reject(new Error("Failed to connect to server"));
                    return;
                }

                // A body without auth_token is treated as a refused sign-in, and the server's
                // message is extracted by UserResponseHelper for the rejection.
                if (!body.containsKey("auth_token")) {

                    String errorMessage = UserResponseHelper.getErrorMessage(body);
                    deferred.reject(new Error(errorMessage));
                    return;
                }

                // The cache is written only after the error and auth_token checks pass.
                final UserInfoObject userInfoObject = new UserInfoObject(body);
                // Writing the cache before show means currentUser can find the id even if the
                // profile fetch later fails.
                UserInfoCache.getSharedInstance().setData(userInfoObject);

                // PriorityFresh asks Api to prefer a fresh fetch over cached data, so the profile
                // reflects the sign-in just made.
                User.show(body.getLong("id"), null, Api.HTTPCachePolicy.PriorityFresh)
                    .done(new DoneCallback() {
                        @Override
                        public void onDone(Object result) {
                            Crashlytics.setUserEmail(userInfoObject.getEmail());
                            Crashlytics.setUserName(userInfoObject.getNickname());
                            PushUtils.checkPushRegistration();
                            // The promise is resolved before the event fires, so listeners of
                            // SERVICES_USER_INFO_UPDATED run after the login promise has settled.
                            deferred.resolve(result);
                            Messenger.getInstance().trigger(SERVICES_USER_INFO_UPDATED);
                        }
                    })
                    .fail(new FailCallback() {
                        @Override
                        public void onFail(Object result) {
                            // A failed profile fetch rejects with show's own error, while the
                            // UserInfoCache entry written above stays in place.
                            deferred.reject(result);
                        }
                    });
            }
        });

        return promise;
    }

    /**
     * POST to /users to create an account, with the same auth_token checks as login. Unlike login,
     * the UserInfoCache is written only after show succeeds, so a failed profile fetch leaves the
     * cache untouched.
     */
    public static Promise register(Object data) {

        final DeferredObject deferred = new DeferredObject();
        Promise promise = deferred.promise();

        String slug = "/users";
        String url = Application.getInstance().getString(R.string.api_base_url) + slug;

        Api.getInstance().post(url, data, new Api.ApiResolvedCallback() {

            public void onResolved(Throwable error, Api.ApiResponse response) {

                // Declared final so the done callback below can build the UserInfoObject from the
                // registration body.
                final JSONObject body = (JSONObject) response.getJson();

                if (error != null || body == null) {

                    deferred.reject(new Error("Failed to connect to server"));
                    return;
                }

                if (!body.containsKey("auth_token")) {

                    String errorMessage = UserResponseHelper.getErrorMessage(body);
                    deferred.reject(new Error(errorMessage));
                    return;
                }

                User.show(body.getLong("id"), null, Api.HTTPCachePolicy.PriorityFresh)
                        .done(new DoneCallback() {
                            @Override
                            public void onDone(Object result) {
                                UserInfoObject userInfoObject = new UserInfoObject(body);
                                UserInfoCache.getSharedInstance().setData(userInfoObject);
                                Crashlytics.setUserEmail(userInfoObject.getEmail());
                                Crashlytics.setUserName(userInfoObject.getNickname());
                                PushUtils.checkPushRegistration();
                                deferred.resolve(result);
                                Messenger.getInstance().trigger(SERVICES_USER_INFO_UPDATED);
                            }
                        })
                        .fail(new FailCallback() {
                            @Override
                            public void onFail(Object result) {
                                deferred.reject(result);
                            }
                        });
            }
        });

        return promise;
    }

    /**
     * POST to /users/password. The promise resolves with the ApiResponse whose result is the raw
     * JSON body.
     */
    public static Promise recover(Object data) {

        final DeferredObject deferred = new DeferredObject();
        Promise promise = deferred.promise();

        String slug = "/users/password";
        String url = Application.getInstance().getString(R.string.api_base_url) + slug;

        Api.getInstance().post(url, data, new Api.ApiResolvedCallback() {

            public void onResolved(Throwable error, Api.ApiResponse response) {

                JSONObject json = (JSONObject) response.getJson();

                // Checked before error: a body whose success is not true rejects with the server's
                // message even when error is also set. A missing success key also counts as
                // failure, since Boolean.TRUE.equals(null) is false.
                if (json != null && !Boolean.TRUE.equals(json.getBoolean("success"))) {

                    String errorMessage = UserResponseHelper.getErrorMessage(json);
                    deferred.reject(new Error(errorMessage));
                    return;
                }

                // Reached when the body is null or reports success. With a null body and no error,
                // the promise still resolves, with a null result.
                if (error != null) {

                    deferred.reject(new Error("Failed to connect to server"));
                }

                else {
                    response.setResult(json);
                    deferred.resolve(response);
                }
            }
        });

        return promise;
    }

    /**
     * Makes no network call: it takes the id from UserInfoCache and builds the same /users/{id}
     * URL that show uses. It then looks up JSON stored in Cache under that URL and returns null
     * when nothing is stored.
     */
    public static User currentUser() {

        UserInfoCache cache = UserInfoCache.getSharedInstance();
        UserInfoObject data = cache.getData();

        Long id = data.getId();

        String slug = "/users/" + id;
        String url = Application.getInstance().getString(R.string.api_base_url) + slug;

        Cache cachedData = Cache.getInstance();
        JSONObject json = (JSONObject) cachedData.getJson(url);

        // A hit builds a fresh User each call, so repeated calls return separate objects with the
        // cached values.
        if (json != null) {
            return new User(json);
        }

        return null;
    }
}
