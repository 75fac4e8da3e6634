/*
 * Keeps the local Cache filled with API responses in three chained stages. Seeding reads a bundled
 * asset file, augmenting fetches exercise details not yet cached, and syncing refetches urls the
 * server reports as changed. Each stage stores a completion timestamp in StaticPrefs and triggers
 * a Messenger message. Seed and augment are skipped once their timestamp is set, while sync runs
 * every time and uses its timestamp as the modified-since point. The chain starts when the
 * singleton is built and again on every connectivity change, with isRunning blocking overlapping
 * runs.
 */
package com.jallafen.android.common.services;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.beldafen.util.QueryString;
import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.receivers.NetworkReceiver;
import com.jallafen.android.common.utils.StaticPrefs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class Resource implements NetworkReceiver.InternetConnectionChangedListener {
  /**
   * Triggered through Messenger only when the matching stage completes, never when it fails.
   */
  public final static String SERVICES_RESOURCE_SEED_FINISHED = "services::resource::seed::finished";
  public final static String SERVICES_RESOURCE_AUGMENT_FINISHED =
      "services::resource::augment::finished";
  public final static String SERVICES_RESOURCE_SYNC_FINISHED =
      "services::resource::sync::finished";

  private static final String TAG = "Resource";

  /**
   * StaticPrefs keys. A missing value reads as 0, which the stages treat as not done yet.
   */
  public static final String RESOURCE_SEEDED_TIMESTAMP = "RESOURCE_SEEDED_TIMESTAMP";
  public static final String RESOURCE_AUGMENTED_TIMESTAMP = "RESOURCE_AUGMENTED_TIMESTAMP";
  public static final String RESOURCE_SYNCED_TIMESTAMP = "RESOURCE_SYNCED_TIMESTAMP";

  private static Resource instance;

  public static synchronized Resource getInstance() {
    if (instance == null) {
      instance = new Resource();
      Log.i(TAG, "Resource");
    }
    return instance;
  }

  /**
   * Set at the start of run and cleared only in the always callback, so a call made while a chain
   * is pending returns at once.
   */
  private boolean isRunning;

  private Resource() {
    // Registering before run means a connectivity change after construction starts another attempt
    // if this first one stops early.
    NetworkReceiver.getSharedReceiver().addInternetConnectionChangedListener(this);
    run();
  }

  public void run() {
    if (isRunning) return;
    isRunning = true;

    long seedTimestamp = StaticPrefs.getLong(RESOURCE_SEEDED_TIMESTAMP, 0L);
    // Example: stored 0 and file value 5 calls reset. A failed read returns 0, which never
    // triggers a reset.
    if (readSeedTimestamp() > seedTimestamp) {
      reset();
    }

    // With jdeferred pipes, a rejection in any stage skips the later stages and goes straight to
    // fail, so sync only runs after augment succeeds.
    seedResources()
        .then(new DonePipe() {
          public Promise pipeDone(Object result) {
            return augmentResources();
          }
        })
        .then(new DonePipe() {
          public Promise pipeDone(Object result) {
            return syncResources();
          }
        })
        .done(new DoneCallback() {
          public void onDone(Object result) {
            Log.i(TAG, "done");
          }
        })
        .fail(new FailCallback() {
          public void onFail(Object error) {
            Throwable e = (Throwable) error;
            Log.e(TAG, "" + e.getMessage());
            Log.e(TAG, "" + Log.getStackTraceString(e));
          }
        })
        .always(new AlwaysCallback() {
          // Runs on success or failure alike, reopening the guard for the next run call.
          public void onAlways(Promise.State state, Object result, Object error) {
            isRunning = false;
          }
        });
  }

  /**
   * Clearing the timestamps makes seed and augment run again and makes the next sync send
   * initial=1. Cached entries themselves are left in place.
   */
  public void reset() {
    StaticPrefs.remove(RESOURCE_SEEDED_TIMESTAMP);
    StaticPrefs.remove(RESOURCE_AUGMENTED_TIMESTAMP);
    StaticPrefs.remove(RESOURCE_SYNCED_TIMESTAMP);
  }

  /**
   * Any failure, such as a missing asset, a null first line or a non-numeric line, is logged and
   * yields 0.
   */
  private Long readSeedTimestamp() {
    Long timestamp = 0L;
    try {
      InputStream is = Application.getInstance().getAssets().open("seed.txt");
      BufferedReader reader = new BufferedReader(new InputStreamReader(is));
      String line = reader.readLine();
      timestamp = new Long(line);
    } catch (Exception e) {
      Log.e(TAG, "" + e.getMessage());
      Log.e(TAG, "" + Log.getStackTraceString(e));
    }

    return timestamp;
  }

  private Promise seedResources() {
    final Deferred deferred = new DeferredObject();

    long timestamp = StaticPrefs.getLong(RESOURCE_SEEDED_TIMESTAMP, 0L);
    if (timestamp > 0) {
      Log.i(TAG, "resources seeded on " + timestamp + ", skipping");
      deferred.resolve(null);
      return deferred.promise();
    }

    try {
      InputStream is = Application.getInstance().getAssets().open("seed.txt");
      BufferedReader reader = new BufferedReader(new InputStreamReader(is));
      // Skips the first line, the timestamp line that readSeedTimestamp parses.
      reader.readLine();
      readSeedLine(reader, deferred);
    } catch (Throwable e) {
      Log.e(TAG, "" + e.getMessage());
      Log.e(TAG, "" + Log.getStackTraceString(e));
      deferred.reject(new Throwable("Failed to seed: seed file not found", e));
      return deferred.promise();
    }

    return deferred.promise();
  }

  /**
   * Handles one line per call, then re-enters itself from the posted Runnable. Each entry is
   * spread over a separate message-loop turn, 10 ms apart, instead of one blocking loop. Handler()
   * binds to the calling thread's Looper.
   */
  private void readSeedLine(final BufferedReader reader, final Deferred deferred) {
    try {
      final String line = reader.readLine();
      if (line == null) {
        // Stores the asset's own timestamp, not the current time, so the check in run only resets
        // when a newer asset ships.
        StaticPrefs.putLong(RESOURCE_SEEDED_TIMESTAMP, readSeedTimestamp());
        Messenger.getInstance().trigger(SERVICES_RESOURCE_SEED_FINISHED);
        deferred.resolve(null);
        return;
      }

      final Handler h = new Handler();
      h.postDelayed(new Runnable() {
        public void run() {
          // Space-separated seed line: the second field is the url, the rest is the cached body
          Pattern pattern = Pattern.compile("^([^ ]+)? ([^ ]+)? (.+)$");
          Matcher matcher = pattern.matcher(line);
          // Example: "x y z w" gives url "y" and body "z w". A line with fewer than two spaces
          // rejects the stage, leaving the seed timestamp unset, so the next run reseeds from the
          // first line.
          if (!matcher.find()) {
            Throwable t = new Throwable("Failed to read seed line: unexpected format");
            deferred.reject(t);
            return;
          }

          String url = matcher.group(2);
          String json = matcher.group(3);
          Cache cache = Cache.getInstance();
          Log.i(TAG, "seed url " + url);
          Map<String, java.io.Serializable> tags = new HashMap<>();
          tags.put("url", url);
          // Each body is cached under its url, with the url also stored as a tag.
          cache.putString(url, json, tags);

          readSeedLine(reader, deferred);
        }
      }, 10);
    } catch (IOException e) {
      Log.e(TAG, "" + e.getMessage());
      Log.e(TAG, "" + Log.getStackTraceString(e));
      deferred.reject(new Throwable("Failed to seed: file read error", e));
    }
  }

  /**
   * Fetches the full exercise summary list and queues every exercise whose detail url is not yet a
   * Cache key. Login and connectivity are checked before any request.
   */
  private Promise augmentResources() {
    final Deferred deferred = new DeferredObject();

    long timestamp = StaticPrefs.getLong(RESOURCE_AUGMENTED_TIMESTAMP, 0L);
    if (timestamp > 0) {
      Log.i(TAG, "resources augmented on " + timestamp + ", skipping");
      deferred.resolve(null);
      return deferred.promise();
    }

    if (!UserInfoCache.isLoggedIn()) {
      deferred.reject(new Throwable("Refusing to augment: not logged in"));
      return deferred.promise();
    }

    if (!isConnected()) {
      deferred.reject(new Throwable("Refusing to augment: no internet connection"));
      return deferred.promise();
    }

    HashMap<String, Object> params = new HashMap<String, Object>() {{
      put("summary", "true");
      put("fetch_all", "true");
    }};

    // Ignore makes the index request bypass the HTTP cache.
    Exercise.index(params, Api.HTTPCachePolicy.Ignore)
        .done(new DoneCallback() {
          @Override
          public void onDone(Object result) {
            Api.ApiResponse r = (Api.ApiResponse) result;
            List<Exercise> exercises = (List<Exercise>) r.getResult();
            Cache cache = Cache.getInstance();
            List<Long> ids = new ArrayList<Long>();
            for (Exercise e : exercises) {
              String url = Application.getInstance().getString(R.string.api_base_url) +
                  "/exercises/" + e.getExerciseId();
              // Cache.contains decides the skip, so exercises already seeded or synced are not
              // fetched again.
              if (!cache.contains(url)) {
                ids.add(e.getExerciseId());
              }
            }

            fetchExercise(ids, deferred);
          }
        })
        .fail(new FailCallback() {
          @Override
          public void onFail(Object error) {
            String message = ((Throwable) error).getMessage();
            Throwable t = new Throwable("Failed to augment: " + message);
            deferred.reject(t);
          }
        });

    return deferred.promise();
  }

  /**
   * Fetches one queued id per call, 1 ms after the previous one. Login and connectivity are
   * rechecked before each fetch, so a queue interrupted mid-way rejects without a timestamp. The
   * next run then rebuilds the queue from a fresh index.
   */
  private void fetchExercise(final List<Long> exerciseIds, final Deferred deferred) {
    if (exerciseIds.size() < 1) {
      StaticPrefs.putLong(RESOURCE_AUGMENTED_TIMESTAMP, System.currentTimeMillis());
      Messenger.getInstance().trigger(SERVICES_RESOURCE_AUGMENT_FINISHED);
      deferred.resolve(null);
      return;
    }

    if (!UserInfoCache.isLoggedIn()) {
      deferred.reject(new Throwable("Refusing to augment: not logged in"));
      return;
    }

    if (!isConnected()) {
      deferred.reject(new Throwable("Refusing to augment: no internet connection"));
      return;
    }

    Handler h = new Handler();
    h.postDelayed(new Runnable() {
      public void run() {
        // Takes ids from the end of the list, shrinking the shared list that later recursive calls
        // continue from.
        final Long exerciseId = exerciseIds.remove(exerciseIds.size() - 1);
        Exercise.show(exerciseId, null, Api.HTTPCachePolicy.XOR)
            .done(new DoneCallback() {
              @Override
              public void onDone(Object result) {
                if (result == null) {
                  Throwable t = new Throwable("Failed to augment: failed exercise request");
                  deferred.reject(t);
                  return;
                }

                Log.i(TAG, "augment exercise " + String.valueOf(exerciseId));
                fetchExercise(exerciseIds, deferred);
              }
            })
            .fail(new FailCallback() {
              public void onFail(Object error) {
                String message = ((Throwable) error).getMessage();
                Throwable t = new Throwable("Failed to augment: " + message);
                deferred.reject(t);
              }
            });
      }
    }, 1);
  }

  /**
   * Asks the server which exercise and plan ids changed since the last sync, or since seeding on
   * the first sync, then refetches each matching url into Cache.
   */
  private Promise syncResources() {
    final Deferred deferred = new DeferredObject();

    if (!UserInfoCache.isLoggedIn()) {
      deferred.reject(new Throwable("Refusing to sync: not logged in"));
      return deferred.promise();
    }

    if (!isConnected()) {
      deferred.reject(new Throwable("Refusing to sync: no internet connection"));
      return deferred.promise();
    }

    long seedTs = StaticPrefs.getLong(RESOURCE_SEEDED_TIMESTAMP, 0L);
    long syncTs = StaticPrefs.getLong(RESOURCE_SYNCED_TIMESTAMP, 0L);
    long lastTs = seedTs;
    Map<String, Object> params = new HashMap<>();
    // Example: syncTs 0 and seedTs 1700000000000 send initial=1 with a since value of 1700000000.
    // A later sync uses syncTs instead.
    if (syncTs < 1) {
      params.put("initial", "1");
    } else {
      lastTs = syncTs;
    }
    // The stored millisecond timestamps are sent as seconds.
    params.put("if-modified-since", lastTs / 1000);

    String url = Application.getInstance().getString(R.string.api_base_url) + "/sync";
    Api.getInstance().get(url, params, Api.HTTPCachePolicy.Ignore, new Api.ApiResolvedCallback() {
      public void onResolved(Throwable error, Api.ApiResponse response) {
        // An error resolves the deferred instead of rejecting it, so the chain reports done and
        // the sync timestamp stays unset.
        if(error != null) {
          deferred.resolve(error);
          return;
        }

        List<String> urls = new ArrayList<String>();

        JSONArray ids = ((JSONObject) response.getJson()).getJSONArray("exercises");
        // The summary list url is queued only when at least one id changed, ahead of the per-id
        // urls. Because the queue is consumed from the end, plans are fetched before exercises,
        // and each list after its per-id urls.
        if (ids.size() > 0) {
          String url = Application.getInstance().getString(R.string.api_base_url) +
              "/exercises?summary=true&fetch_all=true";
          urls.add(url);
        }

        for (int i = 0; i < ids.size(); i++) {
          Long id = ids.getLong(i);
          String url = Application.getInstance().getString(R.string.api_base_url) + "/exercises/" + id;
          urls.add(url);
        }

        ids = ((JSONObject) response.getJson()).getJSONArray("plans");
        if (ids.size() > 0) {
          String url = Application.getInstance().getString(R.string.api_base_url) +
              "/workout-plans?summary_only=true&fetch_all=true";
          urls.add(url);
        }

        for (int i = 0; i < ids.size(); i++) {
          Long id = ids.getLong(i);
          String url = Application.getInstance().getString(R.string.api_base_url) + "/workout-plans/" + id;
          urls.add(url);
        }

        syncResource(urls, deferred);
      }
    });

    return deferred.promise();
  }

  /**
   * Works through the url queue one entry per 1 ms post, caching each response. On an empty queue
   * it stores the current time and announces completion.
   */
  private void syncResource(final List<String> urls, final Deferred deferred) {
    if (urls.size() < 1) {
      StaticPrefs.putLong(RESOURCE_SYNCED_TIMESTAMP, System.currentTimeMillis());
      Messenger.getInstance().trigger(SERVICES_RESOURCE_SYNC_FINISHED);
      deferred.resolve(null);
      return;
    }

    if (!UserInfoCache.isLoggedIn()) {
      deferred.reject(new Throwable("Refusing to sync: not logged in"));
      return;
    }

    if (!isConnected()) {
      deferred.reject(new Throwable("Refusing to sync: no internet connection"));
      return;
    }

    Handler h = new Handler();
    h.postDelayed(new Runnable() {
      public void run() {
        String url = urls.remove(urls.size() - 1);
        // Example: ".../exercises?summary=true&fetch_all=true" is requested at ".../exercises",
        // with the query string handed to QueryString.params as the request parameters.
        String[] parts = url.split("\\?");
        final String location = parts[0];
        Map<String, Object> params = QueryString.params(url);
        Api.getInstance().get(location, params, Api.HTTPCachePolicy.Ignore, new Api.ApiResolvedCallback() {
          public void onResolved(Throwable error, Api.ApiResponse response) {
            if (error != null) {
              deferred.resolve(error);
              return;
            }

            Cache cache = Cache.getInstance();
            Map<String, java.io.Serializable> tags = new HashMap<>();
            tags.put("url", location);
            // Cached under the location without its query, so a list response replaces whatever
            // that bare url held before.
            cache.putJson(location, response.getJson(), tags);

            Log.i(TAG, "sync url " + location);
            syncResource(urls, deferred);
          }
        });
      }
    }, 1);
  }

  private boolean isConnected() {
    ConnectivityManager connectivityManager = (ConnectivityManager)
        Application.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
    // A null active network, as when there is no network at all, counts as disconnected.
    boolean isConnected = networkInfo != null && networkInfo.isConnected();
    return isConnected;
  }

  @Override
  public void internetConnectionChanged(boolean isConnected) {
    // Restarts the chain on either transition. The guard in run and the stages' own connectivity
    // checks decide whether anything happens.
    run();
  }
}
