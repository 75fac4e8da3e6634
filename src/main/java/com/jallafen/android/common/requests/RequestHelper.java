/*
 * Maps each API call to an enum constant that knows its endpoint path and HTTP method prefix. Each
 * constant also turns caller arguments into query params, form parts, headers and a body. Callers
 * pick a constant, can stage an image with withImage or a body with setBody, and then call build,
 * which copies everything into a DataRequest. Constants are singletons, so staged image and body
 * state sits on the shared constant between calls: build clears the image after use, while the
 * body stays until setBody is called again. Constants override only the hooks they need; the rest
 * use the empty defaults at the end.
 */
package com.jallafen.android.common.requests;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.caches.UserInfoCache;
import com.lorretor.android.network.DataRequest;
import com.lorretor.android.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public enum RequestHelper {
    EXERCISES("exercises")
            {
                @Override
                public HashMap<String, String> getParams(Object... params)
                {
                    HashMap<String, String> paramMap = new HashMap<String, String>();
                    String idList = "";

                    // Join the ids into a comma-separated list
                    for(int i = 0; i < params.length; i++)
                    {
                        // Each id is appended with a comma after it except the last, so ids (3, 7,
                        // 9) become with_ids=3,7,9; with no ids, nothing is appended.
                        idList += params[i];

                        if(i != params.length - 1)
                        {
                            idList += ",";
                        }
                    }


                    paramMap.put("with_ids", idList);
                    return paramMap;
                }
            },
    WORKOUT_PLAN_INDEX ("workout-plans", "GET:")
            {
                @Override
                public HashMap<String, String> getParams(Object... params)
                {
                    // A HashMap passed as the first argument is returned itself as the query
                    // params; any other first argument, or none, yields no params.
                    if(params.length > 0 && params[0] instanceof HashMap)
                    {
                        return ((HashMap<String,String>) params[0]);
                    }
                    return new HashMap<>();
                }
            },

    BADGES("badges")
            {
                @Override
                public HashMap<String, String> getParams(Object... params)
                {
                    HashMap<String, String> paramMap = new HashMap<String, String>();
                    String idList = "";

                    // Join the ids into a comma-separated list
                    for(int i = 0; i < params.length; i++)
                    {
                        // Same joining as EXERCISES, so ids (1, 2) are sent as with_ids=1,2.
                        idList += params[i];

                        if(i != params.length - 1)
                        {
                            idList += ",";
                        }
                    }


                    paramMap.put("with_ids", idList);
                    return paramMap;
                }
            },
    /**
     * Uses only the default hooks: no params, parts or headers, sent with the POST prefix.
     */
    TRIAL_START("users/start_trial", "POST:"),

    USER_DATA_PUT("users", "PUT:")
    {
        @Override
        public String getUrl()
        {
            return super.getUrl();
        }

        @Override
        public Map<String, String> getParts(Object... params)
        {
            // params[0] must be a JSONObject holding a "user" object, as UserRequest builds it; a
            // missing or differently typed first argument throws here.
            JSONObject object = (JSONObject) params[0];
            JSONObject finalObject = object.getJSONObject("user");
            Map<String, String> parts = new LinkedHashMap<>();
            ArrayList<String> partKeys = new ArrayList<>(finalObject.keySet());
            // Sorted keys in a LinkedHashMap keep the form fields in alphabetical order, so keys
            // name and age become user[age] then user[name]; %1s only sets a minimum width of one,
            // so keys pass through unchanged.
            Collections.sort(partKeys);

            for(String key : partKeys)
            {
                parts.put(String.format("user[%1s]", key), StringUtils.stringSanitize(String.valueOf(finalObject.get(key))));
            }

            return parts;
        }

        @Override
        public String getEndpoint(String user_id)
        {
            // Fall back to the current user's id
            if(StringUtils.stringNotNullOrEmpty(user_id))
            {
                return user_id;
            }
            else
            {
                // Unlike the base getEndpoint, the given id is not sanitized; when no id is given,
                // the cached user's id is used, so UserInfoCache must already hold data.
                return UserInfoCache.getSharedInstance().getData().getId() + "";
            }
        }
    },
    USER_DATA_GET("users", "GET:")
    {
        @Override
        public String getEndpoint(String user_id)
        {
            // Fall back to the current user's id
            if(StringUtils.stringNotNullOrEmpty(user_id))
            {
                return user_id;
            }
            else
            {
                // Same fallback as USER_DATA_PUT, so getUserWithId can pass a blank id to fetch
                // the signed-in user.
                return UserInfoCache.getSharedInstance().getData().getId() + "";
            }
        }
    },
    NOTIFICATIONS("notifications"),
    NOTIFICATIONS_READ("notifications/mark_read")
    {
        @Override
        public HashMap<String, String> getParams(Object... params)
        {
            HashMap<String, String> paramMap = new HashMap<String, String>();
            paramMap.put("timestamp", params[0].toString());
            // end falls back to the first argument when only one is given, so (1500) sends
            // timestamp=1500 and end=1500; at least one argument is required.
            paramMap.put("end", params[params.length > 1 ? 1 : 0].toString());
            return paramMap;
        }

    },
    USER_SETTINGS ("users/settings"),
    USER_UPDATE_SETTINGS ("users/update_settings", "POST:"),
    CONVERSATION_MESSAGES_CREATE("conversations", "PUT:"),

    WORKOUT("workouts")
    {
        @Override
        public HashMap<String, String> getParams(Object... params)
        {
            HashMap<String, String> paramMap = new HashMap<String, String>();
            // Always asks for all_fields=1, whatever the arguments.
            paramMap.put("all_fields", "1");
            return paramMap;
        }
    },

    SEARCH_USERS("")
            {
                @Override
                public String getUrl()
                {
                    // Replaces the whole URL with a fixed search path and leaves off the method
                    // prefix that the base getUrl adds, so the empty endpoint is not used here.
                    return API_BASE_URL + "/sm/search";
                }

                @Override
                public HashMap<String, String> getParams(Object... params)
                {
                    HashMap<String, String> paramMap = new HashMap<String, String>();
                    paramMap.put("types[]", "user");
                    paramMap.put("limit", "50");
                    // The term must not be null, since toString is called on it.
                    paramMap.put("term", params[0].toString());
                    return paramMap;
                }
            },

    SEARCH_GYMS("")
            {
                @Override
                public String getUrl()
                {
                    return API_BASE_URL + "/sm/search";
                }

                @Override
                public HashMap<String, String> getParams(Object... params)
                {
                    HashMap<String, String> paramMap = new HashMap<String, String>();
                    paramMap.put("types[]", "gym");
                    paramMap.put("limit", "50");
                    // Differs from SEARCH_USERS only in the types[] filter.
                    paramMap.put("term", params[0].toString());
                    return paramMap;
                }
            },

    REGISTER_PUSH("users/register_device")
            {
                @Override
                public HashMap<String, String> getParams(Object... params)
                {
                    HashMap<String, String> paramMap = new HashMap<String, String>();
                    // The first argument must be a String token, or the cast throws.
                    paramMap.put("device_token", (String) params[0]);
                    paramMap.put("platform", "android");

                    return paramMap;
                }
            };


    /**
     * Read from app resources when the enum class is first loaded, so Application.getInstance()
     * must already return a live instance by then.
     */
    public static final String API_BASE_URL = Application.getInstance().getString(R.string.api_base_url);
    public static final String WEB_BASE_URL = Application.getInstance().getString(R.string.web_base_url);

    /**
     * Staged by withImage, then used and cleared by build; every caller of the same constant
     * shares it.
     */
    private String mImageValueParam;
    private String mImageFile;

    protected String mEndpoint;
    protected String mRequestType;

    /**
     * Staged by setBody; build sends it whenever it is non-empty and never clears it.
     */
    private String mBody;

    RequestHelper(String endpoint)
    {
        mEndpoint = endpoint;
        mRequestType = "GET:";
    }

    RequestHelper(String endpoint, String type)
    {
        mEndpoint = endpoint;
        mRequestType = type;
    }

    RequestHelper()
    {
        mRequestType = "GET:";
    }

    public RequestHelper build(DataRequest request, Object... params)
    {
        // Steps run in this order: params, body, headers, then form parts, and each hook gets the
        // same arguments.
        request.addParams(getParams(params));

        if(hasBody())
        {
            request.withBody(getBody());
        }


        request.addHeaders(getHeaders(params));

        Map<String, String> parts = getParts(params);

        // With an image staged, the file is added as a part under its param name and any form
        // fields follow as parts of the same request; without one, non-empty parts are added as
        // request params instead.
        if(hasImage())
        {
            request.setContentType("application/x-www-form-urlencoded; charset=utf-8");
            request.getRequest().addPart(mImageValueParam, mImageFile, true);

            if(parts != null)
            {
                for(String key : parts.keySet())
                {
                    request.getRequest().addPart(key, parts.get(key));
                }
            }
        }
        else if(parts != null && !parts.isEmpty())
        {
            request.setContentType("application/x-www-form-urlencoded; charset=utf-8");
            request.getRequest().addParams(parts);
        }

        // Clearing the staged image stops it from being attached to the next request built from
        // this constant.
        mImageValueParam = null;
        mImageFile = null;

        return this;
    }

    public HashMap<String, String> getHeaders(Object... params)
    {
        return new HashMap<>();
    }

    public HashMap<String, String> getParams(Object... params)
    {
        return new HashMap<>();
    }

    public String getEndpoint(String value)
    {
        // The default endpoint value is the caller's value after StringUtils.stringSanitize.
        return StringUtils.stringSanitize(value);
    }

    public RequestHelper setBody(String body)
    {
        mBody = body;
        return this;
    }

    public String getBody()
    {
        return mBody;
    }

    public boolean hasBody()
    {
        return StringUtils.stringNotNullOrEmpty(mBody);
    }

    public String getUrl()
    {
        // Puts the method marker before the full address, so TRIAL_START gives "POST:" +
        // API_BASE_URL + "/users/start_trial".
        return mRequestType.concat(API_BASE_URL).concat("/").concat(mEndpoint);
    }

    public String getShareUrl()
    {
        // Built from the web base rather than the API base, with a trailing slash, so "users"
        // yields WEB_BASE_URL + "/users/".
        return WEB_BASE_URL + "/" + mEndpoint + "/";
    }

    public RequestHelper withImage(String paramName, String filePath)
    {
        mImageValueParam = paramName;
        mImageFile = filePath;
        return this;
    }

    public boolean hasImage()
    {
        return StringUtils.stringNotNullOrEmpty(mImageFile);
    }

    public String getImageFile()
    {
        return mImageFile;
    }

    public Map<String, String> getParts(Object... params)
    {
        // Null means no form parts; build checks for null before using the result.
        return null;
    }
}
