/*
 * Gates UploadPODActivity's camera and gallery actions behind runtime permissions. Each
 * WithPermissionCheck method runs its action at once when every permission it needs is held.
 * Otherwise it shows the activity's rationale when the platform asks for one, or requests the
 * permissions directly with code 8 for the camera or 9 for the gallery.
 * onRequestPermissionsResult, fed by the activity, then runs the action or calls the matching
 * denied or never-ask handler. Because the gallery action carries a request code, it is kept in
 * PENDING_BROWSEPICFROMGALLERY from the ask until the answer.
 */
package com.fentevo.skyjetApp.Activities;

import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class UploadPODActivityPermissionsDispatcher {
    /**
     * The two request codes differ so onRequestPermissionsResult can tell which action asked.
     */
    private static final int REQUEST_CAPTUREIMAGE = 8;

    private static final String[] PERMISSION_CAPTUREIMAGE = new String[] {"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"};
    private static final int REQUEST_BROWSEPICFROMGALLERY = 9;

    private static final String[] PERMISSION_BROWSEPICFROMGALLERY = new String[] {"android.permission.READ_EXTERNAL_STORAGE"};
    /**
     * Holds the gallery action and its request code between the ask and the answer. It is static
     * but refers to the activity only weakly, and it is cleared after each answer.
     */
    private static GrantableRequest PENDING_BROWSEPICFROMGALLERY;

    private UploadPODActivityPermissionsDispatcher() {
    }

    /**
     * Both CAMERA and WRITE_EXTERNAL_STORAGE must be granted before Captureimage runs.
     */
    static void CaptureimageWithPermissionCheck(@NonNull UploadPODActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_CAPTUREIMAGE)) {
            target.Captureimage();
        } else {
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CAPTUREIMAGE)) {
                target.showRationaleForCamera(new UploadPODActivityCaptureimagePermissionRequest(target));
            } else {
                ActivityCompat.requestPermissions(target, PERMISSION_CAPTUREIMAGE, REQUEST_CAPTUREIMAGE);
            }
        }
    }

    static void browsePicFromGalleryWithPermissionCheck(@NonNull UploadPODActivity target, int requestCode) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_BROWSEPICFROMGALLERY)) {
            target.browsePicFromGallery(requestCode);
        } else {
            // Stored before the rationale or the request, so that grant() can later call
            // browsePicFromGallery with the same request code.
            PENDING_BROWSEPICFROMGALLERY = new UploadPODActivityBrowsePicFromGalleryPermissionRequest(target, requestCode);
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_BROWSEPICFROMGALLERY)) {
                target.showRationaleForBrowsePic(PENDING_BROWSEPICFROMGALLERY);
            } else {
                ActivityCompat.requestPermissions(target, PERMISSION_BROWSEPICFROMGALLERY, REQUEST_BROWSEPICFROMGALLERY);
            }
        }
    }

    static void onRequestPermissionsResult(@NonNull UploadPODActivity target, int requestCode, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CAPTUREIMAGE:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.Captureimage();
                } else {
                    // After a denial, a rationale value of false means the user chose not to be
                    // asked again, so the settings dialog is shown; otherwise only the denial
                    // toast appears.
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CAPTUREIMAGE)) {
                        target.showNeverAskForCamera();
                    } else {
                        target.showDeniedForCamera();
                    }
                }
                break;
            case REQUEST_BROWSEPICFROMGALLERY:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (PENDING_BROWSEPICFROMGALLERY != null) {
                        PENDING_BROWSEPICFROMGALLERY.grant();
                    }
                } else {
                    if(!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_BROWSEPICFROMGALLERY)) {
                        target.showNeverAskForBrowsePic();
                    } else {
                        target.showDeniedForBrowsePic();
                    }
                }
                // Cleared after every gallery answer, granted or not, so an old request is never
                // replayed by a later grant.
                PENDING_BROWSEPICFROMGALLERY = null;
                break;
            default:
                break;
        }
    }

    private static final class UploadPODActivityCaptureimagePermissionRequest implements PermissionRequest {
        /**
         * Weak, so a waiting request does not keep a destroyed activity alive; each method returns
         * silently once the activity is gone.
         */
        private final WeakReference<UploadPODActivity> weakTarget;

        private UploadPODActivityCaptureimagePermissionRequest(UploadPODActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            UploadPODActivity target = weakTarget.get();
            if (target == null) return;
            ActivityCompat.requestPermissions(target, PERMISSION_CAPTUREIMAGE, REQUEST_CAPTUREIMAGE);
        }

        @Override
        public void cancel() {
            UploadPODActivity target = weakTarget.get();
            if (target == null) return;
            target.showDeniedForCamera();
        }
    }

    private static final class UploadPODActivityBrowsePicFromGalleryPermissionRequest implements GrantableRequest {
        private final WeakReference<UploadPODActivity> weakTarget;

        private final int requestCode;

        private UploadPODActivityBrowsePicFromGalleryPermissionRequest(UploadPODActivity target, int requestCode) {
            this.weakTarget = new WeakReference<>(target);
            this.requestCode = requestCode;
        }

        @Override
        public void proceed() {
            UploadPODActivity target = weakTarget.get();
            if (target == null) return;
            // Asks again with the same code, so the answer comes back through
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(target, PERMISSION_BROWSEPICFROMGALLERY, REQUEST_BROWSEPICFROMGALLERY);
        }

        @Override
        public void cancel() {
            UploadPODActivity target = weakTarget.get();
            if (target == null) return;
            target.showDeniedForBrowsePic();
        }

        @Override
        public void grant() {
            // Runs the gallery pick with the request code stored when the permission was first
            // needed.
            UploadPODActivity target = weakTarget.get();
            if (target == null) return;
            target.browsePicFromGallery(requestCode);
        }
    }
}
