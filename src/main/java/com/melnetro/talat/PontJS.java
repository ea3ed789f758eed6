/*
 * Serves as the JavaScript bridge for the WebView: showCamera starts DisplayCameraActivity and
 * blocks the calling bridge thread, polling every 10 ms, until that activity stores an answer in
 * the shared static respuesta.
 */
package com.melnetro.talat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

public class PontJS extends Activity {
    /**
     * Written by the camera activity's UI and upload threads and read by the polling loop;
     * volatile makes those writes visible to it.
     */
    public static volatile String respuesta;
    Context context;

    public PontJS(Context context) {

        super();
        this.context = context;
    }

    @JavascriptInterface
    public String showCamera(String arg1, String arg2) {
        // Cleared before launching so an answer left from an earlier capture is not returned at
        // once.
        respuesta = null;
        Intent intent =  new Intent(context, DisplayCameraActivity.class);
        context.startActivity(intent);
        while (true) {
            String current = respuesta;
            // Returns only once a non-null value appears, with an empty string meaning cancelled
            // or failed; the loop has no time limit.
            if (current != null) return current;
            try {
                // Call Thread.sleep. This will avoid polluting the CPU
                Thread.sleep (10);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    public void setRespuesta(String respuesta) {
        PontJS.respuesta = respuesta;
    }
    public String getRespuesta() {
        return respuesta;
    }
}
