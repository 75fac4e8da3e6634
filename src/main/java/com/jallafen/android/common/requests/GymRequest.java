/*
 * Searches gyms by term by sending SEARCH_GYMS with the term as the helper's custom object. The
 * JSON response is parsed on a background executor into GymSearchObject items, which are passed to
 * the local database for background saving. The result is then handed to the receiver on the main
 * thread. For each response received, the receiver is called once, even when parsing fails.
 */
package com.jallafen.android.common.requests;

import com.activeandroid.interfaces.CollectionReceiver;
import com.activeandroid.manager.SingleDBManager;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.objects.userworkouts.GymSearchObject;
import com.jallafen.android.common.responses.AppRequestCallback;
import com.jallafen.android.common.utils.BackgroundExecutor;
import com.jallafen.android.common.utils.ListUtils;
import com.jallafen.android.common.utils.MainThreadExecutor;
import com.lorretor.android.util.FZLog;

import java.util.ArrayList;

public class GymRequest {

    public static void getGymsContainingTerm(String searchTerm, final CollectionReceiver<GymSearchObject> gymObjectCollectionReceiver) {
        // No API token, empty append, and the search term passed through customObjects.
        AppRequest.execute(RequestHelper.SEARCH_GYMS, false, new AppRequestCallback<JSONObject>() {
            @Override
            public void onResponse(final JSONObject json) {
                BackgroundExecutor.processOnBackground(new Runnable() {
                    @Override
                    public void run() {

                        // stays null when the response has no gym results
                        ArrayList<GymSearchObject> gymList = null;

                        try {
                            // Expects results.gym to be an array; a missing key or other shape
                            // throws into the catch below, leaving gymList null.
                            JSONArray jsonGymArray = json.getJSONObject("results").getJSONArray("gym");
                            gymList = new ArrayList<GymSearchObject>();
                            gymList = ListUtils.getListFromJson(GymSearchObject.class, jsonGymArray, gymList);

                            // Saving runs in the background; delivery below does not wait for it.
                            SingleDBManager.getSharedInstance().addAllInBackground(gymList);

                        } catch (Throwable t) {
                            // Failures are only logged; the receiver still gets null, or an empty
                            // list if the throw came after the list was created.
                            FZLog.d("GymRequest", t.getMessage());
                        } finally {
                            // finally delivers even after an exception; the final copy lets the
                            // anonymous Runnable read the list.
                            final ArrayList<GymSearchObject> result = gymList;
                            MainThreadExecutor.getInstance().execute(new Runnable() {
                                @Override
                                public void run() {
                                    gymObjectCollectionReceiver.onCollectionReceived(result);
                                }
                            });
                        }

                    }
                });
            }
        }, "", searchTerm);
    }
}
