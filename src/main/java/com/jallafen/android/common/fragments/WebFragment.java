/*
 * Shows a web page inside the app and decides where each tapped link goes. Pages under the web
 * base URL are loaded with the user's auth token as an API-TOKEN header. PDF resource links are
 * downloaded and handed to a share chooser, links to other http hosts open in an external browser,
 * and anything else goes to the app's navigation. In RunKeeper mode, the callback redirect is
 * caught and its authorization code is traded for an access token on one background thread, then
 * the user id is fetched on a second. Both results go to the settings fragment found by tag, and
 * the fragment then backs out.
 */
package com.jallafen.android.common.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ShareCompat;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.fragments.settings.SettingsFragment;
import com.jallafen.android.common.pdf.PDFHttpDownloader;
import com.jallafen.android.common.providers.PDFProvider;
import com.jallafen.android.common.requests.RequestHelper;
import com.jallafen.android.common.utils.FuzzyCookieMonster;
import com.jallafen.android.common.utils.NavigationMediator;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.util.FZLog;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class WebFragment extends AppFragment {
    private static final String TAG = "WebFragment";

    @PIView
    private WebView webView;

    @PIArg
    private boolean isFitness = false;

    @PIArg(argName = "Url")
    private String url;

    @PIArg(argName = "RunKeeper")
    private boolean isRunKeeper = false;

    /**
     * Set only once the RunKeeper user id has been fetched. From then on onBackPressed stops
     * stepping through web history, so the back press posted by authorizeUser leaves the fragment.
     */
    private boolean gotRunkeeperAuthToken = false;

    private String userAgent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLoadArgs(true);

        super.onCreate(savedInstanceState);

        mLayout = R.layout.fragment_web;
    }

    @PIMethod
    private void setupWebView(final WebView webView) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setJavaScriptEnabled(true);

        // Keep the user agent for later
        userAgent = webSettings.getUserAgentString();

        // createInstance must run before CookieSyncManager.getInstance() below, which throws
        // IllegalStateException if no instance exists yet.
        CookieSyncManager.createInstance(webView.getContext());
        CookieManager cookieManager = CookieManager.getInstance();
        // On API 21 and later, WebView blocks third-party cookies unless they are enabled per
        // view; older versions only need cookies accepted globally.
        if (Build.VERSION.SDK_INT >= 21) {
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        } else {
            cookieManager.setAcceptCookie(true);
        }
        CookieSyncManager.getInstance().sync();

        // Set before loadUrl so that the first page's link taps and its onPageFinished already go
        // through AppWebViewClient.
        webView.setWebViewClient(new AppWebViewClient());


        // The loading indicator is cleared again in AppWebViewClient.onPageFinished.
        setShowLoad(true);
        loadUrl(url);
    }

    public void loadUrl(String url) {
        // The parameter shadows the url field. It must be non-null, or startsWith throws.
        Boolean isWebBaseUrl = url.startsWith(RequestHelper.WEB_BASE_URL);
        String auth_token = UserInfoCache.getSharedInstance().getData().getAuth_token();
        
        Map<String, String> extraHeaders = new HashMap<>();
        // The token header is added only for URLs starting with WEB_BASE_URL and only when the
        // token is non-empty; every other URL loads with an empty header map.
        if (isWebBaseUrl && StringUtils.isNotEmpty(auth_token)) {
            extraHeaders.put("API-TOKEN", auth_token);
        }

        webView.loadUrl(url, extraHeaders);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();

        webView.onPause();

        // Runs after the WebView is paused; onResume calls the reverse-named asyncToWebview before
        // calling super.onResume.
        FuzzyCookieMonster.webviewToAsync();
    }

    @Override
    public void onResume() {
        // Resumes the WebView before super.onResume, the reverse of onPause, which pauses it after
        // super.onPause.
        webView.onResume();

        getMainActivity().hideBottomBar();

        FuzzyCookieMonster.asyncToWebview();

        super.onResume();

        TagManager mTagManager = TagManager.getInstance(getContext());
        DataLayer dataLayer = mTagManager.getDataLayer();
        // Records a screenView event and a crash-log breadcrumb each time the fragment resumes,
        // not only on first display.
        dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", "WebFragment"));
        Crashlytics.log("WebFragment");
    }

    @Override
    public void onDestroy() {
        // Clearing the field after destroy keeps a second onDestroy from destroying the WebView
        // again.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public boolean onBackPressed() {
        // Returning true consumes the back press; false lets the caller handle it normally.
        if (!gotRunkeeperAuthToken && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return false;
    }

    private void getAccessToken(String authorizationCode) {
        // The code and the client values go in the query string of a POST. If the redirect had no
        // code parameter, authorizationCode is null and String.format writes the text null in its
        // place.
        final String url = String.format("https://runkeeper.com/apps/token?grant_type=authorization_code&code=%s&client_id=%s&client_secret=%s&redirect_uri=%s",authorizationCode,
                getString(R.string.RUNKEEPER_CLIENT_ID), getString(R.string.RUNKEEPER_CLIENT_SECRET), getString(R.string.RUNKEEPER_CALLBACK_URL));

        // The network call runs off the main thread, since Android throws
        // NetworkOnMainThreadException for network access on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    setShowLoad(true);
                    HttpClient client = new DefaultHttpClient();
                    HttpPost httpPost = new HttpPost(url);
                    HttpResponse response = client.execute(httpPost);
                    HttpEntity entity = response.getEntity();

                    JSONObject jsonObject = JSON.parseObject(EntityUtils.toString(entity));
                    String token = jsonObject.getString("access_token");
                    // A missing or empty access_token ends this thread through the catch block, so
                    // authorizeUser is never started and the error dialog is shown. An empty body
                    // gives a null jsonObject, and the resulting exception takes the same path.
                    if (StringUtils.isEmpty(token)) {
                        throw new IllegalStateException("No access token in response");
                    }

                    // Send the access token back to the settings fragment
                    SettingsFragment settings = (SettingsFragment) getFragmentManager().findFragmentByTag(getString(R.string.tag_settings));
                    // If no settings fragment carries the tag, the token is simply not delivered,
                    // but the flow still goes on to fetch the user id.
                    if (settings != null) {
                        settings.setRKAccessToken(token);
                    }

                    // Starts the second request on its own thread; this thread ends after that.
                    authorizeUser(token);
                } catch (Exception e) {
                    FZLog.e(TAG, e.getMessage());
                    showRunkeeperError();
                }
            }
        }).start();
    }

    private void authorizeUser(final String token) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpClient client = new DefaultHttpClient();
                    // Fetches the user record with the new token as a Bearer credential and the
                    // vendor JSON media type in Accept.
                    HttpGet request = new HttpGet(Application.getResourceString(R.string.url_runkeeper_user));
                    request.addHeader("Accept", "application/vnd.com.runkeeper.user+json");
                    request.addHeader("Authorization", "Bearer " + token);
                    HttpResponse response = client.execute(request);
                    HttpEntity entity = response.getEntity();

                    JSONObject jsonObject = JSON.parseObject(EntityUtils.toString(entity));
                    // getInteger yields null when userID is absent, and that value is passed on to
                    // setRKId unchanged.
                    final Integer userId = jsonObject.getInteger("userID");

                    // Send the user id back to the settings fragment
                    SettingsFragment settings = (SettingsFragment) getFragmentManager().findFragmentByTag(getString(R.string.tag_settings));
                    if (settings != null) {
                        settings.setRKId(userId);
                    }

                    // Set before the back press is posted, so this fragment's onBackPressed
                    // returns false and the activity leaves the fragment instead of going back in
                    // the page history.
                    gotRunkeeperAuthToken = true;

                    // Checked on the request thread; if the activity is gone, nothing is posted
                    // and the loading indicator stays as it is.
                    if (getMainActivity() != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                setShowLoad(false);
                                getMainActivity().onBackPressed();
                            }
                        });
                    }
                } catch (Exception e) {
                    FZLog.e(TAG, e.getMessage());

                    showRunkeeperError();
                }

            }
        }).start();
    }

    /**
     * Called from a request thread; the dialog is posted onto the main thread, and skipped when
     * the activity is gone.
     */
    private void showRunkeeperError() {
        if (getMainActivity() != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    setShowLoad(false);
                    getMainActivity().getDialogModule().makeDialog(getString(R.string.alert_runkeeper_error), getString(R.string.alert_generic_error_title), null);
                }
            });
        }
    }

    private class AppWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            String webHost = getString(R.string.web_base_url);

            // Order matters here. The callback check comes first, so the callback URL is captured
            // even if it is an http URL on another host, which the third branch would otherwise
            // open in a browser. The PDF check also comes before the host check for the same
            // reason.
            if (isRunKeeper && url.startsWith(getString(R.string.RUNKEEPER_CALLBACK_URL))) {
                Uri uri = Uri.parse(url);
                String authorizationCode = uri.getQueryParameter("code");
                getAccessToken(authorizationCode);
                return true;
                
            }else if (url.startsWith(getString(R.string.url_resource_pdf))) {//is pdf

                // The temp name is the URL's hash, so the same URL always maps to the same name.
                // It can be negative, giving a name such as -12345.
                String tempFilename = "" + url.hashCode();
                PDFHttpDownloader downloader = new PDFHttpDownloader();
                downloader.DownloadPdf(getMainActivity(), url, tempFilename, new PDFHttpDownloader.PDFListener() {
                    @Override
                    public void onStartDownloading() {
                        setShowLoad(true);
                    }

                    @Override
                    public void onPDFReceived(String filename) {
                        setShowLoad(false);
                        ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(getMainActivity());
                        builder.setType("application/pdf");
                        builder.setText(getString(R.string.pick_pdf_application));
                        builder.setStream(PDFProvider.getURI(filename));
                        builder.startChooser();
                    }

                    @Override
                    public void onErrorReceived(Throwable throwable) {
                        setShowLoad(false);
                        if (throwable != null)
                            Toast.makeText(getMainActivity(), throwable.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
                // Returning true stops the WebView from loading the PDF URL itself; the download
                // listener handles the rest.
                return true;

            } else if (url.startsWith("http") && !url.startsWith(webHost)) {//not same host, start browser
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;

            } else { //otherwise let the app navigate
                // If the mediator does not handle the URL, the method returns false and the
                // WebView loads the URL itself. The cast requires the hosting activity to be a
                // MainActivity.
                if (NavigationMediator.navigate((MainActivity) getActivity(), url, false)) {
                    return true;
                }
            }

            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clears the indicator set in setupWebView and by the PDF download, then redraws the
            // view.
            setShowLoad(false);
            view.invalidate();
        }
    }
}
