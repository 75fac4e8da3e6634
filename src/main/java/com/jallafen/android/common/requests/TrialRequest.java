/*
 * Starts a trial for the signed-in user by posting TRIAL_START and marking the cached user premium
 * on success. It then reports the outcome to an optional receiver on the main thread.
 */
package com.jallafen.android.common.requests;

import com.activeandroid.interfaces.ObjectReceiver;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.responses.AppRequestCallback;
import com.jallafen.android.common.responses.UserResponseHelper;
import com.jallafen.android.common.utils.BackgroundExecutor;
import com.jallafen.android.common.utils.MainThreadExecutor;

public class TrialRequest
{
	public static void startUserOnTrial(final ObjectReceiver<Boolean> trialSuccessReceiver)
	{
		AppRequest.execute(RequestHelper.TRIAL_START, true, new AppRequestCallback<JSONObject>()
		{
			@Override
			public void onResponse(final JSONObject response)
			{
				BackgroundExecutor.processOnBackground(new Runnable()
				{
					@Override
					public void run()
					{
						final boolean success = UserResponseHelper.isSuccess(response);

						if(success)
						{
							// The premium flag is set and saved off the main thread before the
							// receiver is told.
							UserInfoCache.getSharedInstance().getData().setPremium(true);
							UserInfoCache.getSharedInstance().save();
						}
						else
						{
							// On failure the callback's own onFailure runs with a null error and
							// message, still on the background thread.
							onFailure(null, null);
						}

						// The receiver gets the same success flag in both cases.
						MainThreadExecutor.getInstance().execute(new Runnable()
						{
							@Override
							public void run()
							{
								if(trialSuccessReceiver != null)
								{
									trialSuccessReceiver.onObjectReceived(success);
								}
							}
						});
					}
				});
			}
		}, "");
	}
}
