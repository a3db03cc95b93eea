/*
 * Shows a registration web page in a WebView and passes the device location to it through page
 * script calls. onCreate registers a network location listener, sets up the WebView with a script
 * bridge named approval and with geolocation, and loads the fixed registration URL. The static
 * fields web, mHandler, locationManager and count are shared by the instance and the static
 * getLocation, so getLocation needs onCreate to have set locationManager first. The first fix,
 * from either the listener or getLocation, goes to the page through setLocation, and count stops
 * later listener fixes from being pushed again.
 */
package com.evrerel.ercs.plugincenterplat.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cmcc.ueprob.agent.UEProbAgent;

import com.evrerel.ercs.R;
import com.evrerel.ercs.approval.MyJsInterface;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.YouMeng;

public class RegisterActivity extends Activity{
    private String title = "";
    private String url = "";
    /**
     * Static so the static location helpers can reach it; onDestroy clears it, and each posted
     * script call checks it for null first.
     */
    private static WebView web;
    private static Handler mHandler = new Handler();
    private static double latitude = 0;
    private static double longitude = 0;
    private MyJsInterface mJsInterface;
    private static TextView tvTitle;
    LocationListener locationListener;
    static LocationManager locationManager;
    /**
     * 0 until a fix has been pushed to the page, then 1; reset in onCreate so each new screen
     * pushes its first fix once.
     */
    static int count = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plugincenter_heilongjiang_main);
        findViewById(R.id.title).setVisibility(View.GONE);
        mJsInterface = new MyJsInterface(this);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        count = 0;
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (location != null) {
                    // Only the first fix is pushed and later updates are dropped. getLocation also
                    // sets count when it pushes a fix, so the listener stays quiet after that.
                    if (count == 0){
                        count = 1 ;
                        setLocation(location.getLatitude(), location.getLongitude());
                        MyLogger.getLogger().e("Location changed : Lat: " +
                                location.getLatitude() + " Lng: " + location.getLongitude());
                    }
                } else {
                    MyLogger.getLogger().e("weizhiweikong");
                }
            }

            @Override
            public void onProviderDisabled(String provider) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }
        };
        // Asks for updates at most every 1000 ms with no minimum distance; onDestroy removes the
        // listener again.
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListener);

            url = "https://api.registration.example/eas/register/";
        if (!TextUtils.isEmpty(title)) {
            tvTitle.setText(title);
        }
        web = (WebView) findViewById(R.id.webView1);
        web.setWebViewClient(new webViewClient());
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) {
                super.onReceivedIcon(view, icon);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                                                           GeolocationPermissions.Callback callback) {
                MyLogger.getLogger().e("onGeolocationPermissionsShowPrompt");
                // Grants geolocation only when the asking page has the same host as the
                // registration URL; the final false means the grant is not kept.
                callback.invoke(origin, TextUtils.equals(Uri.parse(origin).getHost(), Uri.parse(url).getHost()), false);
            }
        });
        web.addJavascriptInterface(mJsInterface, "approval");
        WebSettings webSettings = web.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true); //设置可以访问文件
        webSettings.setDatabaseEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        web.loadUrl(url);

        MyLogger.getLogger().d("url: " + url);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UEProbAgent.onResume(this);
        YouMeng.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        UEProbAgent.onPause(this);
        YouMeng.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Without this the location manager keeps delivering updates to the destroyed screen.
        locationManager.removeUpdates(locationListener);
        // web is static, so a newer instance may have replaced it; only the view that belongs to
        // this activity is destroyed and cleared.
        if (web != null && web == findViewById(R.id.webView1)) {
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }

    /**
     * Reads the last known fix, GPS first and then network, and pushes it with count set to 1.
     * With no stored fix, the page gets androidFail if the network provider is off; if it is on,
     * nothing is sent and the onCreate listener delivers the first fix later. For example, GPS on,
     * network off and no stored fix gives androidFail.
     */
    public static void getLocation() {
        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (isNetworkEnabled) {
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                count = 1;
                setLocation(latitude, longitude);
                MyLogger.getLogger().e("GPS 定位：Location changed : Lat: " +
                        latitude + " Lng: " + longitude);
            } else {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (location != null) {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                    count = 1;
                    setLocation(latitude, longitude);
                    MyLogger.getLogger().e("网络 定位：Location changed : Lat: " +
                            latitude + " Lng: " + longitude);
                } else if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    // No fix and no network listener to deliver one later.
                    setLocationFailed();
                    MyLogger.getLogger().e("GPS 没有定位到！");
                } else {
                    MyLogger.getLogger().e("网络 没有定位到！");
                }
            }
        } else {
            setLocationFailed();
            MyLogger.getLogger().e("GPS 没有定位到！");
        }
    }

    /**
     * Posts through mHandler so the script call runs on the handler's thread, not the caller's;
     * lat 45.75 and longit 126.63 become androidSuccess('45.75','126.63') on the mainCtrl scope.
     */
    private static void setLocation(final Double lat, final Double longit){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The view may have been destroyed between posting and running.
                if (web != null)
                    web.loadUrl("javascript:angular.element(document.getElementById('mainCtrl')).scope().androidSuccess('" + String.valueOf(lat) + "','" + String.valueOf(longit) + "')");
            }
        });

    }

    /**
     * Tells the mainCtrl scope that no location was found, using the same posted path as
     * setLocation.
     */
    private static void setLocationFailed(){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (web != null)
                    web.loadUrl("javascript:angular.element(document.getElementById('mainCtrl')).scope().androidFail()");

            }
        });

    }

    class webViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.contains("baidu.com")) {
                finish();
            } else if (TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(RegisterActivity.this.url).getHost())) {
                view.loadUrl(url);
            } else {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    MyLogger.getLogger().e("no activity for url: " + url);
                }
            }
            MyLogger.getLogger().d("shouldOverrideUrlLoading url: " + url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Repeats the exit check when a page starts loading, which also covers loads that did
            // not pass through shouldOverrideUrlLoading.
            if (url.contains("baidu.com")) {
                finish();
            }
            MyLogger.getLogger().d("onPageStarted url: " + url);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        MyLogger.getLogger().d("onKeyDown");
        // Back steps through the page history first and leaves the screen only when there is none.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && web.canGoBack()) {
            web.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
