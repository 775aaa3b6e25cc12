package com.fentevo.skyjetApp.Activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentevo.skyjetApp.ApplicationClass.ApplicationClass;
import com.fentevo.skyjetApp.R;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import device.CameraApp;
import device.MediaStoreProvider;
import podservice.PodService;

@RunWith(RobolectricTestRunner.class)
public class UploadPODActivityTest {
    /**
     * Permissions the take-picture path is granted or refused with; GALLERY is the set for the
     * pick-picture path.
     */
    private static final String[] CAMERA = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final String[] GALLERY = {Manifest.permission.READ_EXTERNAL_STORAGE};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Application app;
    private ActivityController<UploadPODActivity> controller;
    private UploadPODActivity activity;
    /**
     * Read once before any test changes the property, so tearDown can restore it; when it was
     * already set, startService uses that service instead of starting one.
     */
    private String serviceUrl = System.getProperty("pod.service.url");
    private HttpServer service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "4f2a9c1e7b3d8a60");
        // Starts each test online; only the save test turns the network off.
        setNetwork(true);
        // Registers an activity for ACTION_IMAGE_CAPTURE so the capture intent the app starts
        // resolves to something.
        CameraApp.install(app);
        // FileProvider caches its roots across tests, while each test has its own files folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Built from the launcher intent, so the first test also checks that this activity is the
        // one the app launches with.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start and resume, so its views and menu
        // exist.
        controller = Robolectric.buildActivity(UploadPODActivity.class, launch).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.stop(0);
        }
        if (serviceUrl == null) {
            System.clearProperty("pod.service.url");
        } else {
            System.setProperty("pod.service.url", serviceUrl);
        }
    }

    @Test
    public void launcherOpensUploadScreenWithActionBar() {
        // Holds only if the manifest names ApplicationClass as the application.
        assertTrue(app instanceof ApplicationClass);
        assertTrue(activity.findViewById(R.id.txtUploadtTx) instanceof EditText);
        assertTrue(activity.findViewById(R.id.image) instanceof ImageView);
        assertEquals("Take Picture", text(R.id.btnTakePicture));
        assertEquals("Pick Picture", text(R.id.btnPickPicture));
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Shown as an action: the item is a view of the action bar.
        assertEquals("Save", text(R.id.action_save));
    }

    @Test
    public void upClosesScreen() {
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void takePictureShowsPhotoAtOneEighth() throws Exception {
        shadowOf(app).grantPermissions(CAMERA);
        click(R.id.btnTakePicture);
        ShadowActivity.IntentForResult capture = shadowOf(activity).peekNextStartedActivityForResult();
        // 120 is the request code the app uses for the camera; the gallery uses 3.
        assertEquals(120, capture.requestCode);
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output is a FileProvider content URI whose file name is fourteen digits followed by
        // _photo.jpg.
        assertTrue(output.toString().matches("content://com\\.fentevo\\.skyjetApp\\.fileprovider/.*/\\d{14}_photo\\.jpg"));
        CameraApp.capture(activity, 800, 640);
        // 800x640 is shown as 100x80, one eighth on each side; 400x320 below gives 50x40, so the
        // scale is a fixed eighth, not a target size.
        assertShown(100, 80);
        // The system may recreate the screen while the camera is in front.
        click(R.id.btnTakePicture);
        // The camera is started before the recreation and answers the new instance, so this passes
        // only if the photo's output location survives it.
        activity = controller.recreate().get();
        CameraApp.capture(activity, 400, 320);
        assertShown(50, 40);
    }

    @Test
    public void cancelledCaptureGivesToast() {
        shadowOf(app).grantPermissions(CAMERA);
        click(R.id.btnTakePicture);
        CameraApp.cancel(activity);
        assertEquals("User Cancel Image Capture", ShadowToast.getTextOfLatestToast());
        assertNull(((ImageView) activity.findViewById(R.id.image)).getDrawable());
    }

    @Test
    public void pickPictureShowsStoredPhotoHalvedTo1024AtMost() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        shadowOf(app).grantPermissions(GALLERY);
        click(R.id.btnPickPicture);
        ShadowActivity.IntentForResult pick = shadowOf(activity).peekNextStartedActivityForResult();
        assertEquals(3, pick.requestCode);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        // A 120x90 image is at most 1024 on each side and is shown unchanged; 4000x3000 is halved
        // to 2000x1500, then to 1000x750, the first size within 1024.
        MediaStoreProvider.pick(activity, storedImage(120, 90));
        assertShown(120, 90);
        click(R.id.btnPickPicture);
        MediaStoreProvider.pick(activity, storedImage(4000, 3000));
        assertShown(1000, 750);
    }

    @Test
    public void rationaleOkAsksAgainAndCancelGivesDeniedToast() {
        // 8 and 9 are the request codes the app asks for camera and gallery permissions with; the
        // toast texts are those the app shows.
        rationaleOkAsksAgainAndCancelDenies(R.id.btnTakePicture, CAMERA, 8, "Camera Permission Denied.");
        rationaleOkAsksAgainAndCancelDenies(R.id.btnPickPicture, GALLERY, 9, "Camera and write Permission Denied.");
    }

    private void rationaleOkAsksAgainAndCancelDenies(int button, String[] permissions, int requestCode, String denied) {
        // With a rationale due, a click shows the app's explanation dialog: OK requests the
        // permissions, Cancel gives the denied toast.
        setRationale(permissions, true);
        click(button);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(requestCode, shadowOf(activity).getLastRequestedPermission().requestCode);
        click(button);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(denied, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deniedResultGivesDeniedToast() {
        refuse(R.id.btnTakePicture, CAMERA, true);
        assertEquals("Camera Permission Denied.", ShadowToast.getTextOfLatestToast());
        refuse(R.id.btnPickPicture, GALLERY, true);
        assertEquals("Camera and write Permission Denied.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void neverAskAgainDialogOpensAppSettings() {
        for (int button : new int[] {R.id.btnTakePicture, R.id.btnPickPicture}) {
            // Refusing with no rationale afterwards is how the permission shadow reads never ask
            // again, which makes the app offer a dialog whose OK opens this app's settings.
            refuse(button, button == R.id.btnTakePicture ? CAMERA : GALLERY, false);
            press(DialogInterface.BUTTON_POSITIVE);
            Intent settings = shadowOf(activity).getNextStartedActivity();
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
            assertEquals(Uri.parse("package:com.fentevo.skyjetApp"), settings.getData());
        }
    }

    @Test
    public void galleryGrantThroughResultOpensGallery() {
        // Without the permission the click only requests it; the gallery opens once the granted
        // result comes back with code 9.
        click(R.id.btnPickPicture);
        shadowOf(app).grantPermissions(GALLERY);
        result(9, GALLERY, PackageManager.PERMISSION_GRANTED);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(3, pick.requestCode);
    }

    @Test
    public void saveNeedsAwbPhotoAndNetworkBeforeSending() throws Exception {
        // The app checks the AWB number first, then the photo, then the network, each with its own
        // toast.
        save();
        assertEquals("Please Enter AwbNo", ShadowToast.getTextOfLatestToast());
        type("AWB1");
        save();
        assertEquals("Please Take Photo .", ShadowToast.getTextOfLatestToast());
        takePhoto();
        setNetwork(false);
        save();
        assertEquals("Please enable internet and try again.", ShadowToast.getTextOfLatestToast());
        // A send starts with the progress dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void saveUploadsPodAndOkClearsForm() throws Exception {
        File pods = startService();
        takePhoto();
        // Padded on purpose: the service's answer and the saved file name show the number trimmed
        // to AWB123.
        type("  AWB123 ");
        save();
        assertEquals("POD uploaded for AWB AWB123", awaitStatus());
        // pods is null when an outside service is used, and then the saved file cannot be checked.
        if (pods != null) {
            BufferedImage saved = ImageIO.read(new File(pods, "AWB123.png"));
            // The uploaded image is the 100x80 bitmap on screen, not the 800x640 capture.
            assertEquals(100, saved.getWidth());
            assertEquals(80, saved.getHeight());
        }
        // OK on a successful status clears the text and the photo, so the next save asks for a
        // photo again.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("", text(R.id.txtUploadtTx));
        assertNull(((ImageView) activity.findViewById(R.id.image)).getDrawable());
        type("AWB124");
        save();
        assertEquals("Please Take Photo .", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedUploadShowsResultAndKeepsForm() throws Exception {
        startService();
        takePhoto();
        // Blanks pass the app's own check but arrive at the service as an empty AWBNo, which it
        // refuses.
        type("   ");
        save();
        assertEquals("AWBNo is empty", awaitStatus());
        press(DialogInterface.BUTTON_POSITIVE);
        // After a refusal, OK keeps both the typed text and the photo.
        assertEquals("   ", text(R.id.txtUploadtTx));
        assertShown(100, 80);
    }

    @Test
    public void serviceDownClosesProgressDialog() throws Exception {
        // Opening and closing a server socket yields a port nothing listens on, so the upload's
        // connection is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        // Must be set before the first upload in the test, because the request queue reads the
        // property only once, when it is made.
        System.setProperty("pod.service.url", "http://127.0.0.1:" + closed.getLocalPort());
        takePhoto();
        type("AWB1");
        save();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        // Volley delivers its error on the main looper, which await keeps idling until the dialog
        // is closed.
        await(() -> !progress.isShowing());
        assertFalse(progress.isShowing());
    }

    @Test
    public void answerAfterScreenClosedIsDropped() throws Exception {
        // The socket stays open but never accepts, so the request gets no answer until the socket
        // is closed below.
        ServerSocket silent = new ServerSocket(0);
        System.setProperty("pod.service.url", "http://127.0.0.1:" + silent.getLocalPort());
        takePhoto();
        type("AWB1");
        save();
        Dialog progress = ShadowDialog.getLatestDialog();
        controller.pause().stop().destroy();
        // The service fails only now, after the dialog's window is gone: nothing may touch it.
        silent.close();
        // Gives Volley's network thread time to see the failure and post it; idling then delivers
        // it to the destroyed activity.
        Thread.sleep(500);
        shadowOf(getMainLooper()).idle();
        // The dialog still reports showing because the late error callback left it alone.
        assertTrue(progress.isShowing());
    }

    /** Starts the POD service stand-in unless pod.service.url already points at one; its folder, or null. */
    private File startService() throws Exception {
        if (serviceUrl != null) {
            return null;
        }
        File pods = folder.newFolder("pods");
        // Port 0 lets the system choose a free port, which is then read back for the URL.
        service = PodService.start(0, pods);
        System.setProperty("pod.service.url", "http://127.0.0.1:" + service.getAddress().getPort());
        return pods;
    }

    /** Waits for the STATUS dialog that the service's answer brings; its message. */
    private String awaitStatus() throws InterruptedException {
        // ProgressDialog is not a support-library AlertDialog, so this waits for the status
        // dialog, not the progress one.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Runs the main looper, where Volley delivers its answers, until done or 10 s have passed. */
    private void await(BooleanSupplier done) throws InterruptedException {
        // 200 rounds of 50 ms make the 10 s; on timeout it returns quietly and the caller's
        // assertion fails instead.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
    }

    private void takePhoto() throws Exception {
        shadowOf(app).grantPermissions(CAMERA);
        click(R.id.btnTakePicture);
        CameraApp.capture(activity, 800, 640);
    }

    private Uri storedImage(int width, int height) throws Exception {
        File stored = folder.newFile();
        // A blank PNG of the given size; inserting its path into the media provider yields the URI
        // the gallery hands back.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", stored);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, stored.getPath());
        return app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * No rationale before the click makes the app ask directly; the rationale state afterwards
     * tells a plain denial (true) from never ask again (false).
     */
    private void refuse(int button, String[] permissions, boolean rationaleAfter) {
        setRationale(permissions, false);
        click(button);
        setRationale(permissions, rationaleAfter);
        // Answers with the request code the app actually asked with, so the result reaches the
        // matching branch.
        result(shadowOf(activity).getLastRequestedPermission().requestCode, permissions, PackageManager.PERMISSION_DENIED);
    }

    private void result(int requestCode, String[] permissions, int grant) {
        // Every permission in the set gets the same result.
        int[] results = new int[permissions.length];
        Arrays.fill(results, grant);
        activity.onRequestPermissionsResult(requestCode, permissions, results);
        shadowOf(getMainLooper()).idle();
    }

    private void setRationale(String[] permissions, boolean show) {
        for (String permission : permissions) {
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, show);
        }
    }

    private void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    private void press(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private void save() {
        // The Save menu item is shown as an action view, so it can be clicked through
        // findViewById.
        click(R.id.action_save);
    }

    private void type(String awb) {
        ((EditText) activity.findViewById(R.id.txtUploadtTx)).setText(awb);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void assertShown(int width, int height) {
        // Assumes the image view holds a BitmapDrawable; with no photo the drawable is null and
        // this throws.
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.image)).getDrawable()).getBitmap();
        assertEquals(width, shown.getWidth());
        assertEquals(height, shown.getHeight());
    }
}
