/*
 * Captures a photo with the system camera into a new timestamped file, shows it, and on the attach
 * action uploads the file as a multipart POST on a background thread. The outcome goes back
 * through the shared static PontJS.respuesta, which ends the wait in PontJS.showCamera. On success
 * it holds the last line of the server response. On cancel, back press or upload error it holds an
 * empty string. onCreate must set uri and file before adjuntar runs, because the upload reads
 * both.
 */
package com.melnetro.talat;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.media.ExifInterface;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DisplayCameraActivity extends AppCompatActivity {

    /**
     * Request code that onActivityResult matches to recognise the camera's reply.
     */
    private static final int CAMERA_REQUEST = 100;
    private ImageView imageView;
    private Uri uri;
    private File file;
    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
    /**
     * Last response line from the upload, also copied into PontJS.respuesta; stays null until the
     * upload thread reads a line.
     */
    private String respuesta;

    // Returns the rotation in degrees given by the image's EXIF orientation
    public static int getImageOrientation(String filePath) {
        // Stays 0 when the tag is absent, normal or any value other than the three rotations, or
        // when the file cannot be read.
        int rotate = 0;
        try {
            ExifInterface exif = new ExifInterface(filePath);
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return rotate;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_camera);
        imageView = findViewById(R.id.imageView);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        file = getOutputMediaFile();
        // A null file means the picture folder could not be created; cancelling publishes an empty
        // answer so the waiting bridge call returns.
        if (file == null) {
            cancel(null);
            return;
        }
        uri=Uri.fromFile(file);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(intent, CAMERA_REQUEST);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){


        // On a cancelled or failed capture nothing is shown, and the answer stays unset until
        // cancel or adjuntar runs.
        if(requestCode == CAMERA_REQUEST && resultCode == RESULT_OK){
            imageView.setImageURI(uri);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is routed through cancel so the bridge call waiting in PontJS is released with an
        // empty answer.
        cancel(null);
    }

    public void cancel(View v) {
        Log.d("TLT", "Cancel action");


        // Publishing an empty string rather than null is what stops the polling loop in
        // PontJS.showCamera.
        PontJS.respuesta = "";
        finish();
    }
    public void adjuntar(View v) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // This is a static setting: it changes the default for every HttpURLConnection
                // created afterwards in the process, not only this one.
                HttpURLConnection.setFollowRedirects(false);

                HttpURLConnection conexion = null;
                try {
                    String path_imagen = uri.toString();
                    URL url = new URL("https://docserver.hotelapp.example/ctrn/index.php");
                    conexion = (HttpURLConnection) url.openConnection();
                    // Indicamos que para la peticion utilice un POST
                    conexion.setRequestMethod("POST");

                    // construimos el cuerpo del mensaje
                    String cuerpo = "\r\n--" + "---------------------------boundary" + "--\r\n";

                    conexion.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + "---------------------------boundary");

                    // Indicamos que vamos a escribir en la salida
                    conexion.setDoOutput(true);
                    // The body is written in three pieces in this order: the metadata part plus
                    // the file-part headers, then the raw file bytes, then the closing delimiter
                    // held in cuerpo.
                    String parte_mensaje_metadata = "--" + "---------------------------boundary"
                            + "\r\nContent-Disposition: form-data; name=\"metadata\"\r\n"
                            + "\r\n\r\n";

                    String parte_mensaje_archivo = "-----------------------------boundary\r\n"
                            + "Content-Disposition: form-data; name=\"userFile\"; filename=\"" + path_imagen + "\"\r\n"
                            + "Content-Type: application/octet-stream\r\n"
                            + "Content-Transfer-Encoding: binary\r\n";


                    // calculamos el tamaño
                    long length = cuerpo.length() + file.length();
                    // This per-part Content-length covers the file plus the closing text but not
                    // the headers: for a 1000-byte file it is 1000 plus cuerpo.length().
                    parte_mensaje_archivo = parte_mensaje_archivo + "Content-length: " + length + "\r\n";
                    parte_mensaje_archivo = parte_mensaje_archivo + "\r\n";
                    String mensaje = parte_mensaje_metadata + parte_mensaje_archivo;
                    // The total is closing text plus file plus header text, exactly what is
                    // written below; writeBytes emits one byte per char, so char counts equal
                    // bytes sent. For example, a 1000-byte file with 40 chars of closing text and
                    // 300 of header text gives 1340.
                    length = length + mensaje.length();
                    conexion.setRequestProperty("Content-length", "" + length);
                    // Fixed-length streaming rejects a body that does not match this count, so any
                    // change to the written pieces must update the length math; the int cast
                    // assumes the total fits in 2^31-1.
                    conexion.setFixedLengthStreamingMode((int) length);


                    // forzamos la conexion
                    conexion.connect();

                    // envio el archivo
                    DataOutputStream salida = new DataOutputStream(conexion.getOutputStream());
                    // escribo la cabecera
                    salida.writeBytes(mensaje);
                    salida.flush();

                    byte[] buffer = new byte[1024];
                    int leidos;
                    BufferedInputStream fis = new BufferedInputStream(new FileInputStream(file));
                    while ((leidos = fis.read(buffer)) != -1) {
                        salida.write(buffer, 0, leidos);
                        salida.flush();
                    }
                    fis.close();

                    // escribo el final del mensaje
                    salida.writeBytes(cuerpo);
                    salida.flush();
                    salida.close();

                    // obtengo la respuesta
                    BufferedReader entrada = new BufferedReader(
                            new InputStreamReader(conexion.getInputStream()));
                    String linea;
                    while ((linea = entrada.readLine()) != null) {
                        // Each line overwrites the previous one, so only the final line of the
                        // response reaches the bridge.
                        PontJS.respuesta = respuesta = linea;

                        Log.d("TLT", "Respuesta camera:" + linea);
                    }
                    Log.d("TLT", "Sale del while");
                } catch (Exception e){
                    Log.d("TLT", Log.getStackTraceString(e));
                    // An empty string on any failure still releases the waiting bridge call.
                    PontJS.respuesta = "";
                }
                finally {
                    if(conexion != null)
                        conexion.disconnect();
                    finish();
                }
            }
        });
        thread.start();
        // The activity closes at once; the upload thread keeps running with its own references to
        // uri and file and calls finish again when done.
        finish();
    }

    public String getReponse(){
        return respuesta;
    }


    /**
     * Returns null only when the folder is missing and cannot be created; the image file itself is
     * not created here, the camera app writes it.
     */
    private static File getOutputMediaFile(){
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Talat");
        if (!mediaStorageDir.exists()){
            if (!mediaStorageDir.mkdirs()){
                Log.d("Talat", "failed to create directory");
                return null;
            }
        }
        // The timestamp has one-second resolution, so two captures within the same second get the
        // same file name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");

        return mediaFile;
    }
}
