/*
 * Shares one set of cookies between an Apache HttpClient and the Android WebView. The static state
 * is the store, the lazily built client, the WebView domain and the remembered hosts. initialize
 * replaces the store and drops the client, so the next getClient builds a new client on the new
 * store. A first-position request interceptor records each target scheme and host. webviewToAsync
 * asks CookieManager for those URLs, the configured domain and each jar cookie's domain, while
 * asyncToWebview writes every jar cookie back as a header string. Connections go through a pooled
 * manager that uses the socket operator and TLS factory defined below.
 */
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
import org.apache.http.config.Lookup;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.HttpClientConnectionOperator;
import org.apache.http.conn.ManagedHttpClientConnection;
import org.apache.http.conn.UnsupportedSchemeException;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.protocol.HttpContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

/**
 * One cookie jar for the app's two ways onto the web: the HttpClient under the Volley requests
 * (getClient) and the WebView (CookieManager). The HttpClient's cookies are kept in
 * SharedPreferences, so a session outlives the process; asyncToWebview copies them into the
 * WebView and webviewToAsync copies the WebView's cookies of the known hosts back.
 */
public class FuzzyCookieMonster {

    private static final String TAG = "FuzzyCookieMonster";
    private static final String PREFERENCES = "fuzzy_cookie_monster";
    /**
     * Marks cookie entries in the preferences file, which also holds the hosts entry. The store's
     * loader skips every key without this prefix.
     */
    private static final String COOKIE_PREFIX = "cookie:";
    private static final String HOSTS_KEY = "hosts";

    /**
     * Null until initialize or the first getCookieStore call, both of which run under the class
     * lock.
     */
    private static PersistentCookieStore sCookieStore;
    /**
     * Built lazily by getClient. initialize sets it back to null so that the next client is tied
     * to the new store.
     */
    private static HttpClient sClient;
    /**
     * The domain the WebView's cookies are set for; empty for each cookie's own domain.
     */
    private static String sDomain = "";
    /**
     * Hosts the HttpClient has talked to; their WebView cookies are the ones copied back.
     */
    private static final Set<String> sHosts = new LinkedHashSet<>();

    /**
     * Uses the application context, so no Activity is kept alive by the static fields. Building
     * the store loads the saved cookies and drops expired or unreadable entries.
     */
    public static synchronized void initialize(Context context) {
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        sCookieStore = new PersistentCookieStore(preferences);
        // sHosts has its own lock, because rememberHost runs on request threads without the class
        // lock.
        synchronized (sHosts) {
            sHosts.clear();
            sHosts.addAll(preferences.getStringSet(HOSTS_KEY, new LinkedHashSet<String>()));
        }
        // A client handed out earlier keeps the old store; only clients built after this point see
        // the new one.
        sClient = null;
    }

    public static synchronized void setDomain(String domain) {
        // Null is stored as empty, which webDomain and headerFor both treat as "no shared domain".
        sDomain = domain != null ? domain : "";
    }

    /**
     * The HttpClient that sends and keeps the shared cookies; without initialize its cookies are
     * kept in memory only.
     */
    public static synchronized HttpClient getClient() {
        if (sClient == null) {
            sClient = HttpClientBuilder.create()
                    .setConnectionManager(newConnectionManager())
                    .setDefaultCookieStore(getCookieStore())
                    .addInterceptorFirst(new HttpRequestInterceptor() {
                        @Override
                        public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
                            // The target host comes from the request context. When it is absent,
                            // nothing is recorded.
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
     * Android keeps its own copies of a few old org.apache.http classes (the host name verifiers,
     * SSLSocketFactory, ConnectTimeoutException), which shadow those of the HttpClient library. The
     * connection manager is therefore put together here from parts that do not touch them: plain
     * and TLS socket factories and a connection operator of our own.
     */
    private static PoolingHttpClientConnectionManager newConnectionManager() {
        Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", new TlsSocketFactory())
                .build();
        // A null connection factory makes the manager use its default one. A time to live of -1
        // puts no age limit on pooled connections.
        PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager(
                new ConnectionOperator(registry), null, -1, TimeUnit.MILLISECONDS);
        // At most 20 pooled connections in all, and 10 to any one route.
        manager.setMaxTotal(20);
        manager.setDefaultMaxPerRoute(10);
        return manager;
    }

    /**
     * Copies the WebView's cookies of the known hosts into the HttpClient's jar.
     */
    public static void webviewToAsync() {
        CookieStore store = getCookieStore();
        CookieManager cookieManager = CookieManager.getInstance();
        for (String url : knownUrls()) {
            // CookieManager returns only "name=value" pairs joined by ";", with no attributes. For
            // that reason the domain is set to the URL's host and the path to "/" below.
            String cookies = cookieManager.getCookie(url);
            if (TextUtils.isEmpty(cookies)) {
                continue;
            }
            String host = hostOf(url);
            String plain = url.startsWith("https:") ? cookieManager.getCookie("http:" + url.substring(6)) : null;
            for (String pair : cookies.split(";")) {
                int equals = pair.indexOf('=');
                // Skips pairs without '=' or with an empty name. Only the first '=' splits, so a
                // value may itself contain '='.
                if (equals <= 0) {
                    continue;
                }
                BasicClientCookie cookie = new BasicClientCookie(pair.substring(0, equals).trim(), pair.substring(equals + 1).trim());
                cookie.setDomain(host);
                cookie.setPath("/");
                // A cookie sent over https but not over http is marked secure. When the http
                // lookup returns nothing, every cookie of an https URL becomes secure.
                cookie.setSecure(url.startsWith("https:") && !hasCookie(plain, cookie.getName()));
                // The store's addCookie replaces any cookie with the same name, domain and path,
                // and writes the result through to preferences.
                store.addCookie(cookie);
            }
        }
        // The count covers the whole jar, not only the cookies copied in this call.
        log("webview to async: " + store.getCookies().size() + " cookies");
    }

    /**
     * Copies the HttpClient's cookies into the WebView.
     */
    public static void asyncToWebview() {
        CookieStore store = getCookieStore();
        // Expired cookies are dropped from memory and from preferences first, so they are never
        // pushed into the WebView.
        store.clearExpired(new Date());
        CookieManager cookieManager = CookieManager.getInstance();
        for (Cookie cookie : store.getCookies()) {
            // The target URL comes from the shared domain or the cookie's own domain, and uses
            // https when the cookie is secure.
            cookieManager.setCookie(urlFor(cookie), headerFor(cookie));
        }
        // flush writes the WebView's cookies to persistent storage, so they survive the process.
        cookieManager.flush();
        log("async to webview: " + store.getCookies().size() + " cookies");
    }

    /**
     * Forgets every cookie on both sides (logout).
     */
    public static void clearCookies() {
        // The store's clear wipes its whole preferences file, including the saved hosts.
        getCookieStore().clear();
        synchronized (sHosts) {
            sHosts.clear();
        }
        CookieManager cookieManager = CookieManager.getInstance();
        // A null callback means the removal runs without any notice when it finishes.
        cookieManager.removeAllCookies(null);
        cookieManager.flush();
    }

    /**
     * Falls back to a memory-only store when initialize has not been called.
     */
    private static synchronized CookieStore getCookieStore() {
        if (sCookieStore == null) {
            sCookieStore = new PersistentCookieStore(null);
        }
        return sCookieStore;
    }

    private static void rememberHost(String scheme, String host) {
        String url = scheme + "://" + host;
        synchronized (sHosts) {
            // The hosts are saved only when the URL is new. A copy is saved, so later changes to
            // sHosts do not reach the saved set. Before initialize, the host stays in memory only.
            if (sHosts.add(url) && sCookieStore != null) {
                sCookieStore.saveHosts(new LinkedHashSet<>(sHosts));
            }
        }
    }

    /**
     * The order is the domain URLs first, then the remembered hosts, then one URL per jar cookie.
     * The LinkedHashSet drops repeats and keeps the order of first appearance.
     */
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
        // A leading dot is stripped to make a usable host: ".example.com" becomes "example.com".
        return domain.startsWith(".") ? domain.substring(1) : domain;
    }

    private static String urlFor(Cookie cookie) {
        String domain = webDomain();
        if (domain == null) {
            // Without a shared domain, the cookie's domain is used with any leading dot stripped.
            // A null domain is passed through unchanged.
            domain = cookie.getDomain() != null && cookie.getDomain().startsWith(".")
                    ? cookie.getDomain().substring(1) : cookie.getDomain();
        }
        return (cookie.isSecure() ? "https://" : "http://") + domain;
    }

    private static boolean hasCookie(String cookies, String name) {
        // Null or empty input means no cookie of that name.
        if (TextUtils.isEmpty(cookies)) {
            return false;
        }
        for (String pair : cookies.split(";")) {
            int equals = pair.indexOf('=');
            if (equals > 0 && pair.substring(0, equals).trim().equals(name)) {
                return true;
            }
        }
        return false;
    }

    private static String hostOf(String url) {
        String host = url.substring(url.indexOf("://") + 3);
        int slash = host.indexOf('/');
        return slash < 0 ? host : host.substring(0, slash);
    }

    private static String headerFor(Cookie cookie) {
        StringBuilder header = new StringBuilder();
        header.append(cookie.getName()).append('=').append(cookie.getValue() != null ? cookie.getValue() : "");
        // sDomain is written as it is, leading dot included. When it is empty, no domain attribute
        // is set, and the cookie applies to the URL's host.
        if (!TextUtils.isEmpty(sDomain)) {
            header.append("; domain=").append(sDomain);
        }
        header.append("; path=").append(cookie.getPath() != null ? cookie.getPath() : "/");
        if (cookie.getExpiryDate() != null) {
            // Expiry is written with US day and month names in GMT, the form the cookie "expires"
            // attribute uses.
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
        // Logs only when the library's debug flag is on.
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

        /**
         * Transient, because SharedPreferences cannot be serialized with the store.
         */
        private final transient SharedPreferences mPreferences;

        PersistentCookieStore(SharedPreferences preferences) {
            mPreferences = preferences;
            // Without preferences the store starts empty and writes nothing.
            if (preferences == null) {
                return;
            }
            Date now = new Date();
            // Removals of expired or unreadable entries are collected and applied once, after the
            // loop.
            SharedPreferences.Editor stale = preferences.edit();
            for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
                // Skips the hosts entry and any value that is not a string.
                if (!entry.getKey().startsWith(COOKIE_PREFIX) || !(entry.getValue() instanceof String)) {
                    continue;
                }
                Cookie cookie = decode((String) entry.getValue());
                if (cookie == null || cookie.isExpired(now)) {
                    stale.remove(entry.getKey());
                } else {
                    // super.addCookie loads into memory without writing each cookie straight back
                    // to preferences.
                    super.addCookie(cookie);
                }
            }
            stale.apply();
        }

        @Override
        public synchronized void addCookie(Cookie cookie) {
            // Memory is updated first, and BasicCookieStore drops a cookie that is already
            // expired. The expired branch below then deletes the saved copy, so a server expiring
            // a cookie also removes it from disk.
            super.addCookie(cookie);
            if (mPreferences == null || cookie == null) {
                return;
            }
            if (cookie.isExpired(new Date())) {
                mPreferences.edit().remove(keyFor(cookie)).apply();
            } else {
                String encoded = encode(cookie);
                // When encoding fails, the error is logged and the cookie stays in memory only.
                if (encoded != null) {
                    mPreferences.edit().putString(keyFor(cookie), encoded).apply();
                }
            }
        }

        @Override
        public synchronized boolean clearExpired(Date date) {
            if (mPreferences != null) {
                SharedPreferences.Editor editor = mPreferences.edit();
                // The keys must be collected before super.clearExpired runs, because it removes
                // these cookies from getCookies.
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
            // Clears the entire preferences file, the hosts entry included, not only the cookie
            // keys.
            super.clear();
            if (mPreferences != null) {
                mPreferences.edit().clear().apply();
            }
        }

        /**
         * Called from rememberHost with a copy of the host set.
         */
        void saveHosts(Set<String> hosts) {
            if (mPreferences != null) {
                mPreferences.edit().putStringSet(HOSTS_KEY, hosts).apply();
            }
        }

        private static String keyFor(Cookie cookie) {
            // Name, domain and path form the identity under which BasicCookieStore replaces
            // cookies, so a newer cookie overwrites the same entry: "cookie:sid|a.example|/".
            return COOKIE_PREFIX + cookie.getName() + "|" + cookie.getDomain() + "|" + cookie.getPath();
        }

        private static String encode(Cookie cookie) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                ObjectOutputStream out = new ObjectOutputStream(bytes);
                // The cookie is wrapped in the library's SerializableCookie for Java
                // serialization. NO_WRAP keeps the Base64 text on a single line.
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

    /**
     * Opens the socket of a connection: each address of the host in turn, through the socket
     * factory of its scheme. A connect that times out is reported as a SocketTimeoutException.
     */
    private static class ConnectionOperator implements HttpClientConnectionOperator {

        private final Lookup<ConnectionSocketFactory> mRegistry;

        ConnectionOperator(Lookup<ConnectionSocketFactory> registry) {
            mRegistry = registry;
        }

        @Override
        public void connect(ManagedHttpClientConnection connection, HttpHost host, InetSocketAddress localAddress,
                            int connectTimeout, SocketConfig socketConfig, HttpContext context) throws IOException {
            // Throws UnsupportedSchemeException when no factory is registered for the scheme.
            ConnectionSocketFactory factory = factoryFor(host);
            // An address already carried by the host is used as it is. Otherwise every address
            // found by DNS is tried in order.
            InetAddress[] addresses = host.getAddress() != null
                    ? new InetAddress[] {host.getAddress()} : InetAddress.getAllByName(host.getHostName());
            IOException failure = null;
            for (InetAddress address : addresses) {
                // Each attempt uses a fresh socket, with the SocketConfig options applied before
                // connecting.
                Socket socket = factory.createSocket(context);
                socket.setSoTimeout(socketConfig.getSoTimeout());
                socket.setTcpNoDelay(socketConfig.isTcpNoDelay());
                socket.setKeepAlive(socketConfig.isSoKeepAlive());
                // The connection holds the socket while the connect runs. It is bound again below
                // to the socket the factory returns, which for https is the TLS socket.
                connection.bind(socket);
                try {
                    socket = factory.connectSocket(connectTimeout, socket, host,
                            new InetSocketAddress(address, portOf(host)), localAddress, context);
                    connection.bind(socket);
                    return;
                } catch (SocketTimeoutException e) {
                    // The timeout is rethrown with the host and address in its message. Each
                    // failed address overwrites the previous failure, so only the last one is
                    // thrown.
                    failure = new SocketTimeoutException("Connect to " + host + " (" + address + ") timed out");
                } catch (IOException e) {
                    failure = e;
                }
            }
            // An empty address list leaves failure null and gives UnknownHostException.
            throw failure != null ? failure : new UnknownHostException(host.getHostName());
        }

        @Override
        public void upgrade(ManagedHttpClientConnection connection, HttpHost host, HttpContext context) throws IOException {
            ConnectionSocketFactory factory = factoryFor(host);
            // Only layered factories can upgrade a connection; here that is TlsSocketFactory.
            if (!(factory instanceof LayeredConnectionSocketFactory)) {
                throw new UnsupportedSchemeException(host.getSchemeName() + " protocol does not support connection upgrade");
            }
            Socket socket = ((LayeredConnectionSocketFactory) factory)
                    .createLayeredSocket(connection.getSocket(), host.getHostName(), portOf(host), context);
            connection.bind(socket);
        }

        private ConnectionSocketFactory factoryFor(HttpHost host) throws UnsupportedSchemeException {
            ConnectionSocketFactory factory = mRegistry.lookup(host.getSchemeName());
            if (factory == null) {
                throw new UnsupportedSchemeException(host.getSchemeName() + " protocol is not supported");
            }
            return factory;
        }

        private static int portOf(HttpHost host) {
            if (host.getPort() > 0) {
                return host.getPort();
            }
            // HttpHost uses -1 for "no port", so the default is 443 for https and 80 for anything
            // else.
            return "https".equalsIgnoreCase(host.getSchemeName()) ? 443 : 80;
        }
    }

    /**
     * TLS over a plain socket, with the platform's trust store and the host name checked against
     * the certificate.
     */
    private static class TlsSocketFactory implements LayeredConnectionSocketFactory {

        private final HostnameVerifier mVerifier = new DefaultHostnameVerifier();

        @Override
        public Socket createSocket(HttpContext context) {
            // A plain unconnected socket. TLS is layered on only after the TCP connect succeeds.
            return new Socket();
        }

        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
                                    InetSocketAddress localAddress, HttpContext context) throws IOException {
            Socket plain = socket != null ? socket : createSocket(context);
            if (localAddress != null) {
                plain.bind(localAddress);
            }
            try {
                plain.connect(remoteAddress, connectTimeout);
            } catch (IOException e) {
                // A failed connect closes the socket before the error is passed on.
                plain.close();
                throw e;
            }
            // The host name, not the address, is passed on for the TLS layer and the certificate
            // check.
            return createLayeredSocket(plain, host.getHostName(), remoteAddress.getPort(), context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
            // autoClose is true, so closing the TLS socket also closes the plain socket under it.
            SSLSocket ssl = (SSLSocket) HttpsURLConnection.getDefaultSSLSocketFactory().createSocket(socket, target, port, true);
            try {
                ssl.startHandshake();
                // The handshake runs first so that the session holds the peer certificate, which
                // the verifier then matches against the target name.
                if (!mVerifier.verify(target, ssl.getSession())) {
                    throw new SSLPeerUnverifiedException("Certificate does not match the host name " + target);
                }
            } catch (IOException e) {
                // A failed handshake or name check closes the TLS socket, and with it the plain
                // one.
                ssl.close();
                throw e;
            }
            return ssl;
        }
    }
}
