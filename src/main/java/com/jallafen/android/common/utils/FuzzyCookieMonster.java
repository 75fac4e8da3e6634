package com.jallafen.android.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.CookieManager;

import com.lorretor.android.powercookiemonster.FuzzyConfig;
import com.lorretor.android.powercookiemonster.SerializableCookie;
import com.lorretor.android.util.FZLog;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.protocol.HttpContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * One cookie jar for the app's two ways onto the web: the HttpClient under the Volley requests
 * (getClient) and the WebView (CookieManager). The HttpClient's cookies are kept in
 * SharedPreferences, so a session outlives the process; asyncToWebview copies them into the
 * WebView and webviewToAsync copies the WebView's cookies of the known hosts back.
 */
public class FuzzyCookieMonster {

    private static final String TAG = "FuzzyCookieMonster";
    private static final String PREFERENCES = "fuzzy_cookie_monster";
    private static final String COOKIE_PREFIX = "cookie:";
    private static final String HOSTS_KEY = "hosts";

    private static PersistentCookieStore sCookieStore;
    private static HttpClient sClient;
    /**
     * The domain the WebView's cookies are set for; empty for each cookie's own domain.
     */
    private static String sDomain = "";
    /**
     * Hosts the HttpClient has talked to; their WebView cookies are the ones copied back.
     */
    private static final Set<String> sHosts = new LinkedHashSet<>();

    public static synchronized void initialize(Context context) {
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        sCookieStore = new PersistentCookieStore(preferences);
        synchronized (sHosts) {
            sHosts.clear();
            sHosts.addAll(preferences.getStringSet(HOSTS_KEY, new LinkedHashSet<String>()));
        }
        sClient = null;
    }

    public static synchronized void setDomain(String domain) {
        sDomain = domain != null ? domain : "";
    }

    /**
     * The HttpClient that sends and keeps the shared cookies; without initialize its cookies are
     * kept in memory only.
     */
    public static synchronized HttpClient getClient() {
        if (sClient == null) {
            sClient = HttpClientBuilder.create()
                    .setDefaultCookieStore(getCookieStore())
                    .addInterceptorFirst(new HttpRequestInterceptor() {
                        @Override
                        public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
                            HttpHost target = HttpClientContext.adapt(context).getTargetHost();
                            if (target != null) {
                                rememberHost(target.getSchemeName(), target.getHostName());
                            }
                        }
                    })
                    .build();
        }
        return sClient;
    }

    /**
     * Copies the WebView's cookies of the known hosts into the HttpClient's jar.
     */
    public static void webviewToAsync() {
        CookieStore store = getCookieStore();
        CookieManager cookieManager = CookieManager.getInstance();
        for (String url : knownUrls()) {
            String cookies = cookieManager.getCookie(url);
            if (TextUtils.isEmpty(cookies)) {
                continue;
            }
            String host = hostOf(url);
            for (String pair : cookies.split(";")) {
                int equals = pair.indexOf('=');
                if (equals <= 0) {
                    continue;
                }
                BasicClientCookie cookie = new BasicClientCookie(pair.substring(0, equals).trim(), pair.substring(equals + 1).trim());
                cookie.setDomain(host);
                cookie.setPath("/");
                cookie.setSecure(url.startsWith("https:"));
                store.addCookie(cookie);
            }
        }
        log("webview to async: " + store.getCookies().size() + " cookies");
    }

    /**
     * Copies the HttpClient's cookies into the WebView.
     */
    public static void asyncToWebview() {
        CookieStore store = getCookieStore();
        store.clearExpired(new Date());
        CookieManager cookieManager = CookieManager.getInstance();
        for (Cookie cookie : store.getCookies()) {
            cookieManager.setCookie(urlFor(cookie), headerFor(cookie));
        }
        cookieManager.flush();
        log("async to webview: " + store.getCookies().size() + " cookies");
    }

    /**
     * Forgets every cookie on both sides (logout).
     */
    public static void clearCookies() {
        getCookieStore().clear();
        synchronized (sHosts) {
            sHosts.clear();
        }
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookies(null);
        cookieManager.flush();
    }

    private static synchronized CookieStore getCookieStore() {
        if (sCookieStore == null) {
            sCookieStore = new PersistentCookieStore(null);
        }
        return sCookieStore;
    }

    private static void rememberHost(String scheme, String host) {
        String url = scheme + "://" + host;
        synchronized (sHosts) {
            if (sHosts.add(url) && sCookieStore != null) {
                sCookieStore.saveHosts(new LinkedHashSet<>(sHosts));
            }
        }
    }

    private static Set<String> knownUrls() {
        Set<String> urls = new LinkedHashSet<>();
        String domain = webDomain();
        if (domain != null) {
            urls.add("http://" + domain);
            urls.add("https://" + domain);
        }
        synchronized (sHosts) {
            urls.addAll(sHosts);
        }
        for (Cookie cookie : getCookieStore().getCookies()) {
            urls.add(urlFor(cookie));
        }
        return urls;
    }

    private static String webDomain() {
        String domain = sDomain;
        if (TextUtils.isEmpty(domain)) {
            return null;
        }
        return domain.startsWith(".") ? domain.substring(1) : domain;
    }

    private static String urlFor(Cookie cookie) {
        String domain = webDomain();
        if (domain == null) {
            domain = cookie.getDomain() != null && cookie.getDomain().startsWith(".")
                    ? cookie.getDomain().substring(1) : cookie.getDomain();
        }
        return (cookie.isSecure() ? "https://" : "http://") + domain;
    }

    private static String hostOf(String url) {
        String host = url.substring(url.indexOf("://") + 3);
        int slash = host.indexOf('/');
        return slash < 0 ? host : host.substring(0, slash);
    }

    private static String headerFor(Cookie cookie) {
        StringBuilder header = new StringBuilder();
        header.append(cookie.getName()).append('=').append(cookie.getValue() != null ? cookie.getValue() : "");
        if (!TextUtils.isEmpty(sDomain)) {
            header.append("; domain=").append(sDomain);
        }
        header.append("; path=").append(cookie.getPath() != null ? cookie.getPath() : "/");
        if (cookie.getExpiryDate() != null) {
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            header.append("; expires=").append(format.format(cookie.getExpiryDate()));
        }
        if (cookie.isSecure()) {
            header.append("; secure");
        }
        return header.toString();
    }

    private static void log(String message) {
        if (FuzzyConfig.DEBUG_ON) {
            FZLog.d(TAG, message);
        }
    }

    /**
     * The HttpClient's cookie jar, written through to SharedPreferences (one entry per name,
     * domain and path, a SerializableCookie in Base64). Without preferences it keeps to memory.
     */
    private static class PersistentCookieStore extends BasicCookieStore {

        private static final long serialVersionUID = 1L;

        private final transient SharedPreferences mPreferences;

        PersistentCookieStore(SharedPreferences preferences) {
            mPreferences = preferences;
            if (preferences == null) {
                return;
            }
            Date now = new Date();
            SharedPreferences.Editor stale = preferences.edit();
            for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
                if (!entry.getKey().startsWith(COOKIE_PREFIX) || !(entry.getValue() instanceof String)) {
                    continue;
                }
                Cookie cookie = decode((String) entry.getValue());
                if (cookie == null || cookie.isExpired(now)) {
                    stale.remove(entry.getKey());
                } else {
                    super.addCookie(cookie);
                }
            }
            stale.apply();
        }

        @Override
        public synchronized void addCookie(Cookie cookie) {
            super.addCookie(cookie);
            if (mPreferences == null || cookie == null) {
                return;
            }
            if (cookie.isExpired(new Date())) {
                mPreferences.edit().remove(keyFor(cookie)).apply();
            } else {
                String encoded = encode(cookie);
                if (encoded != null) {
                    mPreferences.edit().putString(keyFor(cookie), encoded).apply();
                }
            }
        }

        @Override
        public synchronized boolean clearExpired(Date date) {
            if (mPreferences != null) {
                SharedPreferences.Editor editor = mPreferences.edit();
                for (Cookie cookie : getCookies()) {
                    if (cookie.isExpired(date)) {
                        editor.remove(keyFor(cookie));
                    }
                }
                editor.apply();
            }
            return super.clearExpired(date);
        }

        @Override
        public synchronized void clear() {
            super.clear();
            if (mPreferences != null) {
                mPreferences.edit().clear().apply();
            }
        }

        void saveHosts(Set<String> hosts) {
            if (mPreferences != null) {
                mPreferences.edit().putStringSet(HOSTS_KEY, hosts).apply();
            }
        }

        private static String keyFor(Cookie cookie) {
            return COOKIE_PREFIX + cookie.getName() + "|" + cookie.getDomain() + "|" + cookie.getPath();
        }

        private static String encode(Cookie cookie) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                ObjectOutputStream out = new ObjectOutputStream(bytes);
                out.writeObject(new SerializableCookie(cookie));
                out.close();
                return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
            } catch (IOException e) {
                FZLog.throwable(TAG, e);
                return null;
            }
        }

        private static Cookie decode(String encoded) {
            try {
                ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(encoded, Base64.NO_WRAP)));
                SerializableCookie cookie = (SerializableCookie) in.readObject();
                in.close();
                return cookie.getCookie();
            } catch (IOException | ClassNotFoundException | IllegalArgumentException e) {
                FZLog.throwable(TAG, e);
                return null;
            }
        }
    }
}
