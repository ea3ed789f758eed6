/*
 * Tests the camera screen that the web page opens through the JavaScript bridge. Each test stores
 * a login so that MainActivity shows its web view, then calls bridge.showCamera on a thread of its
 * own. It catches the DisplayCameraActivity intent that MainActivity starts and drives that screen
 * by answering its capture request, clicking a button or pressing back. The FutureTask around
 * showCamera yields what the page would receive: the upload server's line, or an empty string on
 * cancel, back, a failed upload or no folder for the photo. Backend and the MediaScanner provider
 * are set up before every test.
 */
package com.melnetro.talat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import example.hotelapp.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DisplayCameraActivityTest {
    /**
     * JUnit makes a new test instance per test, so each test gets a fresh server whose document
     * list starts empty, and the first upload is numbered 1.
     */
    private final Backend backend = new Backend();
    /**
     * Set by showCameraFromPage and read by cameraActivity, so a test must call showCameraFromPage
     * first.
     */
    private MainActivity main;
    /**
     * Holds the JPEGs of the EXIF test and is emptied after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void startBackend() throws Exception {
        backend.start();
        // Puts MediaScanner under the MediaStore authority before any activity is built, so the
        // camera intent's provider exists when the capture request is made.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void photoFromTheBridgeIsUploadedAndTheServersLineReturned() throws Exception {
        FutureTask<String> call = showCameraFromPage();
        DisplayCameraActivity camera = cameraActivity();
        byte[] photo = takePhoto(camera);
        // The photo is decoded and shown on the screen before anything is uploaded.
        assertTrue(((ImageView) camera.findViewById(R.id.imageView)).getDrawable() instanceof BitmapDrawable);

        click(camera, "Adjuntar");

        // Waits at most 10 seconds for showCamera to return; get throws TimeoutException if it
        // does not.
        String answer = call.get(10, TimeUnit.SECONDS);
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(photo);
        // Backend answers "count length digest". For example, a first upload of a 3000-byte photo
        // gives "1 3000 " followed by 64 hex digits. The 064 width pads the digest so that leading
        // zero bytes still give 64 digits.
        assertEquals(String.format("1 %d %064x", photo.length, new BigInteger(1, digest)), answer);
        // The screen keeps the same line that it handed back to the bridge.
        assertEquals(answer, camera.getReponse());
    }

    @Test
    public void cancelOrBackReturnsEmptyAnswer() throws Exception {
        // Runs cancel first and then back; each pass builds a new MainActivity and a new camera
        // screen.
        for (boolean back : new boolean[]{false, true}) {
            FutureTask<String> call = showCameraFromPage();
            DisplayCameraActivity camera = cameraActivity();

            // No photo is taken, so the capture request stays unanswered.
            if (back) camera.onBackPressed(); else click(camera, "Cancelar");

            assertEquals("", call.get(10, TimeUnit.SECONDS));
            assertTrue(camera.isFinishing());
        }
    }

    @Test
    public void failedUploadReturnsEmptyAnswer() throws Exception {
        FutureTask<String> call = showCameraFromPage();
        DisplayCameraActivity camera = cameraActivity();
        takePhoto(camera);
        // With the server stopped after the photo, the upload's connection to its port fails when
        // the button is clicked.
        backend.stop();

        click(camera, "Adjuntar");

        assertEquals("", call.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void noFolderForThePhotoReturnsEmptyAnswer() throws Exception {
        // a link to itself where the folder should be: it can't be made, even by root
        File talat = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Talat");
        // Made before the screen starts: no photo is taken in this test, yet the screen answers
        // and finishes on its own.
        Files.createSymbolicLink(talat.toPath(), Paths.get("Talat"));
        FutureTask<String> call = showCameraFromPage();

        DisplayCameraActivity camera = cameraActivity();

        assertEquals("", call.get(10, TimeUnit.SECONDS));
        assertTrue(camera.isFinishing());
    }

    @Test
    public void imageOrientationComesFromExif() throws Exception {
        File plain = folder.newFile();
        writeJpeg(plain);
        assertEquals(0, DisplayCameraActivity.getImageOrientation(plain.getPath()));
        // The plain JPEG has no orientation tag and gives 0. Each case uses a new file, so tags
        // from earlier cases are never read.
        int[][] cases = {{6, 90}, {3, 180}, {8, 270}}; // EXIF orientation, degrees
        for (int[] c : cases) {
            File rotated = folder.newFile();
            writeJpeg(rotated);
            android.media.ExifInterface exif = new android.media.ExifInterface(rotated.getPath());
            exif.setAttribute(android.media.ExifInterface.TAG_ORIENTATION, String.valueOf(c[0]));
            exif.saveAttributes();
            assertEquals(c[1], DisplayCameraActivity.getImageOrientation(rotated.getPath()));
        }
    }

    /** The logged-in web page calls window.bridge.showCamera on a thread of its own, as WebView does. */
    private FutureTask<String> showCameraFromPage() {
        Context context = RuntimeEnvironment.getApplication();
        // A stored hash and app id make MainActivity open the web app, which carries the bridge,
        // instead of the login form.
        context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                .putString(context.getString(R.string.login_hash), "H4SH")
                .putString(context.getString(R.string.appid), "12")
                .commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drops the activities that MainActivity started during setup, so the poll in
        // cameraActivity sees only the one that showCamera starts.
        shadowOf(main).clearNextStartedActivities();
        PontJS bridge = (PontJS) shadowOf((WebView) main.findViewById(R.id.web_view)).getJavascriptInterface("bridge");
        // showCamera returns only after the camera screen has answered, as the waits on get show.
        // It therefore runs off the test thread while the test drives that screen.
        FutureTask<String> call = new FutureTask<>(() -> bridge.showCamera("foto", "documento"));
        new Thread(call).start();
        return call;
    }

    private DisplayCameraActivity cameraActivity() throws InterruptedException {
        Intent started = null;
        // Polls up to 500 times at 10 ms, about 5 seconds, for the intent sent from the bridge's
        // thread. If none arrives, started stays null and the next line throws
        // NullPointerException instead of failing the assertion.
        for (int i = 0; i < 500 && started == null; i++) {
            started = shadowOf(main).getNextStartedActivity();
            Thread.sleep(10);
        }
        assertEquals(DisplayCameraActivity.class.getName(), started.getComponent().getClassName());
        // Builds the screen from the very intent that was started, so it sees the extras the
        // bridge set.
        return Robolectric.buildActivity(DisplayCameraActivity.class, started).setup().get();
    }

    /** Answers the camera request as the camera app does: a JPEG at EXTRA_OUTPUT, then RESULT_OK. */
    private static byte[] takePhoto(DisplayCameraActivity camera) throws Exception {
        // The screen requests the capture on its own when it starts; the request is taken from its
        // shadow.
        Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        File file = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // The name is IMG_, eight digits, an underscore, six digits and .jpg.
        assertTrue(file.getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
        assertEquals("Talat", file.getParentFile().getName());
        writeJpeg(file);
        // The result carries no data intent, so the screen must read the photo from the path it
        // chose itself.
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
        // Returns the bytes as written, so the caller can compare their length and digest with the
        // server's line.
        return Files.readAllBytes(file.toPath());
    }

    /** A photo of some kilobytes, as a camera's: ExifInterface reads the first 5000 bytes to tell a JPEG. */
    private static void writeJpeg(File file) throws Exception {
        // Random pixels compress poorly, which keeps the 128×96 JPEG above a few kilobytes. Seed 1
        // gives the same bytes on every run.
        BufferedImage image = new BufferedImage(128, 96, BufferedImage.TYPE_INT_RGB);
        Random noise = new Random(1);
        for (int x = 0; x < 128; x++) for (int y = 0; y < 96; y++) image.setRGB(x, y, noise.nextInt());
        ImageIO.write(image, "jpg", file);
    }

    /**
     * The device's media provider, as far as a camera intent of an app targeting SDK 25 needs it: Android
     * has it scan the EXTRA_OUTPUT file and sends the uri it answers; this one answers the file's own uri.
     */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return scanned;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * The capture flow never uses the remaining operations, so they return null or 0.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Finds every view whose text contains text and clicks the first. If none matches, get(0)
     * throws IndexOutOfBoundsException.
     */
    private static void click(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }
}
