package com.melnetro.talat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import example.hotelapp.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Every web app URL ends with this text followed by token().
     */
    private static final String TOKEN_PARAM = "::NO::P101_TOKEN:";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file that MainActivity reads and writes, so store() and the assertions
     * act on the activity's own login state.
     */
    private final SharedPreferences preferences = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    private final Backend backend = new Backend();

    @Before
    public void startBackend() throws Exception {
        backend.start();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void startShowsLoginFormAsksPermissionsAndSubscribesToNews() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_form).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.web_view).getVisibility());
        assertEquals("1.0", ((TextView) activity.findViewById(R.id.version_text)).getText().toString());
        // The first permission requested at start is coarse location.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // FirebaseMessaging logs "Suscrito al tema " plus the topic, so this log line proves the
        // subscription to "news".
        assertEquals("Suscrito al tema news", ShadowLog.getLogsForTag("FirebaseMessaging").get(0).msg);
    }

    @Test
    public void startWithStoredLoginOpensHashUrl() {
        store("H4SH", "2390");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        WebView webView = activity.findViewById(R.id.web_view);
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.login_form).getVisibility());
        // Stored app id 2390 opens the desa host with page id 390. This fits case 2012 below,
        // which goes to desa with id 12.
        assertEquals("https://desa.hotelapp.example/f?p=390:1:H4SH" + TOKEN_PARAM + token(),
                shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void loginOpensWebAppWithTheHashOfTheServer() throws Exception {
        // Backend sets KEYHASH only for this exact host, app id, user and password.
        backend.account("app.hotelapp.example", "12", "ana", "s3creta");

        MainActivity activity = login("12", "ana", "s3creta");

        String hash = preferences.getString(context.getString(R.string.login_hash), null);
        // Backend's KEYHASH is a UUID without hyphens, which is 32 hex digits, so the stored hash
        // must be that cookie's value.
        assertTrue(hash.matches("[0-9a-f]{32}"));
        assertEquals("12", preferences.getString(context.getString(R.string.appid), null));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.login_form).getVisibility());
        WebView webView = activity.findViewById(R.id.web_view);
        assertEquals(View.VISIBLE, webView.getVisibility());
        // Form of the URL: host, then f?p=appid:1:hash, then TOKEN_PARAM and the encoded token.
        assertEquals("https://app.hotelapp.example/f?p=12:1:" + hash + TOKEN_PARAM + token(),
                shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void appIdRangeChoosesServerAndRealIdForLoginAndWebApp() throws Exception {
        // Each case holds the typed client id, the host prefix the login must reach, and the id
        // the server receives and the URL carries. The thousands digit of 1012 to 5012 picks a
        // server and drops out, while 390 stays whole on pro03.
        String[][] cases = {{"1012", "alt", "12"}, {"2012", "desa", "12"}, {"3012", "pro01", "12"},
                {"4012", "pro02", "12"}, {"5012", "pro03", "12"}, {"390", "pro03", "390"}};
        for (String[] c : cases) {
            String host = c[1] + ".hotelapp.example";
            backend.account(host, c[2], "ana", "s3creta");
            // Clears the login stored by the previous case, so each login starts from the form and
            // not from a web session.
            preferences.edit().clear().commit();

            MainActivity activity = login(c[0], "ana", "s3creta");

            String url = shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl();
            // On failure, the message names the client id and the URL that was loaded.
            assertTrue(c[0] + " -> " + url, url.startsWith("https://" + host + "/f?p=" + c[2] + ":1:"));
        }
    }

    @Test
    public void wrongLoginShowsErrorAndOpensNothing() throws Exception {
        backend.account("app.hotelapp.example", "12", "ana", "s3creta");
        // Cases are a wrong password, an empty client id and a non-numeric one; none may store a
        // hash or load a page.
        String[][] cases = {{"12", "otra"}, {"", "s3creta"}, {"doce", "s3creta"}}; // client id, password
        for (String[] c : cases) {
            MainActivity activity = login(c[0], "ana", c[1]);

            assertEquals(c[0], "Login/Password/Id de cliente incorrecto",
                    ((TextView) activity.findViewById(R.id.error_text)).getText().toString());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.login_form).getVisibility());
            WebView webView = activity.findViewById(R.id.web_view);
            assertEquals(View.GONE, webView.getVisibility());
            // Null means the web view never loaded a URL.
            assertNull(shadowOf(webView).getLastLoadedUrl());
            assertFalse(preferences.contains(context.getString(R.string.login_hash)));
        }
    }

    @Test
    public void loginSendsUserAndPasswordWithReservedCharacters() throws Exception {
        // Space, &, +, # and a non-ASCII letter. Backend compares the decoded parameters with
        // these exact strings, so the login succeeds only if each one arrives intact.
        backend.account("app.hotelapp.example", "12", "ana maría", "s3c&ret+a #1");

        MainActivity activity = login("12", "ana maría", "s3c&ret+a #1");

        assertEquals(View.VISIBLE, activity.findViewById(R.id.web_view).getVisibility());
    }

    @Test
    public void webSessionKeepsOwnHostInsideAndGoesBack() {
        store("H4SH", "12");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.web_view);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String start = shadowOf(webView).getLastLoadedUrl();

        // A link on the same host returns false and is loaded in the web view.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://app.hotelapp.example/f?p=12:3"));
        assertEquals("https://app.hotelapp.example/f?p=12:3", shadowOf(webView).getLastLoadedUrl());
        // Two history entries give the web view a page to go back to.
        shadowOf(webView).pushEntryToHistory(start);
        shadowOf(webView).pushEntryToHistory("https://app.hotelapp.example/f?p=12:3");

        // A link to another host returns true and becomes an ACTION_VIEW intent, while the web
        // view stays on its page.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://mapas.example.org/hotel"));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://mapas.example.org/hotel", outside.getDataString());
        assertEquals("https://app.hotelapp.example/f?p=12:3", shadowOf(webView).getLastLoadedUrl());

        // With an earlier page, the first back goes back in the web view. The second, with none
        // left, finishes the activity.
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void logoutLinkClearsLoginAndShowsForm() {
        store("H4SH", "12");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        WebView webView = controller.get().findViewById(R.id.web_view);

        // Page 8 of the app acts as the logout link; idling the main looper runs what the client
        // posts before the checks.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://app.hotelapp.example/f?p=12:8");
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(preferences.contains(context.getString(R.string.login_hash)));
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.login_form).getVisibility());
    }

    @Test
    public void missingPushTokenClearsLoginAndShowsForm() throws Exception {
        store("H4SH", "12");
        // Sets the shared instance's token to null to test a missing push token. The finally block
        // puts it back, because every later user of getInstance reads the same object.
        Field token = FirebaseInstanceId.class.getDeclaredField("token");
        token.setAccessible(true);
        Object saved = token.get(FirebaseInstanceId.getInstance());
        token.set(FirebaseInstanceId.getInstance(), null);
        try {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            shadowOf(Looper.getMainLooper()).idle();

            assertFalse(preferences.contains(context.getString(R.string.login_hash)));
            assertEquals(View.VISIBLE, controller.get().findViewById(R.id.login_form).getVisibility());
        } finally {
            token.set(FirebaseInstanceId.getInstance(), saved);
        }
    }

    private void store(String loginHash, String appId) {
        preferences.edit()
                .putString(context.getString(R.string.login_hash), loginHash)
                .putString(context.getString(R.string.appid), appId)
                .commit();
    }

    private static String token() {
        // Token bytes are Base64-encoded without line breaks, then passed through Uri.encode so
        // characters such as + / = are escaped in the URL.
        return Uri.encode(new String(Base64.encode(FirebaseInstanceId.getInstance().getToken().getBytes(), Base64.NO_WRAP)));
    }

    /** Types into the form, clicks its button and waits for the login task and what it posts. */
    private static MainActivity login(String appId, String user, String password) throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.appid)).setText(appId);
        ((TextView) activity.findViewById(R.id.usr)).setText(user);
        ((TextView) activity.findViewById(R.id.pwd)).setText(password);
        // AsyncTask work goes to this single thread. shutdown before awaitTermination lets the
        // wait end once the task is done; without it, the wait would run the full 10 seconds and
        // fail. Idling afterwards runs what the task posts to the main thread.
        ExecutorService background = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(background);
        ArrayList<View> button = new ArrayList<>();
        // Searches only inside the login form for the "Entrar" button.
        activity.findViewById(R.id.login_form).findViewsWithText(button, "Entrar", View.FIND_VIEWS_WITH_TEXT);
        button.get(0).performClick();
        background.shutdown();
        assertTrue(background.awaitTermination(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
