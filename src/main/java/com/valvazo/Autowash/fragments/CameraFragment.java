package com.valvazo.Autowash.fragments;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvazo.Autowash.R;
import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.utilities.AppManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;

/************************************************************
 * Class CameraFragment
 * <p>
 * Allows us to take photos...
 *
 */
public class CameraFragment extends Fragment implements SurfaceHolder.Callback {
    FrameLayout frameLayout;
    RelativeLayout cameraContainer;
    SurfaceView surfaceView;
    SurfaceHolder surfaceHolder;
    ImageView cameraOverlayImage;

    Camera camera;
    Camera.PictureCallback jpegCallback;

    SoundPool soundPool;
    int sound_camera_shutter;

    Context context;

    boolean previewing = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CameraFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CameraFragment onAttach(Activity)...");

        onAttachToContext(context);
    }

    /**
     * On newer platforms both onAttach overloads may run for the same host. Assigning the same
     * context twice has no effect.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CameraFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CameraFragment onCreateView...");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_camera, container, false);    // Inflate Layout
    }

    /**
     * Called immediately after onCreateView() has returned
     * <p>
     * The view is not attached to its parent at the time of this call
     * <p>
     * So we do most of our view work here
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CameraFragment onViewCreated...");

        // Any JSONException skips everything after it, including camera setup. A missing "camera"
        // object leaves no overlay, no tap handler and no camera.
        try {     // Inflating view may throw a JSON Exception!
            Log.i("INFO", "Android Build Version SDK [" + android.os.Build.VERSION.SDK_INT + "]");

            // Retrieve Background Image URL
            String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
            // Never added to the layout; it only receives the loaded image so its drawable can be
            // blurred and used as the background.
            final ImageView backgroundImage = new ImageView(view.getContext()); // Used for Blurring

            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_camera_container);     // Get Frame Layout

            // If the image is already in Picasso's memory cache, onSuccess can run during this
            // call, so frameLayout must be assigned before it.
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    // Check for View Background Image Blur
                    String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                    // Blur is on when the setting is missing or empty, or exactly "Y"; any other
                    // value turns it off.
                    if (sViewBackgroundImageBlur.isEmpty() || (!sViewBackgroundImageBlur.isEmpty() && sViewBackgroundImageBlur.equals("Y"))) {    // Image Blur is Enabled

                        try {       // Try to blur the image!
                            // Scale Image, Blur It, Scale It Back Up
                            ImageView blurredBackgroundImage = backgroundImage; // Setup Blurred Image Reference
                            // Relies on the drawable Picasso set being a BitmapDrawable.
                            Bitmap bitmap = ((BitmapDrawable) blurredBackgroundImage.getDrawable()).getBitmap(); // Retrieve Bitmap

                            // Scale Down Bitmap
                            final double BLUR_SCALE = 0.25; //choose a scale between 0 and 1
                            // Blurring a quarter-size copy is cheaper. For example, 1080x1920
                            // becomes 270x480 and is scaled back up by 4. Truncation can lose up
                            // to 3 pixels per side, e.g. 1081 becomes 270 and then 1080.
                            int width = (int) (bitmap.getWidth() * BLUR_SCALE);
                            int height = (int) (bitmap.getHeight() * BLUR_SCALE);
                            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
                            bitmap = AppManager.getInstance().blurImage(bitmap);

                            // Scale Up Bitmap to Original Size
                            width = (int) (bitmap.getWidth() * (1 / BLUR_SCALE));
                            height = (int) (bitmap.getHeight() * (1 / BLUR_SCALE));
                            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);

                            blurredBackgroundImage.setImageBitmap(bitmap);

                            frameLayout.setBackground(blurredBackgroundImage.getDrawable());
                        } catch (OutOfMemoryError exception) {      // Failing to blur the image might throw an OutOfMemoryError exception
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + exception.getMessage() + "]");

                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    } else {        // Image Blur is Disabled
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                }

                @Override
                public void onError() {
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            // Setup Toolbar Title
            TextView textView = (TextView) view.findViewById(R.id.top_toolbar_camera_title);
            // Requires arguments carrying MENU_ITEM_TITLE and INCLUDE_BACK_BUTTON.
            textView.setText(getArguments().getString("MENU_ITEM_TITLE"));

            // Add OnClickListener to BACK button
            ImageView backButton = (ImageView) view.findViewById(R.id.img_camera_back_button);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View theView) {
                    Log.i("INFO", "Pressed BACK");
                    theView.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                    // The fragment must be hosted by a TabsActivity or this cast fails.
                    TabsActivity mainActivity = (TabsActivity) getActivity();
                    mainActivity.displayFragment("More", "More", false, null);
                }
            });

            int visibilityBackButton;
            // A missing argument reads as false, so the back button is hidden by default.
            if(getArguments().getBoolean("INCLUDE_BACK_BUTTON")) visibilityBackButton = View.VISIBLE;
            else visibilityBackButton = View.GONE;
            backButton.setVisibility(visibilityBackButton);

            final TextView errorMessage = (TextView) view.findViewById(R.id.text_camera_error_message);
            errorMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View theView) {
                    Log.i("INFO", "Tapped on View App Settings!");
                    theView.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                    // Give user the ability to edit the App's Permission Settings
                    Intent appSettingsIntent = new Intent();
                    appSettingsIntent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // The package URI opens this app's own settings page, where denied permissions
                    // can be granted.
                    Uri uri = Uri.fromParts("package", AppManager.getInstance().getPackageName(), null);
                    appSettingsIntent.setData(uri);

                    startActivity(appSettingsIntent);
                }
            });

            // SoundPool Support
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {       // Use new Audio Attribute Usage Options
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();

                // Up to 10 sounds can play at once.
                soundPool = new SoundPool.Builder().setAudioAttributes(audioAttributes).setMaxStreams(10).build();
            } else {    // Backwards Compatibility
                soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
            }

            // Store Camera Shutter Sound Effect in the SoundPool with priority 1
            sound_camera_shutter = soundPool.load(context, R.raw.sfx_camera_shutter, 1);

            // Save Image from JPEG Data
            jpegCallback = new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera theCamera) {
                    String toastMessage;

                    try {
                        // Play Camera Shutter Sound!
                        playCameraShutterSound();

                        // Create and Configure Path to Save Camera Picture
                        File pictureFileDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                        // The millisecond timestamp is the file name, so names differ only between
                        // captures in different milliseconds.
                        String photoName = (System.currentTimeMillis()) + ".jpg";
                        File newPicture = new File(pictureFileDir, photoName);

                        // The return value is ignored because it is false when the directory
                        // already exists.
                        pictureFileDir.mkdirs();

                        // Retrieve Camera Overlay Image from a Bitmap Image
                        cameraOverlayImage.buildDrawingCache();     // TODO: Maybe here getDrawable() instead...
                        Bitmap newBitmapOverlay = cameraOverlayImage.getDrawingCache();

                        Bitmap newCameraImage = BitmapFactory.decodeByteArray(data, 0, data.length);

                        // Scale Overlay Bitmap to the Camera Image Size!
                        Bitmap scaledBitmapOverlay = Bitmap.createScaledBitmap(newBitmapOverlay, newCameraImage.getWidth(), newCameraImage.getHeight(), true);

                        // Create a Bitmap the same size as the camera image
                        Bitmap combinedBitmap = Bitmap.createBitmap(newCameraImage.getWidth(), newCameraImage.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(combinedBitmap);

                        // Draw Both Images on Top of Each Other!
                        canvas.drawBitmap(newCameraImage, 0, 0, null);
                        canvas.drawBitmap(scaledBitmapOverlay, 0, 0, null);

                        // Save Combined Image to Path
                        FileOutputStream fileOutputStream = new FileOutputStream(newPicture);
                        // JPEG quality is on a 0–100 scale.
                        combinedBitmap.compress(Bitmap.CompressFormat.JPEG, 95, fileOutputStream);  // Very High Quality
                        fileOutputStream.close();
                        // data.length is the size of the camera's JPEG, not of the file written
                        // here.
                        Log.i("INFO", "JPEG Picture Saved... Wrote [" + data.length + "] Bytes at Location [" + newPicture.toString() + "]");

                        // Add Picture to Android Device's Gallery
                        addPhotoToGallery(newPicture);

                        // Safe to free here: the file is already written and the media scan reads
                        // the file, not these bitmaps.
                        combinedBitmap.recycle();
                        newCameraImage.recycle();
                        scaledBitmapOverlay.recycle();

                        toastMessage = "Photo Saved!";
                    } catch (Exception exception) {
                        Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");

                        toastMessage = "Error Occurred... Photo Not Saved";
                    } catch (OutOfMemoryError exception) {
                        Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + exception.getMessage() + "]");

                        toastMessage = "Out of Memory Error... Photo Not Saved";
                    }

                    if (!toastMessage.isEmpty()) {
                        showToast(toastMessage);
                    }

                    // Restart the preview after taking the picture
                    if (camera != null) {
                        camera.stopPreview();
                        camera.startPreview();
                    }
                }
            };

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            }

            // Hide Camera Container Until Permissions Are Granted
            cameraContainer = (RelativeLayout) view.findViewById(R.id.camera_container);
            // While the container is GONE the SurfaceView has no surface, so surfaceCreated, and
            // with it Camera.open, waits until configureCamera shows the container.
            cameraContainer.setVisibility(View.GONE);

            // Setup Surface View
            surfaceView = (SurfaceView) view.findViewById(R.id.surfaceview_camera_preview);
            surfaceHolder = surfaceView.getHolder();
            surfaceHolder.addCallback(this);
            // Only older platforms need this for a camera preview surface; newer ones ignore it.
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

            // Retrieve Camera Image Overlay URL
            final String cameraImageUrl = AppManager.getInstance().appContent.getJSONObject("camera").optString("cameraImageUrl");

            // Setup Camera Overlay Image
            cameraOverlayImage = (ImageView) view.findViewById(R.id.img_camera_overlay);
            cameraOverlayImage.setScaleType(ImageView.ScaleType.FIT_XY);

            Picasso.with(view.getContext()).load(cameraImageUrl).into(cameraOverlayImage, new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Camera Overlay Image with Picasso... URL [" + cameraImageUrl + "]");
                }

                @Override
                public void onError() {
                    Log.i("INFO", "Failed to Load Camera Overlay Image with Picasso...");
                }
            });

            // Setup Click Listener on Camera View
            cameraOverlayImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View theView) {
                    Log.i("INFO", "Tapped Camera View... Take Photo!");

                    // Only the JPEG callback is passed. The shutter sound is played from the
                    // SoundPool inside that callback instead.
                    try {
                        camera.takePicture(null, null, null, jpegCallback);
                    } catch (RuntimeException exception) {
                        Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");
                    }
                }
            });

            // Runs last so the surface callback and the overlay tap handler are in place before
            // the camera can become visible.
            configureCamera();
        } catch (JSONException exception) {
            Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");
        }
    }

    @Override
    public void onDestroyView() {
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        super.onDestroyView();
    }

    /**
     * Called when the fragment is no longer attached to its activity
     * <p>
     * This is called after onDestroy().
     */
    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CameraFragment onDetach...");

        super.onDetach();
        // Drops the host reference. context is only read during onViewCreated.
        context = null;
    }

    /**
     * Callback for the result from requesting permissions. This method
     * is invoked for every call on {@link #requestPermissions(String[], int)}.
     * <p>
     * <strong>Note:</strong> It is possible that the permissions request interaction
     * with the user is interrupted. In this case you will receive empty permissions
     * and results arrays which should be treated as a cancellation.
     * </p>
     *
     * @param requestCode  The request code passed in {@link #requestPermissions(String[], int)}.
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either {@link android.content.pm.PackageManager#PERMISSION_GRANTED}
     *                     or {@link android.content.pm.PackageManager#PERMISSION_DENIED}. Never null.
     * @see #requestPermissions(String[], int)
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i("INFO", "Got Request Permission Result");

        switch (requestCode) {
            case 30000: {       // ConfigureCamera Requested Permission
                // If Permissions Granted
                boolean allGranted = grantResults.length > 0;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) allGranted = false;
                }
                if (allGranted) {
                    Log.i("INFO", "Permission for CAMERA and WRITE STORAGE Granted");

                    configureCamera();
                } else {
                    // Permissions for Camera Denied
                    Log.i("INFO", "Permission for CAMERA and WRITE STORAGE Denied");
                }
            }
        }
    }

    /**
     * requestPermissions on this Fragment class needs API 23, and it is only called on API 23 and
     * above.
     */
    @TargetApi(23)
    private void configureCamera() {
        // Check Camera and Write External Storage Permissions
        boolean hasCameraPermissionGranted;
        // Before API 23 permissions are granted at install, so both checks count as granted and
        // requestPermissions is never reached there.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            hasCameraPermissionGranted = false;
        } else {
            hasCameraPermissionGranted = true;
        }
        boolean hasWriteExternalStoragePermissionGranted;
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            hasWriteExternalStoragePermissionGranted = false;
        } else {
            hasWriteExternalStoragePermissionGranted = true;
        }
        Log.i("INFO", "Configure Camera... Camera Permission Granted [" + hasCameraPermissionGranted + "], Write External Storage Permission Granted [" + hasWriteExternalStoragePermissionGranted + "]");

        // If Permissions Have Been Granted
        if (hasCameraPermissionGranted && hasWriteExternalStoragePermissionGranted) {
            // Making the container visible lets the surface be created, which opens the camera and
            // starts the preview through the SurfaceHolder callbacks.
            cameraContainer.setVisibility(View.VISIBLE);     // Show Surface View
        } else {
            // Request Camera and Write External Storage Permissions
            requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 30000);
        }
    }

    private void updateCameraOrientation() {
        Log.i("INFO", "Update Camera Orientation...");

        // Set to the first back-facing camera found. The loop stops at the first match.
        int cameraId = -1;

        // Retrieve the ID for the Back Facing Camera
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);

            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                Log.i("INFO", "Back Facing Camera ID [" + i + "]");

                cameraId = i;
                break;
            }
        }

        int degrees = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();

        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        int display_rotation;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front camera: add the display rotation first, then negate below to undo the mirrored
            // preview. For example, a sensor at 270 with the display at 0 gives 270, then (360 -
            // 270) % 360 = 90.
            display_rotation = (info.orientation + degrees) % 360;
            display_rotation = (360 - display_rotation) % 360; // compensate the mirror
        } else {
            // Back camera: the sensor's mounting angle minus the display rotation, kept in 0..359.
            // For example, a sensor at 90 with the display at ROTATION_90 gives (90 - 90 + 360) %
            // 360 = 0, and at ROTATION_0 gives 90.
            display_rotation = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(display_rotation);

        // Apply the same rotation to the captured pictures
        Camera.Parameters parameters = camera.getParameters();
        // Gives captured pictures the same rotation as the preview.
        parameters.setRotation(display_rotation);
        camera.setParameters(parameters);
    }

    /**
     * Function to show Toasts
     *
     * @param message - Message to be displayed in the Toast
     */
    private void showToast(String message) {
        Toast toast = Toast.makeText(AppManager.getInstance(), message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Adds Photo to Gallery
     *
     * @param photo - File of the photo itself
     */
    private void addPhotoToGallery(File photo) {

        MediaScannerConnection.OnScanCompletedListener onScanCompletedListener = new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String theFilePath, Uri theFileUri) {
                Log.i("INFO", "Media Scan Complete for Path [" + theFilePath + "], URI [" + theFileUri + "]");
            }
        };

        MediaScannerConnection.scanFile(AppManager.getInstance(), new String[]{photo.toString()}, null, onScanCompletedListener);
    }

    // Play Camera Shutter Sound
    private synchronized void playCameraShutterSound()
    {
        // Requires the fragment to still be attached to an activity.
        AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

        float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Scales the shutter to the current music volume as a 0.0–1.0 ratio, for example 5 of 15
        // gives 0.333.
        float volume = actualVolume / maxVolume;

        // Play Shutter SFX on the left and right channel at the current music volume, no loop and normal play speed
        soundPool.play(sound_camera_shutter, volume, volume, 1, 0, 1f);

        Log.i("INFO", "Playing Camera Shutter Sound, Volume [" + volume + "], Actual Volume [" + actualVolume + "], Max Volume [" + maxVolume + "]");
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        Log.i("INFO", "Surface Created...");

        // Opens the default camera, which may be null; surfaceChanged and surfaceDestroyed check
        // for null.
        camera = Camera.open();             // Open Camera once the surface has been created
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        Log.i("INFO", "Surface Changed... Format [" + format + "], Width [" + width + "], Height [" + height + "]");

        // The preview has to be stopped before it is pointed at a surface that may have new
        // dimensions.
        if (previewing) {
            camera.stopPreview();                   // Stop Preview in case the surface has changed dimensions
            previewing = false;
        }

        // If the camera exists, set it up!
        if (camera != null) {
            try {
                camera.setPreviewDisplay(surfaceHolder);
                camera.startPreview();
                previewing = true;

                showToast("Tap Screen to Take Photo");

                // Runs on every surface change, after the preview starts, so preview and picture
                // rotation follow the current display rotation.
                updateCameraOrientation();
            } catch (IOException exception) {
                Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Log.i("INFO", "Surface Destroyed...");
        // Stop Preview and Release Camera
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        previewing = false;
    }
}
