/*
 * Hosts a login form and a WebView that shows the logged-in web page. At start it requests camera,
 * storage and location permissions. If a login hash is saved in this activity's preferences, it
 * hides the form and loads a page whose server and client id come from the saved numeric app id.
 * Otherwise the login button runs LoginAttempt, which calls a login URL, takes the KEYHASH cookie
 * as the hash, saves it with the app id and shows the page. A logout URL or a missing push token
 * clears the hash and recreates the activity.
 */
package com.melnetro.talat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    /**
     * Used by the messaging service as the notification id and post-incremented there, so each
     * notification gets its own id instead of replacing the last; static, so it restarts from 0
     * with the process.
     */
    public static int notificationId;
    /**
     * Client id with the server offset removed by getHashUrl, e.g. 4123 becomes 123;
     * shouldOverrideUrlLoading searches for it to spot logout URLs.
     */
    public String realAppId;
    public static Activity activity;
    public ProgressDialog progressBar;
    /**
     * Tracks whether progressBar is on screen, so show and dismiss stay paired across onCreate,
     * login and the page callbacks.
     */
    public Boolean progressShowing = false;
    public String versionName;
    /**
     * Host of the hash URL being loaded; links to any other host go to an external app. While it
     * is null the check is skipped.
     */
    private String webHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        activity = this;

        // Show progress indicator
        progressBar = ProgressDialog.show(this, "Por favor espere", "Cargando...");
        progressShowing = true;

        final ScrollView login_form = findViewById(R.id.login_form);
        final WebView webView = findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // Each missing permission is requested separately with the same request code 50; onCreate
        // does not wait for the answers.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, 50);
        }

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 50);
        }

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 50);
        }

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, 50);
        }
        PackageInfo packageInfo;
        try {
            packageInfo = getApplicationContext()
                    .getPackageManager()
                    .getPackageInfo(getApplicationContext().getPackageName(), 0);
            // versionName stays null if the package lookup fails.
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        TextView version = findViewById(R.id.version_text);
        version.setText(versionName);

        final String lastLoginHash = retreiveLoginHash();
        Log.d("TLT", "Login Hash:" + (lastLoginHash != null));
        // Hack in order to hide progress bar
        try {
            // The dialog opened above is dismissed before choosing between page and form; page
            // loads open it again from onPageStarted.
            if (progressShowing) {
                progressBar.dismiss();
                progressShowing = false;
            }
        } catch (Exception e) {
            Log.d("TLT", "Error en progressbar dimiss");
        }
        // With no stored hash the login form stays visible and the user signs in through login.
        if (lastLoginHash != null) {
            showLoggedWeb(login_form, webView);
        } else {
            //Show Error Login Incorrect
            Log.d("TLT", "Mostrar error login incorrecto");
        }

        //For Google Firebase notification service
        FirebaseMessaging.getInstance().subscribeToTopic("news");

    }

    @Override
    public void onBackPressed() {

        WebView webView = findViewById(R.id.web_view);

        // Back walks the WebView history first and only leaves the activity when there is none.
        if (webView.canGoBack()) {

            webView.goBack();
        } else {

            super.onBackPressed();
        }

    }

    public void login(View view) {

        try {
            if (progressShowing) {
                progressBar.dismiss();
                progressShowing = false;
            }
        } catch (Exception e) {
            Log.d("TLT", "Error en progressbar dimiss");
        }
        // The login runs in an AsyncTask, which calls showLoggedWeb itself on success.
        new LoginAttempt(this).execute();
    }

    private void showLoggedWeb(ScrollView login_form, WebView webView) {

        login_form.setVisibility(View.INVISIBLE);
        webView.setVisibility(View.VISIBLE);

        webView.getSettings().setJavaScriptEnabled(true);
        // Page scripts reach the camera through the name bridge; PontJS.showCamera blocks that
        // call until a photo answer arrives.
        webView.addJavascriptInterface(new PontJS(this), "bridge");

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The dialog opens only if none is showing, so redirects don't stack dialogs;
                // exceptions from show or dismiss are swallowed.
                if (!progressShowing) {
                    try {
                        progressBar = ProgressDialog.show(MainActivity.this, "Por favor espere",
                                "Cargando...");
                        progressShowing = true;
                    } catch (Exception e) {
                    }
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (progressShowing) {
                    try {
                        progressBar.dismiss();
                        progressShowing = false;
                    } catch (Exception e) {
                    }
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                Log.d("TLT", "URL:" + url);
                // A URL containing realAppId followed by ":8" after its first character counts as
                // logout: the hash is cleared and the activity rebuilt, showing the form. With
                // realAppId 123, any URL containing "123:8" there matches.
                if (url.indexOf(realAppId + ":8") > 0) {
                    Log.d("TLT", "INTENTO DE LOGOUT");
                    resetLoginHash();
                    MainActivity.this.recreate();
                }
                String host = Uri.parse(url).getHost();
                // A URL with no host or another host (case ignored) goes to an external app, and
                // returning true tells the WebView it was handled; a missing handler is only
                // logged.
                if (webHost != null && (host == null || !webHost.equalsIgnoreCase(host))) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        Log.d("TLT", "No se puede abrir URL externa");
                    }
                    return true;
                }
                // Same-host URLs are loaded explicitly here before returning false.
                view.loadUrl(url);
                return false;
            }
        });

        String hashURL = getHashUrl();
        // getHashUrl formats a missing push token as the text "null", so this marker means no
        // token yet; the hash is cleared and the activity recreated, returning to the form.
        if (hashURL.indexOf("P101_TOKEN:null")>0) {
            Log.d("TLT", "NOHAYTOKEN");
            resetLoginHash();
            MainActivity.this.recreate();
            return;
        }
        // Recorded before loading so links followed from the first page are already checked
        // against this host.
        webHost = Uri.parse(hashURL).getHost();
        webView.loadUrl(hashURL);
    }

    private String getHashUrl() {

        // Null while no instance token is available yet.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        byte[] newRefreshedToken = null;
        if (refreshedToken!=null) {
            // NO_WRAP keeps the Base64 text on one line, and Uri.encode below escapes its +, / and
            // = characters for the URL.
            newRefreshedToken = Base64.encode(refreshedToken.getBytes(), Base64.NO_WRAP);
        }
        // A missing token is formatted as "null" so the caller can detect it
        String encodedToken = newRefreshedToken != null ? Uri.encode(new String(newRefreshedToken)) : null;
        String retreivedAppId = retreiveAppId();
        // Id 390 is treated as 5390, the same remap tryLogin does, so it goes to web_url_pro03
        // with client id 390.
        if (Integer.valueOf(retreivedAppId) == 390) retreivedAppId="5390";
        Log.d("TLT", "APP id requested:" + retreivedAppId);
        // Uses the same thresholds as tryLogin so login and page load hit the same server: above
        // 5000 pro03, above 4000 pro02, above 3000 pro01, above 2000 desa, above 1000 alternative,
        // else web_url, with the threshold subtracted. Bounds are exclusive: 4000 gives pro01 with
        // id 1000, and 1000 stays on web_url as 1000.
        if (Integer.valueOf(retreivedAppId) > 5000) {
            String calculatedId=String.valueOf(Integer.valueOf(retreivedAppId) - 5000);
            realAppId=calculatedId;
            return String.format(getString(R.string.hash_url_format), getString(R.string.web_url_pro03), calculatedId, retreiveLoginHash(),encodedToken);
        } else {
            if (Integer.valueOf(retreivedAppId) > 4000) {
                String calculatedId=String.valueOf(Integer.valueOf(retreivedAppId) - 4000);
                realAppId=calculatedId;
                return String.format(getString(R.string.hash_url_format), getString(R.string.web_url_pro02), calculatedId, retreiveLoginHash(),encodedToken);
            } else {
                if (Integer.valueOf(retreivedAppId) > 3000) {
                    String calculatedId=String.valueOf(Integer.valueOf(retreivedAppId) - 3000);
                    realAppId=calculatedId;
                    return String.format(getString(R.string.hash_url_format), getString(R.string.web_url_pro01), calculatedId, retreiveLoginHash(),encodedToken);
                } else {
                    if (Integer.valueOf(retreivedAppId) > 2000) {
                        String calculatedId=String.valueOf(Integer.valueOf(retreivedAppId) - 2000);
                        realAppId=calculatedId;
                        return String.format(getString(R.string.hash_url_format), getString(R.string.web_url_desa), calculatedId, retreiveLoginHash(),encodedToken);
                    } else {
                        if (Integer.valueOf(retreivedAppId) > 1000) {
                            String calculatedId=String.valueOf(Integer.valueOf(retreivedAppId) - 1000);
                            realAppId=calculatedId;
                            return String.format(getString(R.string.hash_url_format), getString(R.string.web_url_alternative), calculatedId, retreiveLoginHash(),encodedToken);
                        } else {
                            realAppId=retreivedAppId;
                            return String.format(getString(R.string.hash_url_format), getString(R.string.web_url), retreivedAppId, retreiveLoginHash(),encodedToken);

                        }
                    }
                }
            }
        }
    }


    private boolean storeAppID( String appId )
    {
        if( appId == null )
            return false;

        // getPreferences is scoped to this activity class, so only MainActivity sees these values;
        // commit writes synchronously before returning.
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Saved as typed, e.g. "390"; the remap to a server happens each time getHashUrl reads it.
        editor.putString(getString(R.string.appid), appId);
        editor.commit();
        return true;
    }

    private boolean storeLoginHash( String loginHash )
    {
        if( loginHash == null )
            return false;

        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(getString(R.string.login_hash), loginHash);
        editor.commit();
        return true;
    }
    private void resetLoginHash() {

        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Putting null removes the key, so retreiveLoginHash falls back to the default resource
        // value and returns null if that is empty.
        editor.putString(getString(R.string.login_hash), null);
        editor.commit();
    }


    //******************************************* FETCH FROM SHARED PREFERENCES ****************


    private String retreiveLoginHash() {
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        // An absent key yields this default; an empty result is reported as null, which callers
        // treat as logged out.
        String defaultValue = getResources().getString(R.string.login_hash_default);
        String lastLoginHash = sharedPref.getString(getString(R.string.login_hash),defaultValue);
        if( lastLoginHash.isEmpty() )
            return null;

        return lastLoginHash;
    }


    private String retreiveAppId() {
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        // The appid resource string serves as both the preference key and the fallback value.
        String defaultValue = getResources().getString(R.string.appid);
        String lastAppId = sharedPref.getString(getString(R.string.appid),defaultValue);
        // Empty maps to null; getHashUrl parses this value with Integer.valueOf, so it expects a
        // stored number.
        if( lastAppId.isEmpty() )
            return null;

        return lastAppId;
    }




    /**
     * Runs the login off the UI thread and posts every view change back with runOnUiThread.
     */
    private class LoginAttempt extends AsyncTask<String, Void, Void> {

        private final Context context;

        public LoginAttempt(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(String... params) {

            // Obtain necessary views
            TextInputEditText app_id_view = findViewById(R.id.appid);
            TextInputEditText usr_view = findViewById(R.id.usr);
            TextInputEditText pwd_view = findViewById(R.id.pwd);
            TextView error_view = findViewById(R.id.error_text);
            final WebView webView = findViewById(R.id.web_view);
            final ScrollView loginForm = findViewById(R.id.login_form);

            // Attempt login, get login_hash
            String login_hash = tryLogin(app_id_view.getText().toString(),
                    usr_view.getText().toString(), pwd_view.getText().toString());
            // A null hash covers a non-numeric id, a network failure or a response without a
            // KEYHASH cookie; all show the same error.
            if(login_hash == null) {
                Log.d("TLT", "Error en la llamada");
                runOnUiThread(new Runnable() {
                    public void run() {
                        error_view.setText("Login/Password/Id de cliente incorrecto");
                    }
                });
                return null;
            }

            //Store this hash
            storeLoginHash(login_hash);

            //Store app_id
            Log.d("TLT", "Intentar storeAppID:" + app_id_view.getText().toString());
            // Both the hash and this id are stored before the page is shown, because showLoggedWeb
            // rebuilds its URL from preferences through getHashUrl.
            storeAppID( app_id_view.getText().toString());

            // Show logged web page
            runOnUiThread(new Runnable() {
                public void run() {
                    showLoggedWeb(loginForm, webView);
                }
            });
            return null;
        }

        private String tryLogin(String app_id, String usr, String pwd) {

            try {
                // Rejects non-numeric ids up front, so the later Integer.valueOf calls cannot
                // throw.
                Integer.valueOf(app_id);
            } catch (NumberFormatException e) {
                return null;
            }
            // Encoded so characters such as & or spaces in the credentials do not break the query
            // built from login_url_format.
            usr = Uri.encode(usr);
            pwd = Uri.encode(pwd);
            if (Integer.valueOf(app_id) == 390) app_id="5390";

            String loginURL;
            // The thousands band picks the server and is removed from the id, e.g. 2045 gives desa
            // with id 45.
            if (Integer.valueOf(app_id) > 5000) {

                loginURL = String.format(getString(R.string.login_url_format), getString(R.string.web_url_pro03), String.valueOf(Integer.valueOf(app_id)-5000), usr, pwd);

            } else {
                if (Integer.valueOf(app_id) > 4000) {

                    loginURL = String.format(getString(R.string.login_url_format), getString(R.string.web_url_pro02), String.valueOf(Integer.valueOf(app_id)-4000), usr, pwd);

                } else {
                    if (Integer.valueOf(app_id) > 3000) {

                        loginURL = String.format(getString(R.string.login_url_format), getString(R.string.web_url_pro01), String.valueOf(Integer.valueOf(app_id)-3000), usr, pwd);

                    } else {
                        if (Integer.valueOf(app_id) > 2000) {

                            loginURL = String.format(getString(R.string.login_url_format), getString(R.string.web_url_desa), String.valueOf(Integer.valueOf(app_id)-2000), usr, pwd);

                        } else {
                            if (Integer.valueOf(app_id) > 1000) {

                                loginURL = String.format(getString(R.string.login_url_format), getString(R.string.web_url_alternative), String.valueOf(Integer.valueOf(app_id)-1000), usr, pwd);

                            } else {
                                loginURL = String.format(getString(R.string.login_url_format), getString(R.string.web_url), app_id, usr, pwd);
                            }
                        }
                    }
                }
            }


            String loginHash = null;
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(loginURL);
                urlConnection = (HttpURLConnection) url.openConnection();
                // Reading the header fields sends the request implicitly; the body is never read,
                // only the cookie.
                loginHash = getLoginHashFromCookie(urlConnection);
                Log.d("TLT", " Login Hash: " + (loginHash != null));
            } catch (MalformedURLException e) {
                loginHash = null;
                e.printStackTrace();
            } catch (IOException e) {
                loginHash = null;
                e.printStackTrace();
            } finally {
                if (urlConnection != null) urlConnection.disconnect();
            }
            return loginHash;
        }

        private String getLoginHashFromCookie(HttpURLConnection urlConnection) {

            if (urlConnection==null) return null;
            String login_hash = null;
            List<String> cookiesHeader = urlConnection.getHeaderFields().get("Set-Cookie");

            if (cookiesHeader != null) {
                for (String cookie : cookiesHeader) {
                    // Only the first cookie of each Set-Cookie header is examined; the name match
                    // is case-sensitive, and if several are named KEYHASH the last one wins.
                    HttpCookie httpCookie = HttpCookie.parse(cookie).get(0);
                    if( httpCookie.getName().equals("KEYHASH") )
                        login_hash = httpCookie.getValue();
                }
            }
            return login_hash;
        }
    }
}
