/*
 * Collects an AwbNo and one photo, taken with the camera or picked from the gallery, and posts
 * both to a web endpoint as form fields. The two buttons go through
 * UploadPODActivityPermissionsDispatcher, which reaches Captureimage or browsePicFromGallery only
 * once the needed permissions are held. Both results come back in onActivityResult, which decodes
 * the image into the shared bitmap and base64 fields. The save menu item runs
 * validateDeliveredForm and then UploadPOD, whose request is queued under TAG so onDestroy can
 * cancel it. A success answer resets the form through clear.
 */
package com.fentevo.skyjetApp.Activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.fentevo.skyjetApp.ApplicationClass.ApplicationClass;
import com.fentevo.skyjetApp.ApplicationURLS.ApplicationConfiguration;
import com.fentevo.skyjetApp.CommonClasses.AlertDialogManager;
import com.fentevo.skyjetApp.CommonClasses.ConnectionDetector;
import com.fentevo.skyjetApp.CommonClasses.ICustomClickListener;
import com.fentevo.skyjetApp.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class UploadPODActivity extends AppCompatActivity {
    /**
     * Its trimmed text is sent as AWBNo, and empty text blocks the save.
     */
    EditText txtAwbNo;
    /**
     * Set by both image paths and reset by clear; null means no photo, which validateDeliveredForm
     * rejects.
     */
    private Bitmap bitmap;
    ImageView im;
    ConnectionDetector cd;
    private ProgressDialog pDialog;
    /**
     * The PNG bytes of bitmap in Base64, sent as PodImage; it stays "" until a photo has been
     * decoded and again after clear.
     */
    private String base64 = "";
    /**
     * Both are kept in fields because the camera result carries no image data. showTakenPhoto reads
     * the photo back from photofile after the capture returns, so photofile is also kept in the
     * saved state for when the system recreates this screen while the camera is in front.
     */
    private Uri photoUri;
    private File photofile;
    /**
     * Used as the log tag, as the name of the photo subfolder in getPhotoFile, and as the
     * request-queue tag that onDestroy cancels by.
     */
    private static final String TAG = "UploadPODActivity";
    /**
     * Request code for the gallery pick. It must differ from REQUEST_TAKE_PHOTO (120) so the two
     * onActivityResult branches never both match.
     */
    private static int REQUEST_PICK_PHOTO = 3;
    private static final int REQUEST_TAKE_PHOTO = 120;
    Button btnTakePicture, btnPickPicture;
    private AlertDialogManager alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_pod);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        alertDialog = new AlertDialogManager(UploadPODActivity.this);
        cd = new ConnectionDetector(this);
        // Restores the capture file written by onSaveInstanceState under the same key, so
        // showTakenPhoto can still find the photo if the camera result arrives after the screen
        // was recreated.
        if (savedInstanceState != null) {
            photofile = (File) savedInstanceState.getSerializable("photofile");
        }
        txtAwbNo = findViewById(R.id.txtUploadtTx);
        im = findViewById(R.id.image);
        btnTakePicture = findViewById(R.id.btnTakePicture);
        btnPickPicture = findViewById(R.id.btnPickPicture);
        btnTakePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the camera only when CAMERA and WRITE_EXTERNAL_STORAGE are both held;
                // otherwise the dispatcher shows the rationale dialog or asks for them.
                UploadPODActivityPermissionsDispatcher.CaptureimageWithPermissionCheck(UploadPODActivity.this);
            }
        });
        btnPickPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes REQUEST_PICK_PHOTO through, so the picked image reaches the gallery
                // branch of onActivityResult.
                UploadPODActivityPermissionsDispatcher.browsePicFromGalleryWithPermissionCheck(UploadPODActivity.this, REQUEST_PICK_PHOTO);
            }
        });
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read back in onCreate.
        outState.putSerializable("photofile", photofile);
    }

    @Override
    protected void onDestroy() {
        // An answer that comes after this screen is gone (turned or closed during an upload)
        // would show its dialogs on a dead window and crash.
        ApplicationClass.getInstance().cancelPendingRequests(TAG);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_save:

                // The item is consumed whether or not validation passes, so a failed check only
                // shows its toast.
                if (validateDeliveredForm() == true) {
                    UploadPOD();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks the AwbNo first and then the photo, stopping at the first failure with its own toast.
     * Text made only of spaces passes here and is then sent trimmed, as an empty value.
     */
    private boolean validateDeliveredForm() {
        if (txtAwbNo.getText().toString().isEmpty()) {
            txtAwbNo.requestFocusFromTouch();
            Toast.makeText(this, "Please Enter AwbNo", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (bitmap == null) {
            Toast.makeText(this, "Please Take Photo .", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;

    }

    @NeedsPermission({Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    public void Captureimage() {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            String format = new SimpleDateFormat("ddMMyyyyHHmmss", Locale.ENGLISH).format(new Date());
            photofile = getPhotoFile(format + "_photo.jpg");
            photoUri = FileProvider.getUriForFile(UploadPODActivity.this, "com.fentevo.skyjetApp.fileprovider", photofile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(intent, REQUEST_TAKE_PHOTO);
            }
        } catch (Exception ex) {
            ex.getMessage();
        }
    }

    /**
     * proceed asks for the two permissions again and cancel reports a denial; both are carried out
     * by the dispatcher's request object.
     */
    @OnShowRationale({Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void showRationaleForCamera(final PermissionRequest request) {
        Toast.makeText(this, "Camera Permission Required.", Toast.LENGTH_LONG).show();
        alertDialog.showDialog("App Permission", "Camera Permission Required.", true, new ICustomClickListener() {
            @Override
            public void onClick() {
                request.proceed();
            }
        }, new ICustomClickListener() {
            @Override
            public void onClick() {
                request.cancel();
            }
        });
    }

    @OnPermissionDenied({Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void showDeniedForCamera() {
        Toast.makeText(this, "Camera Permission Denied.", Toast.LENGTH_LONG).show();
    }

    /**
     * The positive button opens this app's system settings page, where the permissions can be
     * granted by hand; there is no cancel action.
     */
    @OnNeverAskAgain({Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void showNeverAskForCamera() {
        alertDialog.showDialog("App Permission", "Camera Permission Denied with never ask again.", true, new ICustomClickListener() {
            @Override
            public void onClick() {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(android.net.Uri.fromParts("package", UploadPODActivity.this.getPackageName(), null));
                startActivity(intent);
            }
        }, null);
    }

    @SuppressLint("NeedOnRequestPermissionsResult")
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The dispatcher acts only on its own request codes 8 and 9 and ignores every other code.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // NOTE: delegate the permission handling to generated method
        UploadPODActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Builds a path in the app's external Pictures directory, inside a subfolder named TAG; the
     * file itself is not created here, because the camera app writes it. A failed mkdirs is only
     * logged and the path is still returned. The method returns null when storage is not mounted
     * or an exception occurs.
     */
    public File getPhotoFile(String fileName) {
        try {
            if (isExternalStorageAvailable()) {
                File mediaStorageDir = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), TAG);
                if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
                    Log.d(TAG, "failed to create directory");
                }
                return new File(mediaStorageDir.getPath() + File.separator + fileName);
            }
        } catch (Exception ex) {
            ex.getMessage();
        }
        return null;
    }

    // Returns true if external storage for photos is available
    private boolean isExternalStorageAvailable() {
        String state = Environment.getExternalStorageState();
        return state.equals(Environment.MEDIA_MOUNTED);
    }


    /**
     * Without a connection the method shows a toast and sends nothing. Otherwise it shows the
     * progress dialog and posts the form. Volley calls getParams while it builds the body, so
     * AWBNo and PodImage are read when the request is sent.
     */
    public void UploadPOD() {
        if (!cd.isConnectingToInternet()) {
            Toast.makeText(this, "Please enable internet and try again.", Toast.LENGTH_LONG).show();
        } else {
            showPDialog();

            StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://pod-service.example/api/ExpressWebApi/UpdatePODImage",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            hideDialog();
                            // An empty or null body only closes the progress dialog and shows
                            // nothing to the user.
                            if (response != null && !response.isEmpty()) {
                                try {
                                    JSONArray jsonarray = new JSONArray(response);
                                    // The first array element decides the outcome. With an "Error"
                                    // key, no dialog is shown. Otherwise a Status of "1" (compared
                                    // ignoring case) shows Result and clears the form on OK. Any
                                    // other Status shows Result and keeps the entries so the user
                                    // can send again.
                                    if (jsonarray.getJSONObject(0).has("Error")) {
                                        hideDialog();
                                    } else {
                                        JSONObject jsonobject = jsonarray.getJSONObject(0);
                                        if (jsonobject.getString("Status").equalsIgnoreCase("1")) {
                                            AlertDialogManager alert = new AlertDialogManager(UploadPODActivity.this);
                                            alert.showDialog("STATUS", jsonobject.getString("Result"), false, new ICustomClickListener() {
                                                @Override
                                                public void onClick() {

                                                    clear();
                                                }
                                            }, null);
                                        } else {
                                            AlertDialogManager alert = new AlertDialogManager(UploadPODActivity.this);
                                            alert.showDialog("STATUS", jsonobject.getString("Result"), false, null, null);

                                        }
                                    }
                                } catch (JSONException e) {
                                    // Reached when the body is not a JSON array or lacks Status or
                                    // Result; the failure is only logged.
                                    hideDialog();
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network and HTTP failures only close the progress dialog and log the error,
                    // with no message to the user.
                    hideDialog();
                    error.printStackTrace();
                }
            }) {

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> postParam = new HashMap<String, String>();
                    postParam.put("DeviceToken", ApplicationConfiguration.GetToken());
                    postParam.put("AWBNo", txtAwbNo.getText().toString().trim());
                    postParam.put("PodImage", base64);
                    return postParam;
                }
            };
            // Queuing under TAG is what lets onDestroy cancel this request.
            ApplicationClass.getInstance().addToRequestQueue(stringRequest, TAG);
        }
    }

    /**
     * Resets the form and forgets the photo, so the next upload needs a new one.
     */
    private void clear() {
        txtAwbNo.getText().clear();
        im.setImageDrawable(null);
        bitmap = null;
        base64 = "";
    }

    /**
     * Each call builds a new dialog and replaces the field, so hideDialog can only close the
     * latest one.
     */
    public void showPDialog() {
        pDialog = new ProgressDialog(this);
        pDialog.setMessage("Please wait...");
        if (pDialog != null && !pDialog.isShowing()) {
            pDialog.show();
        }
    }

    /**
     * Does nothing when no dialog was made or it is already closed, which lets onResponse call it
     * more than once.
     */
    public void hideDialog() {
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture shows a toast, and any other result code for the camera is ignored.
        if (requestCode == REQUEST_TAKE_PHOTO) {
            if (resultCode == RESULT_OK) {
                showTakenPhoto();
            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(this, "User Cancel Image Capture", Toast.LENGTH_SHORT).show();
            }
        }
        // The gallery result needs both RESULT_OK and returned data; otherwise it is ignored.
        if (requestCode == REQUEST_PICK_PHOTO && resultCode == RESULT_OK && data != null) {
            try {
                // Cleared first so that if reading or decoding fails, validateDeliveredForm asks
                // for a photo again.
                bitmap = null;
                Uri selectedImage = data.getData();
                // Looks up the file path in the DATA column of the MediaStore row for the picked
                // URI, because decodeFile needs a path rather than a URI.
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(selectedImage,filePathColumn, null, null, null);
                String picturePath;
                try {
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    picturePath = cursor.getString(columnIndex);
                } finally {
                    cursor.close();
                }
                // Unlike the camera path, the gallery image keeps its size unless its longer side
                // is over 1024 pixels: it is then halved until it fits, so a 4000x3000 photo
                // becomes 1000x750 and neither the decode nor the PNG exhausts memory.
                BitmapFactory.Options options = new BitmapFactory.Options();
                // This pass fills only outWidth and outHeight and allocates no pixels, so the
                // sample size can be chosen before the real decode.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(picturePath, options);
                options.inJustDecodeBounds = false;
                options.inSampleSize = 1;
                while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 1024) {
                    options.inSampleSize *= 2;
                }
                bitmap = BitmapFactory.decodeFile(picturePath, options);
                im.setImageBitmap(bitmap);
                base64 = BitmapToBase64StringConvertion(bitmap);
            } catch (Exception ex) {
                ex.getMessage();
            }

        }
    }


    /**
     * Decodes at one eighth of each side whatever the photo's size, so a 4000x3000 capture becomes
     * 500x375. It depends on photofile being set by Captureimage or restored in onCreate.
     */
    private void showTakenPhoto() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 8;
        bitmap = BitmapFactory.decodeFile(photofile.getPath(), options);
        im.setImageBitmap(bitmap);
        base64 = BitmapToBase64StringConvertion(bitmap);
    }

    /**
     * PNG is lossless, so the quality value 100 has no effect. Base64.DEFAULT wraps the output
     * into lines, and those line breaks are part of the PodImage value that is sent.
     */
    public String BitmapToBase64StringConvertion(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Asks for an image from the external image collection. The request code comes from the
     * caller, so the dispatcher can replay this call with the same code after a later grant.
     */
    @NeedsPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
    public void browsePicFromGallery(int requestCode) {
        // Create intent to Open Image applications like Gallery, Google Photos
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Start the Intent
        startActivityForResult(galleryIntent, requestCode);
    }

    /**
     * This runs with the pending gallery request: proceed asks again, and a grant that follows
     * resumes the pick with the stored request code.
     */
    @OnShowRationale(Manifest.permission.READ_EXTERNAL_STORAGE)
    void showRationaleForBrowsePic(final PermissionRequest request) {
        Toast.makeText(this, "Camera Permission Required.", Toast.LENGTH_LONG).show();
        alertDialog.showDialog("App Permission", "  Phone permission is required for getting Phone!", true, new ICustomClickListener() {
            @Override
            public void onClick() {
                request.proceed();
            }
        }, new ICustomClickListener() {
            @Override
            public void onClick() {
                request.cancel();
            }
        });
    }

    @OnPermissionDenied(Manifest.permission.READ_EXTERNAL_STORAGE)
    void showDeniedForBrowsePic() {
        Toast.makeText(this, "Camera and write Permission Denied.", Toast.LENGTH_LONG).show();
    }

    /**
     * The positive button opens this app's system settings page so the storage permission can be
     * granted by hand.
     */
    @OnNeverAskAgain(Manifest.permission.READ_EXTERNAL_STORAGE)
    void showNeverAskForBrowsePic() {
        alertDialog.showDialog("App Permission", "This functionality requires camera and write permission.", true, new ICustomClickListener() {
            @Override
            public void onClick() {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(android.net.Uri.fromParts("package", UploadPODActivity.this.getPackageName(), null));
                startActivity(intent);
            }
        }, null);
    }
}
