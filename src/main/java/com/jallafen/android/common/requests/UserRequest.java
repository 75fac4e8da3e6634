/*
 * Wraps the user-related API calls. Each method runs AppRequest with a RequestHelper constant,
 * does parsing and cache or database writes on BackgroundExecutor, and hands results to optional
 * callbacks through processOnForeground. Several methods share state: UserInfoCache holds the
 * signed-in user, UserSettingsCache the settings, and SingleDBManager the stored notifications.
 * The full getUserData chains the notification and settings fetches after the user fetch. The save
 * methods rely on USER_DATA_PUT reading the "user" object they build.
 */
package com.jallafen.android.common.requests;

import com.activeandroid.interfaces.CollectionReceiver;
import com.activeandroid.interfaces.ObjectReceiver;
import com.activeandroid.manager.SingleDBManager;
import com.activeandroid.runtime.DBRequest;
import com.activeandroid.runtime.DBRequestInfo;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.caches.UserSettingsCache;
import com.jallafen.android.common.database.NotificationManager;
import com.jallafen.android.common.objects.search.UserObject;
import com.jallafen.android.common.objects.user.NotificationObject;
import com.jallafen.android.common.objects.user.UserInfoObject;
import com.jallafen.android.common.objects.user.UserSettingsObject;
import com.jallafen.android.common.responses.AppRequestCallback;
import com.jallafen.android.common.responses.RequestReceiver;
import com.jallafen.android.common.responses.UserResponseHelper;
import com.jallafen.android.common.utils.BackgroundExecutor;
import com.jallafen.android.common.utils.ListUtils;
import com.lorretor.android.fastparser.FastJSON;
import com.lorretor.android.util.FZLog;
import com.lorretor.android.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UserRequest extends RequestBase
{
	public static void getUserData(final Runnable userInfoRunnable, final Runnable userNotificationsRunnable, final Runnable userSettingsRunnable)
	{
		// When no one is logged in, nothing is requested and none of the runnables run.
		if(!UserInfoCache.isLoggedIn())
		{
			return;
		}

		AppRequest.execute(RequestHelper.USER_DATA_GET, true, new AppRequestCallback<JSONObject>()
		{
			@Override
			public void onResponse(final JSONObject response)
			{
				BackgroundExecutor.processOnBackground(new Runnable()
				{
					@Override
					public void run()
					{
						// Fills the existing cached user in place and saves it; without cached
						// data the response is discarded, but the runnable still runs.
						if(UserInfoCache.getSharedInstance().getData() != null)
						{
							UserInfoCache.getSharedInstance().getData().fillJSON(response);
							UserInfoCache.getSharedInstance().save();
						}

						if(userInfoRunnable != null)
						{
							processOnForeground(userInfoRunnable);
						}
					}
				});
			}

			@Override
			public void onCompleted()
			{
				// Notifications and settings are fetched only after the user request completes,
				// each with its own runnable.
				UserRequest.getUserNotifications(userNotificationsRunnable);
				UserRequest.getUserSettings(userSettingsRunnable);
			}
		}, "");
	}

	/**
	 * Same as the full version but without the login check or the follow-up fetches, and the
	 * runnable also runs on failure.
	 */
	public static void getUserData(final Runnable userInfoRunnable)
	{
		AppRequest.execute(RequestHelper.USER_DATA_GET, true, new AppRequestCallback<JSONObject>()
		{
			@Override
			public void onResponse(final JSONObject response)
			{
				BackgroundExecutor.processOnBackground(new Runnable()
				{
					@Override
					public void run()
					{
						if(UserInfoCache.getSharedInstance().getData() != null)
						{
							UserInfoCache.getSharedInstance().getData().fillJSON(response);
							UserInfoCache.getSharedInstance().save();
						}

						if(userInfoRunnable != null)
						{
							processOnForeground(userInfoRunnable);
						}
					}
				});
			}

			@Override
			public void onFailure(final Throwable error, final String errorMessage)
			{
				super.onFailure(error, errorMessage);

				if(userInfoRunnable != null)
				{
					processOnForeground(userInfoRunnable);
				}
			}
		}, "");
	}

	public static void saveUserData(final UserInfoObject userInfoObject, final RequestReceiver<JSONObject, String> requestReceiver)
	{
		if(userInfoObject != null)
		{
			JSONObject ob = FastJSON.toJSON(userInfoObject);

			JSONObject finalObject = new JSONObject();

			// The profile image is dropped from the fields, and a null or empty gender is removed,
			// so getParts emits no user[gender] part.
			ob.remove("profile_image");

			if(StringUtils.stringNullOrEmpty(ob.getString("gender")))
			{
				ob.remove("gender");
			}

			try
			{
				// Wrapped under "user" because USER_DATA_PUT.getParts reads
				// params[0].getJSONObject("user").
				finalObject.put("user", ob);

				AppRequest.execute(RequestHelper.USER_DATA_PUT, true,
						new AppRequestCallback<JSONObject>()
						{
							@Override
							public void onResponse(final JSONObject response)
							{
								if(requestReceiver != null)
								{
									requestReceiver.onObjectReceived(response);
								}
							}

							@Override
							public void onFailure(Throwable error, String errorMessage)
							{
								super.onFailure(error, errorMessage);

								String reason = getFailureMessage(error, errorMessage);

								if(requestReceiver != null)
								{
									requestReceiver.onErrorReceived(reason);
								}
							}
						}, String.valueOf(userInfoObject.getId()), finalObject);
			}
			catch(Throwable e)
			{
				if(requestReceiver != null)
				{
					// Errors while building the request are reported on the caller's thread,
					// unlike the profile-image variant below.
					requestReceiver.onErrorReceived(e.getMessage());
				}
			}
		}
	}

	public static void saveUserDataWithProfileData(final UserInfoObject userInfoObject, final String filePath, final RequestReceiver<JSONObject, String> requestReceiver)
	{
		if(userInfoObject != null)
		{
			JSONObject ob = FastJSON.toJSON(userInfoObject);

			JSONObject finalObject = new JSONObject();

			ob.remove("profile_image");

			if(StringUtils.stringNullOrEmpty(ob.getString("gender")))
			{
				ob.remove("gender");
			}

			try
			{
				finalObject.put("user", ob);

				// withImage stages the file on the shared USER_DATA_PUT constant; build attaches
				// it with the fields as form parts and then clears it.
				AppRequest.execute(RequestHelper.USER_DATA_PUT.withImage("user[profile_image]", filePath), true,
						new AppRequestCallback<JSONObject>()
						{
							@Override
							public void onResponse(final JSONObject response)
							{
								// A missing "success" reports "Failure", a JSONArray reports its
								// first entry as the error (so {"success":["Email taken"]} yields
								// "Email taken"), and any other value counts as success.
								Object requestObject = response.get("success");

								if(requestObject == null)
								{
									if(requestReceiver != null)
									{
										requestReceiver.onErrorReceived("Failure");
									}
								}
								else if(requestObject instanceof JSONArray)
								{
									if(requestReceiver != null)
									{
										requestReceiver.onErrorReceived(((JSONArray)requestObject).getString(0));
									}
								}
								else
								{
									if(requestReceiver != null)
									{
										requestReceiver.onObjectReceived(response);
									}
								}
							}

							@Override
							public void onFailure(Throwable error, String errorMessage)
							{
								super.onFailure(error, errorMessage);

								String reason = getFailureMessage(error, errorMessage);

								if(requestReceiver != null)
								{
									requestReceiver.onErrorReceived(reason);
								}
							}
						}, String.valueOf(userInfoObject.getId()), AppRequest.LONG_TIMEOUT, finalObject);
			}
			catch(Throwable e)
			{
				// This error report is posted to the foreground.
				processOnForeground(new Runnable()
				{
					@Override
					public void run()
					{
						if(requestReceiver != null)
						{
							requestReceiver.onErrorReceived(e.getMessage());
						}
					}
				});
			}
		}
	}

	public static void getUserNotifications(final Runnable callBack)
	{
		AppRequest.execute(RequestHelper.NOTIFICATIONS, true, new AppRequestCallback<JSONArray>()
		{
			@Override
			public void onResponse(final JSONArray response)
			{
				BackgroundExecutor.processOnBackground(new Runnable()
				{
					@Override
					public void run()
					{
						// A non-empty response is stored; an empty one marks every stored
						// notification read.
						if(!response.isEmpty())
						{
							// Store the fetched notifications in the background.
							SingleDBManager.getSharedInstance().addAllInBackground(NotificationObject.class, response);

							if(callBack != null)
							{
								processOnForeground(callBack);
							}
						}
						else
						{
							// Empty response: mark all stored notifications as read.
							SingleDBManager.getSharedInstance().getQueue().add(new DBRequest(DBRequestInfo.create("marking notifications read",
									DBRequest.PRIORITY_HIGH))
							{
								@Override
								public void run()
								{
									// Runs inside a high-priority database queue request, which
									// loads all stored notifications, flags them and saves them
									// again.
									List<NotificationObject> objects = SingleDBManager.getSharedInstance().getAll(NotificationObject.class);

									for(NotificationObject object : objects)
									{
										object.setRead(true);
									}

									SingleDBManager.getSharedInstance().addAllInBackground(objects);
								}
							});

							// The callback is posted right after the request is queued, without
							// waiting for it to run.
							if(callBack != null)
							{
								processOnForeground(callBack);
							}
						}
					}
				});
			}
		}, "");
	}

	public static void getUserNotifications(final CollectionReceiver<NotificationObject> receiver)
	{
		// Loads the cached notifications first, then fetches from the server and merges the two
		// before reporting.
		NotificationManager.getSharedInstance().fetchNotifications(new CollectionReceiver<NotificationObject>()
		{
			@Override
			public void onCollectionReceived(final List<NotificationObject> cached)
			{
				AppRequest.execute(RequestHelper.NOTIFICATIONS, true, new AppRequestCallback<JSONArray>()
				{
					@Override
					public void onResponse(final JSONArray response)
					{
						BackgroundExecutor.processOnBackground(new Runnable()
						{
							@Override
							public void run()
							{
								if(!response.isEmpty())
								{
									// Store the fetched notifications in the background.
									SingleDBManager.getSharedInstance().addAllInBackground(NotificationObject.class, response, new CollectionReceiver<NotificationObject>()
									{
										@Override
										public void onCollectionReceived(List<NotificationObject> fetched)
										{
											// Merge the fetched notifications into the cached list
											if(cached != null && !cached.isEmpty())
											{
												// The merge writes into the cached list itself: new
												// items are appended and items already present,
												// found by equals, are replaced in place, so cached
												// [A, B] with fetched [B', C] becomes [A, B', C].
												List<NotificationObject> merged = cached;

												if(fetched != null && !fetched.isEmpty())
												{
													for(NotificationObject object : fetched)
													{
														if(!merged.contains(object))
														{
															merged.add(object);
															continue;
														}
														merged.set(merged.indexOf(object), object);
													}
												}

												fetched = merged;
											}

											// When the cache was null or empty, the fetched list
											// is reported unchanged.
											final List<NotificationObject> finalList = fetched;

											processOnForeground(new Runnable()
											{
												@Override
												public void run()
												{
													if(receiver != null)
													{
														receiver.onCollectionReceived(finalList);
													}
												}
											});
										}
									});
								}
								else
								{
									SingleDBManager.getSharedInstance().getQueue().add(new DBRequest(DBRequestInfo.create("marking notifications read",
											DBRequest.PRIORITY_HIGH))
									{
										@Override
										public void run()
										{
											// An empty response marks the cached notifications
											// read, saves them and returns them; a null cache is
											// reported as null.
											if(cached != null)
											{
												for(NotificationObject object : cached)
												{
													object.setRead(true);
												}
												SingleDBManager.getSharedInstance().addAllInBackground(cached);
											}

											processOnForeground(new Runnable()
											{
												@Override
												public void run()
												{
													if(receiver != null)
													{
														receiver.onCollectionReceived(cached);
													}
												}
											});
										}
									});
								}
							}
						});
					}

					@Override
					public void onFailure(Throwable error, String errorMessage)
					{
						super.onFailure(error, errorMessage);

						if(receiver != null)
						{
							// On failure the receiver gets null, so it must handle a null list.
							receiver.onCollectionReceived(null);
						}
					}
				}, "");
			}
		});
	}

	public static void readNotifications(long timestamp, long end)
	{
		// timestamp and end go to NOTIFICATIONS_READ.getParams as its two arguments; the response
		// is ignored.
		AppRequest.execute(RequestHelper.NOTIFICATIONS_READ, true, new AppRequestCallback<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				// Nothin' here
			}
		}, "", timestamp, end);
	}

	public static void getUserSettings(final Runnable callBack)
	{
		AppRequest.execute(RequestHelper.USER_SETTINGS, true, new AppRequestCallback<JSONObject>()
		{
			@Override
			public void onResponse(final JSONObject response)
			{
				BackgroundExecutor.processOnBackground(new Runnable()
				{
					@Override
					public void run()
					{
						// Replaces the cached settings with a new object built from the whole
						// response.
						UserSettingsObject userSettingsObject = new UserSettingsObject(response);
						UserSettingsCache.getSharedInstance().setData(userSettingsObject);

						if(callBack != null)
						{
							processOnForeground(callBack);
						}
					}
				});
			}

			@Override
			public void onFailure(Throwable error, String errorMessage)
			{
				super.onFailure(error, errorMessage);

				if(callBack != null)
				{
					// On failure the callback still runs on the foreground, so callers waiting on
					// it are not left hanging.
					processOnForeground(callBack);
				}
			}
		}, "");
	}

	public static void updateUserSettings(final RequestReceiver<JSONObject, String> userSettingsReceiver, HashMap<String, Integer> values)
	{
		// Copies the values into a new map, then drops any entry keyed by the empty string before
		// serializing.
		JSONObject passedValues = new JSONObject(new HashMap<>(values));
		passedValues.remove("");

		// setBody stores the JSON on the shared constant, and it stays there for later builds
		// until it is replaced.
		AppRequest.execute(RequestHelper.USER_UPDATE_SETTINGS.setBody(JSON.toJSONString(passedValues)), true, new AppRequestCallback<JSONObject>()
		{
			@Override
			public void onResponse(final JSONObject response)
			{
				if(userSettingsReceiver != null)
				{
					userSettingsReceiver.onObjectReceived(response);
				}
			}

			@Override
			public void onFailure(Throwable error, String errorMessage)
			{
				super.onFailure(error, errorMessage);

				if(userSettingsReceiver != null)
				{
					// The raw errorMessage is passed on as given, without getFailureMessage.
					userSettingsReceiver.onErrorReceived(errorMessage);
				}
			}
		}, "");
	}

	public static void getUsersContainingTerm(String term, final CollectionReceiver<UserObject> userObjectCollectionReceiver)
	{
		AppRequest.execute(RequestHelper.SEARCH_USERS, false, new AppRequestCallback<JSONObject>()
		{
			@Override
			public void onResponse(final JSONObject response)
			{
				BackgroundExecutor.processOnBackground(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							// Expects results.user in the response; if that is missing or fails to
							// parse, the exception is logged and the receiver is never called.
							final ArrayList<UserObject> userObjects = ListUtils.getListFromJson(UserObject.class, response.getJSONObject("results").getJSONArray("user"), new ArrayList<UserObject>());

							RequestBase.processOnForeground(new Runnable()
							{
								@Override
								public void run()
								{
									if(userObjectCollectionReceiver != null)
									{
										userObjectCollectionReceiver.onCollectionReceived(userObjects);
									}
								}
							});
						}
						catch(Throwable e)
						{
							FZLog.d("UserRequest", e.getMessage());
						}
					}
				});
			}
		}, "", term);
	}

	/**
	 * A blank id falls back to the signed-in user's id via USER_DATA_GET.getEndpoint; the result
	 * is built into a new UserInfoObject without touching UserInfoCache.
	 */
	public static void getUserWithId(String id, final ObjectReceiver<UserInfoObject> objectReceiver)
	{
		AppRequest.execute(RequestHelper.USER_DATA_GET, false, new AppRequestCallback<JSONObject>()
		{
			@Override
			public void onResponse(final JSONObject response)
			{
				BackgroundExecutor.processOnBackground(new Runnable()
				{
					@Override
					public void run()
					{
						final UserInfoObject userInfoObject = new UserInfoObject(response);

						processOnForeground(new Runnable()
						{
							@Override
							public void run()
							{
								if(objectReceiver != null)
								{
									objectReceiver.onObjectReceived(userInfoObject);
								}
							}
						});
					}
				});
			}
		}, id);
	}

	/**
	 * The token is sent as device_token with platform=android; the outcome is only logged.
	 */
	public static void registerForPushNotifications(String token)
	{
		AppRequest.execute(RequestHelper.REGISTER_PUSH, true, new AppRequestCallback<JSONObject>()
		{
			@Override
			public void onResponse(final JSONObject response)
			{
				BackgroundExecutor.processOnBackground(new Runnable()
				{
					@Override
					public void run()
					{
						if(UserResponseHelper.isSuccess(response))
						{
							FZLog.d("UserRequest", "Push registered successfully");
						}
						else
						{
							FZLog.d("UserRequest", "Push failed");
						}
					}
				});
			}
		}, "", token);
	}
}
