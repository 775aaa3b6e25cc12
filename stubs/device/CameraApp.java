/*
 * Stand-in for the device's camera app, which Robolectric lacks. install() registers its
 * capture activity for MediaStore.ACTION_IMAGE_CAPTURE; capture() takes the capture request the
 * activity started, writes a real JPEG of the given size to its EXTRA_OUTPUT through the
 * ContentResolver and returns RESULT_OK; cancel() returns RESULT_CANCELED.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import org.robolectric.shadows.ShadowActivity;

public class CameraApp {
    private static final ComponentName CAPTURE = new ComponentName("device.camera", "device.camera.CaptureActivity");

    public static void install(Context context) {
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(CAPTURE);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(CAPTURE, filter);
    }

    public static void capture(Activity activity, int width, int height) throws IOException {
        ShadowActivity.IntentForResult request = nextCapture(activity);
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Unlike a real camera app, which saves what its lens takes, this writes a plain orange
        // picture of exactly the given size, so the shown size can be checked.
        BufferedImage photo = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = photo.createGraphics();
        g.setColor(Color.ORANGE);
        g.fillRect(0, 0, width, height);
        g.dispose();
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            ImageIO.write(photo, "jpg", out);
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
    }

    public static void cancel(Activity activity) {
        shadowOf(activity).receiveResult(nextCapture(activity).intent, Activity.RESULT_CANCELED, null);
    }

    private static ShadowActivity.IntentForResult nextCapture(Activity activity) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request == null || !MediaStore.ACTION_IMAGE_CAPTURE.equals(request.intent.getAction())) {
            throw new IllegalStateException("the camera was not started");
        }
        return request;
    }
}
