package com.melnetro.talat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsLoginFormAsksPermissionsAndSubscribesToNews() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_form).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.web_view).getVisibility());
        assertEquals("1.0", ((TextView) activity.findViewById(R.id.version_text)).getText().toString());
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("Suscrito al tema news", ShadowLog.getLogsForTag("FirebaseMessaging").get(0).msg);
    }

    @Test
    public void startWithStoredLoginOpensHashUrl() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                .putString(context.getString(R.string.login_hash), "H4SH")
                .putString(context.getString(R.string.appid), "2390")
                .commit();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        WebView webView = activity.findViewById(R.id.web_view);
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.login_form).getVisibility());
        String token = new String(Base64.encode(FirebaseInstanceId.getInstance().getToken().getBytes(), Base64.DEFAULT));
        assertEquals("https://desa.hotelapp.example/f?p=390:1:H4SH::NO::P101_TOKEN:" + token,
                shadowOf(webView).getLastLoadedUrl());
    }
}
