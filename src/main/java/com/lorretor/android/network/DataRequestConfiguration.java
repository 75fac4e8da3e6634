/*
 * Holds network request settings (a base URL, a set of header entries, a timeout and a list of
 * parsed cookies) and persists the whole object by Java serialization to an app-private file under
 * a fixed name. The setters and header changes write the object back to disk right after changing
 * it. restore reads that file and copies its fields into the current instance, reporting success
 * through a callback. Stored headers are later copied onto a URLConnection, and cookies can be
 * looked up by domain and turned into a "Cookie" header.
 */
package com.lorretor.android.network;

import android.content.Context;
import android.util.Base64;

import com.lorretor.android.common.GlobalContext;
import com.lorretor.android.network.authorization.HeaderAuthorization;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class DataRequestConfiguration implements Serializable {

    private volatile String mBaseURL;
    private volatile HeaderAuthorization mHeaderAuthorization;
    private volatile int mTimeOut;
    /**
     * File name used by save, restore and clear alike; all three must agree on it for the saved
     * state to be found and removed.
     */
    private final static String DISK_KEY = "__DATA_REQUEST_CONFIG";
    /**
     * Parsed cookies. clear sets this to null, so cookie lookups check for null and addCookie
     * re-creates the list.
     */
    private volatile ArrayList<Cookie> mCookies = new ArrayList<>();

    public DataRequestConfiguration() {
    }

    /**
     * Serializes this whole object, cookies and headers included, over the previous file. Any
     * failure is swallowed, so a caller cannot tell whether the write happened.
     */
    public void save() {
        ObjectOutputStream out = null;
        try {
            FileOutputStream fos = GlobalContext.getContext().openFileOutput(DISK_KEY, Context.MODE_PRIVATE);
            out = new ObjectOutputStream(fos);
            out.writeObject(this);
        } catch (Throwable ignore) {
        } finally {
            try {out.close();}catch(Throwable ignore){}
        }
    }

    public void addBasicAuthentication(String username, String password){
        // Credentials are joined by a colon and Base64-encoded without line breaks, e.g. user "a"
        // and password "b" give "a:b" and the header value "Basic YTpi"; addHeader then persists
        // it to disk.
        String authorization = Base64.encodeToString((username+":"+password).getBytes(), Base64.NO_WRAP);
        addHeader("Authorization", "Basic "+authorization);
    }

    public boolean hasHeader(String key){
        return getHeaderAuthorization().has(key);
    }

    public void removeHeader(String key){
        getHeaderAuthorization().removeHeader(key);
        save();
    }



    /**
     * Copies the cookie whose domain equals url exactly into the "Cookie" header, which also
     * saves. Nothing is added when no cookie matches.
     */
    public void addCookieWithDomain(String url){
        Cookie cookie = getCookieWithDomain(url);
        if (cookie != null){
            addHeader("Cookie", cookie.toString());
        }
    }

    /**
     * Empties the cookie list (a null list stays null) and drops the Cookie header, whose removal
     * persists the change.
     */
    public void clearCookies(){
        if (mCookies != null){
            mCookies.clear();
        }
        removeHeader("Cookie");
    }

    /**
     * Copies every stored header onto the connection except Content-Type. It reads the field
     * directly instead of getHeaderAuthorization, so no empty header set is created when none
     * exists.
     */
    public void updateConnection(URLConnection connection){
        if (mHeaderAuthorization != null) {
            for(int x = 0; x < mHeaderAuthorization.size(); x++) {
                String key = mHeaderAuthorization.getKeyAt(x);
                if(!key.equals("Content-Type")) {
                    connection.setRequestProperty(key, mHeaderAuthorization.getValueAt(x));
                }
            }
        }
    }

    /**
     * Receives whether restore read and applied the saved object.
     */
    public interface OnRestore{
        void onRestore(boolean result);
    }
    /**
     * Reads the saved object synchronously and copies its four fields into this instance instead
     * of replacing it, so existing references to this object see the restored values. The callback
     * runs from finally, with false for a missing file, unreadable data or a failed cast.
     */
    public void restore(final OnRestore onRestore){
        boolean passed = false;
        ObjectInputStream in = null;
        FileInputStream fis = null;
        try {
            fis = GlobalContext.getContext().openFileInput(DISK_KEY);
            in = new ObjectInputStream(fis);
            DataRequestConfiguration config = (DataRequestConfiguration) in.readObject();
            mBaseURL = config.mBaseURL;
            mHeaderAuthorization = config.mHeaderAuthorization;
            mTimeOut = config.mTimeOut;
            mCookies = config.mCookies;
            passed = true;

        } catch (Throwable ignore) {
            passed = false;
        } finally {
            try {fis.close();}catch(Throwable ignore){}
            onRestore.onRestore(passed);
        }
    }

    /**
     * Deletes the saved file and resets every field. Cookies and headers become null rather than
     * empty, so getHeaderAuthorization re-creates headers lazily while the cookie methods guard
     * against null.
     */
    public void clear(){
        try{
        GlobalContext.getContext().deleteFile(DISK_KEY);
        }catch(Throwable u){}
        mCookies = null;
        mBaseURL = null;
        mHeaderAuthorization = null;
        mTimeOut = 0;
    }
    public DataRequestConfiguration setBaseURL(String baseURL) {
        mBaseURL = baseURL;
        save();
        return this;
    }

    public DataRequestConfiguration setHeader(HeaderAuthorization header) {
        mHeaderAuthorization = header;
        save();
        return this;
    }

    public DataRequestConfiguration addHeader(String key, String value){
        getHeaderAuthorization().addHeader(key, value);
        save();
        return this;
    }

    public DataRequestConfiguration setTimeout(int timeout) {
        mTimeOut = timeout;
        save();
        return this;
    }

    /**
     * With no Cookie header the result is true. Otherwise the first cookie whose domain equals url
     * exactly decides the result, and a header with no matching cookie gives false. An expired
     * match is removed from the list and the Cookie header is dropped, which saves.
     */
    public boolean isCookieWithDomainExpired(String url){
        Cookie cookie = null;
        boolean expired = true;
        if (hasSetCookies()){
            expired = false;
            for (Cookie cookieObj : mCookies){
                if (cookieObj.getDomain() != null && cookieObj.getDomain().equals(url)){
                    expired = cookieObj.isExpired();
                    if (expired) cookie = cookieObj;
                    break;
                }
            }
        }
        if (cookie != null && mCookies != null){
            mCookies.remove(cookie);
            removeHeader("Cookie");
        }
        return expired;
    }

    /**
     * Matches the domain attribute exactly; the first match in list order wins.
     */
    public Cookie getCookieWithDomain(String url){
        if (mCookies != null) {
            for (Cookie cookieObj : mCookies) {
                if (cookieObj.getDomain() != null && cookieObj.getDomain().equals(url)) {
                    return cookieObj;
                }
            }
        }
        return null;
    }

    public String getCookieStringForDomain(String url){
        Cookie foundCookie = null;
        if (mCookies != null){
            for (Cookie cookie : mCookies){
                if (cookie.getDomain() != null && url.contains(cookie.getDomain())){
                    foundCookie = cookie;
                    break;
                }
            }
        }
        return foundCookie != null ? foundCookie.toString() : "";
    }

    /**
     * Answers from the header set alone; the cookie list is not consulted.
     */
    public boolean hasSetCookies(){
        return hasHeader("Cookie");
    }

    /**
     * Keeps only strings that contain "expires" and do not contain "deleted". A cookie equal to an
     * existing one (same domain and path, see equals) replaces it at the end of the list. The list
     * is not saved here; it reaches disk with the next save.
     */
    public void addCookie(String cookieString){
        if (cookieString != null && cookieString.length() > 0 && !cookieString.contains("deleted") && cookieString.contains("expires")) {
            Cookie cookie = new Cookie(cookieString);
            if (mCookies == null){
                mCookies = new ArrayList<>();
            }
            mCookies.remove(cookie);
            mCookies.add(cookie);
        }
    }

    /**
     * Parses a Set-Cookie style string into attribute pairs keyed by the trimmed name, while
     * values keep any surrounding whitespace.
     */
    class Cookie implements Serializable{

        HashMap<String, String> mData = new HashMap<>();

        public Cookie(String cookie){
            String[] split = cookie.split(";");
            for (int index = 0; index < split.length; index++){
                // Limit -1 keeps trailing empty pieces, so "a=" gives two parts and maps a to the
                // empty string.
                String[] header = split[index].split("=", -1);
                if (header.length == 2){
                    mData.put(header[0].trim(), header[1]);
                    continue;
                }
                else if (header.length == 1){
                    mData.put(header[0].trim(), "");
                    continue;
                }
                else if (header.length > 2){
                    // Rejoins a value that itself contains '=', e.g. "token=x=y" splits into
                    // token, x and y, builds "x=y=", then drops the last '=' to store "x=y".
                    String value = "";
                    for (int i = 1; i < header.length; i++){
                        value += header[i];
                        value += "=";
                    }
                    if (value.endsWith("=")){
                        value = value.substring(0, value.length()-1);
                    }
                    mData.put(header[0].trim(), value);
                }

            }
        }
        /**
         * Equal when the domains match and the paths match. A null path on this side counts as a
         * match once the domains agree, while a null domain on this side makes the cookies
         * unequal. ArrayList.remove in addCookie relies on this.
         */
        @Override
        public boolean equals(Object o){
            if (o == this){
                return true;
            }
            else if (o instanceof  Cookie){
                Cookie another = (Cookie) o;
                if (mData != null){
                    String domain = getDomain();
                    String path = mData.get("path");
                    try{ if (domain.equals(another.getDomain())){
                        try { return path.equals(another.get("path")); }
                        catch(Throwable p){ return true; }
                    }
                    else{
                        return false;
                    }
                    }catch(Throwable d){ return false; }

                }
            }
            return false;
        }

        /**
         * Rebuilds "name=value; " pairs in HashMap iteration order, so the original attribute
         * order is not kept. Names with empty values appear alone, e.g. {secure:"", a:"1"} may
         * give "secure; a=1; ". An empty map falls back to Object.toString.
         */
        public String toString(){
            if (mData != null && !mData.isEmpty()){
                String string = "";
                for (String key : mData.keySet()){
                    String value = mData.get(key);
                    string += key;
                    if (value != null && value.length() > 0){
                        string += "="+value;
                    }
                    string += "; ";
                }
                return string;
            }
            return super.toString();
        }

        /**
         * Parses expires with the pattern "EEE, dd-MMM-yyyy HH:mm:ss z" in the default locale. A
         * missing value or one that fails to parse counts as not expired.
         */
        public boolean isExpired(){
            boolean expired = false;
            String dateString = mData.get("expires");
            if (dateString != null && dateString.length() > 0){
                try {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss z");
                    Date date = simpleDateFormat.parse(dateString);

                    Calendar calendar = Calendar.getInstance();
                    long mills = calendar.getTimeInMillis();
                    long cookieTime = date.getTime();
                    // Expired once the current time reaches or passes the expiry instant.
                    if (mills >= cookieTime){
                        expired = true;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }


            }
            return expired;
        }

        public String getDomain(){
            return mData.get("domain");
        }

        public String getPath(){
            return mData.get("path");
        }

        public String get(String key){
            return mData.get(key);
        }

        public ArrayList<String> getAllKeysWithValue(String value){
            ArrayList<String> list = new ArrayList<>();
            Iterator<String> iterator = mData.keySet().iterator();
            while (iterator.hasNext()){

            }
            return list;
        }


    }

    public String getBaseURL() {
        return mBaseURL;
    }

    /**
     * Lazily creates an empty header set, so addHeader, hasHeader and removeHeader never see null.
     */
    public HeaderAuthorization getHeaderAuthorization() {
        if (mHeaderAuthorization == null) {
            mHeaderAuthorization = new HeaderAuthorization();
        }
        return mHeaderAuthorization;
    }

    public int getTimeout() {
        return mTimeOut;
    }


}
