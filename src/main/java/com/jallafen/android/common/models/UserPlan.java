/*
 * Models one user plan parsed from API JSON and provides static calls that list, create and delete
 * user plans and hold two static caches built from them. index fetches the current plans, stores
 * them in userPlanCache, resolves its promise, then downloads any missing workout plans and
 * broadcasts MODELS_USER_PLANS_REFRESHED. create and delete drop both caches and the calendar
 * cache, then run index twice so the caches are refilled before their own promises resolve.
 * cachedUserPlans and userPlanForPlanWorkoutId answer synchronously, rebuilding from the Cache
 * service when their static fields are null. resetCaches only nulls the two fields.
 */
package com.jallafen.android.common.models;

import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.beldafen.util.QueryString;
import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.calendar.CalendarCache;
import com.jallafen.android.common.requests.RequestHelper;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Cache;
import com.jallafen.android.common.services.Messenger;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Collections2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneReject;
import org.joda.time.DateTime;

/**
 * Serializable, so instances and their field values can be passed whole; the static caches are
 * shared by every caller of the static methods.
 */
public class UserPlan implements Serializable {

    /**
     * Event name triggered through Messenger once index has finished downloading the workout plans
     * its user plans refer to.
     */
    public static final String MODELS_USER_PLANS_REFRESHED = "models::user::plans::refreshed";

    /**
     * Defaults of 0, false, an empty list and epoch 0 remain whenever the JSON lacks the key, so
     * getters never return null for a parsed plan.
     */
    protected Long userPlanId = 0L;
    protected Long userId = 0L;
    protected Long workoutPlanId = 0L;
    protected Long initialPlanWorkoutId = 0L;
    protected Boolean isActive = false;
    protected List<String> workoutDays = new ArrayList<String>();
    protected DateTime startedAt = new DateTime(0);
    protected DateTime createdAt = new DateTime(0);
    protected DateTime updatedAt = new DateTime(0);

    /**
     * Maps a workout id inside a plan to the UserPlan whose plan contains it; null means it must
     * be rebuilt and is set back to null by create, delete and resetCaches.
     */
    static protected Map<Long,UserPlan> planWorkoutIdToUserPlanCache;
    /**
     * Latest list of current user plans, written by index and cachedUserPlans; null makes
     * cachedUserPlans reload it from the Cache service.
     */
    static protected List<UserPlan> userPlanCache;

    /**
     * Each key is copied only when present and non-null, so a partial object keeps the defaults
     * for missing fields; json itself must not be null.
     */
    public UserPlan(JSONObject json) {
        super();

        if ( json.getLong("id") != null )
            this.userPlanId = json.getLong("id");
        if ( json.getLong("user_id") != null )
            this.userId = json.getLong("user_id");
        if ( json.getLong("workout_plan_id") != null )
            this.workoutPlanId = json.getLong("workout_plan_id");
        if ( json.getLong("initial_plan_workout_id") != null )
            this.initialPlanWorkoutId = json.getLong("initial_plan_workout_id");
        if ( json.getBoolean("active") != null )
            this.isActive = json.getBoolean("active");
        // A present workout_days array replaces the default list, with each element read as a
        // string.
        if ( json.get("workout_days") != null ) {
            this.workoutDays = new ArrayList<String>();
            JSONArray contributorIds = json.getJSONArray("workout_days");
            for ( int i = 0; i < contributorIds.size(); i++ ) {
                String workoutDay = contributorIds.getString(i);
                this.workoutDays.add(workoutDay);
            }
        }
        // The API sends seconds while DateTime takes milliseconds, so a value of 1500000000
        // becomes 1500000000000.
        if ( json.getLong("started_at") != null ) {
            Long timestamp = json.getLong("started_at");
            if ( timestamp != null )
                this.startedAt = new DateTime(timestamp * 1000L);
        }
        if ( json.getLong("created_at") != null ) {
            Long timestamp = json.getLong("created_at");
            if ( timestamp != null )
                this.createdAt = new DateTime(timestamp * 1000L);
        }
        if ( json.getLong("updated_at") != null ) {
            Long timestamp = json.getLong("updated_at");
            if ( timestamp != null )
                this.updatedAt = new DateTime(timestamp * 1000L);
        }
    }

    public Long getUserPlanId() {
        return userPlanId;
    }

    public Long getUserId() {
        return userId;
    }

    public Long getWorkoutPlanId() {
        return workoutPlanId;
    }

    public Long getInitialPlanWorkoutId() {
        return initialPlanWorkoutId;
    }

    public Boolean getIsActive() {
        return isActive;
    }

    public List<String> getWorkoutDays() {
        return workoutDays;
    }

    public DateTime getStartedAt() {
        return startedAt;
    }

    public DateTime getCreatedAt() {
        return createdAt;
    }

    public DateTime getUpdatedAt() {
        return updatedAt;
    }

    /**
     * When no user is logged in, the promise resolves at once with an empty JSONArray as both body
     * and result, with no request and no cache change.
     */
    static public Promise index(Map<String, Object> params, Api.HTTPCachePolicy cachePolicy) {
        final Deferred deferred = new DeferredObject();
        final Promise promise = deferred.promise();

        if ( !UserInfoCache.isLoggedIn() ) {
            Api.ApiResponse response = new Api.ApiResponse(200, new JSONArray());
            response.setResult(new JSONArray());
            deferred.resolve(response);
            return promise;
        }

        // add filter to only get active
        if ( null == params )
            params = new HashMap<String, Object>();
        // The key is written into the caller's own map when one is passed, so that map leaves this
        // call holding current=true.
        params.put("current", "true");

        String url = Application.getInstance().getString(R.string.api_base_url) + "/user_plans";

        Api.getInstance().get(url, params, cachePolicy, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable ex, Api.ApiResponse response) {
                if (ex != null) {
                    deferred.reject(ex);
                } else {
                    JSONArray json = (JSONArray) response.getJson();
                    List<UserPlan> userPlans = Api.jsonArrayToList(json, UserPlan.class);
                    // The cache is replaced before the promise resolves, so done handlers that
                    // read cachedUserPlans already see the new list.
                    userPlanCache = userPlans;

                    // Done handlers receive the response with its result set to the
                    // List<UserPlan>, not the raw JSON.
                    response.setResult(userPlans);
                    deferred.resolve(response);

                    // now go and download any plans that are missing
                    final Collection<Long> planIdsToDownload = Collections2.transform(userPlans, new Function<UserPlan, Long>() {
                        @Override
                        public Long apply(final UserPlan input) {
                            return input.getWorkoutPlanId();
                        }
                    });

                    // The caller's promise has already resolved, so it does not wait for these
                    // downloads; the refresh event fires only if they succeed.
                    Plan.downloadMissingPlans(planIdsToDownload).then(new DoneCallback<MultipleResults>() {
                        @Override
                        public void onDone(MultipleResults results) {
                            // let everyone else know
                            Messenger.getInstance().trigger(MODELS_USER_PLANS_REFRESHED);
                        }
                    });
                }
            }
        });

        return promise;
    }

    /**
     * POSTs the given object; on success the response result is a UserPlan parsed from the
     * returned JSON object.
     */
    static public Promise create(Object object) {
        final Deferred deferred = new DeferredObject();
        final Promise promise = deferred.promise();

        String url = Application.getInstance().getString(R.string.api_base_url) + "/user_plans";

        Api.getInstance().post(url, object, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable ex, final Api.ApiResponse response) {
                if (ex != null) {
                    deferred.reject(ex);
                } else {
                    // drop cache
                    CalendarCache.clearMap();
                    planWorkoutIdToUserPlanCache = null;
                    userPlanCache = null;

                    // return the userPlan
                    JSONObject json = (JSONObject) response.getJson();
                    response.setResult(new UserPlan(json));

                    // calling index here will update the caches
                    Log.i("XXX","### drop cache: ");
                    Map<String, Object> params = new HashMap<String, Object>();
                    // The second index call also filters by the current user's id; index adds
                    // current=true to both.
                    params.put("user_id", User.currentUser().getUserId());

                    // Both calls ignore the HTTP cache and each overwrites userPlanCache when it
                    // completes, so the last one to finish sets the final list.
                    Promise promiseActiveCall = index(null, Api.HTTPCachePolicy.Ignore);
                    Promise promiseForUserCall = index(params, Api.HTTPCachePolicy.Ignore);

                    DefaultDeferredManager dm = new DefaultDeferredManager();
                    // If either refresh fails, the outer promise is still resolved, but with the
                    // OneReject instead of the response, so done handlers must check what they
                    // received.
                    dm.when(promiseActiveCall,promiseForUserCall).done(new DoneCallback<MultipleResults>() {
                        @Override
                        public void onDone(MultipleResults results) {
                            deferred.resolve(response);
                        }
                    }).fail(new FailCallback<OneReject>() {
                        @Override
                        public void onFail(OneReject result) {
                            deferred.resolve(result);
                        }
                    });

                }
            }
        });

        return promise;
    }

    /**
     * Sends DELETE to /user_plans/ followed by the id, then drops and refills the caches exactly
     * as create does.
     */
    static public Promise delete(Long userPlanId) {
        final Deferred deferred = new DeferredObject();
        final Promise promise = deferred.promise();

        String url = Application.getInstance().getString(R.string.api_base_url) + "/user_plans/" + userPlanId;

        Api.getInstance().delete(url, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable ex, final Api.ApiResponse response) {
                if (ex != null) {
                    deferred.reject(ex);
                } else {
                    // Unlike create, no result is set here; callers get the response as Api
                    // returned it.
                    CalendarCache.clearMap();
                    planWorkoutIdToUserPlanCache = null;
                    userPlanCache = null;

                    // calling index here will update the cache
                    Log.i("XXX","### drop cache: ");
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("user_id", User.currentUser().getUserId());

                    Promise promiseActiveCall = index(null, Api.HTTPCachePolicy.Ignore);
                    Promise promiseForUserCall = index(params, Api.HTTPCachePolicy.Ignore);

                    DefaultDeferredManager dm = new DefaultDeferredManager();
                    dm.when(promiseActiveCall,promiseForUserCall).done(new DoneCallback<MultipleResults>() {
                        @Override
                        public void onDone(MultipleResults results) {
                            deferred.resolve(response);
                        }
                    }).fail(new FailCallback<OneReject>() {
                        @Override
                        public void onFail(OneReject result) {
                            deferred.resolve(result);
                        }
                    });
                }
            }
        });

        return promise;
    }

    /**
     * Synchronous lookup that never touches the network; it reads the stored JSON through the
     * Cache service.
     */
    static public List<UserPlan> cachedUserPlans() {
        if ( userPlanCache != null )
            return userPlanCache;

        // get params
        Map params = new HashMap();
        params.put("current", "true");

        // The path uses the same base URL and current=true parameter that index sends, so it finds
        // the response index stored.
        String path = Application.getInstance().getString(R.string.api_base_url) + "/user_plans?" + QueryString.createQueryString(params);

        JSONArray json = (JSONArray) Cache.getInstance().getJson(path);
        // An empty list is returned without setting the cache, so the next call tries the Cache
        // service again.
        if ( json == null )
            return new ArrayList<UserPlan>();

        Log.i("XXX","### rebuild cache: " + json.size());
        userPlanCache = Api.jsonArrayToList(json, UserPlan.class);
        return userPlanCache;
    }

    /**
     * Returns the user plan whose workout plan contains the given workout id, or null when none is
     * found in cached data.
     */
    static public UserPlan userPlanForPlanWorkoutId(Long planWorkoutId) {
        if ( null == planWorkoutIdToUserPlanCache )
            planWorkoutIdToUserPlanCache = new HashMap<Long,UserPlan>();

        UserPlan userPlan = planWorkoutIdToUserPlanCache.get(planWorkoutId);
        if ( null != userPlan )
            return userPlan;

        // okay, need to build the cache
        List<UserPlan> userPlans = cachedUserPlans();
        // Lazy view of each user plan's workout plan id, used only to build the with_ids filter.
        Collection<Long> planIds = Collections2.transform(userPlans, new Function<UserPlan,Long>() {
            public Long apply(final UserPlan input) {
                return input.getWorkoutPlanId();
            }
        });

        // get plans, these should be cached
        Map<Long,JSONObject> plans = new HashMap<Long,JSONObject>();
        Map params = new HashMap();
        // Ids are joined with commas, for example 3 and 7 become "3,7".
        params.put("with_ids", Joiner.on(",").join(planIds));

        // A null answer leaves plans empty, so every user plan is skipped and the method returns
        // null.
        JSONArray response = Cache.getInstance().getArray(RequestHelper.WORKOUT_PLAN_INDEX, "", params);
        if ( null != response) {
            for (int i = 0; i < response.size(); i++) {
                JSONObject json = response.getJSONObject(i);
                plans.put(json.getLong("id"),json);
            }
        }

        // Each workout seen is mapped to its user plan before the early return, so later lookups
        // hit the map; plans after the match stay unmapped until a later miss scans them.
        for(UserPlan u: userPlans) {
            JSONObject planJson = plans.get(u.getWorkoutPlanId());
            if ( planJson == null )
                continue;

            JSONArray workoutsArray = planJson.getJSONArray("workouts");
            for ( int i = 0; i < workoutsArray.size(); i++ ) {
                JSONObject workoutsJson = workoutsArray.getJSONObject(i);
                planWorkoutIdToUserPlanCache.put(workoutsJson.getLong("id"), u);
                // A null planWorkoutId never matches, so such a call scans all plans and returns
                // null.
                if ( workoutsJson.getLong("id").equals(planWorkoutId)) {
                    return u;
                }
            }
        }
        return null;
    }

    /**
     * Clears only the two model caches; unlike create and delete it leaves CalendarCache alone.
     */
    static public void resetCaches() {
        planWorkoutIdToUserPlanCache = null;
        userPlanCache = null;
    }
}
