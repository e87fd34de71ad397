/*
 * Takes a photo and shows it. The button calls takePhoto, which asks for the camera permission
 * when it is missing and otherwise starts the system capture intent. A granted permission comes
 * back through onRequestPermissionsResult, which calls takePhoto again. The captured image then
 * arrives in onActivityResult, which puts it in the image view.
 */
package nl.jalnedex.mmt.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;

import nl.jalnedex.mmt.R;

/**
 * Event camera test: takes a photo with the device camera and shows it.
 */
public class TestCameraActivity extends BaseActivity {
    /**
     * The two request codes differ so the permission callback and the photo result can each check
     * that the answer belongs to them.
     */
    private static final int REQUEST_PHOTO = 1;
    private static final int REQUEST_CAMERA_PERMISSION = 2;

    private ImageView mPhoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_camera);
        mPhoto = (ImageView) findViewById(R.id.test_camera_photo);

        findViewById(R.id.test_camera_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto();
            }
        });
    }

    private void takePhoto() {
        // The manifest declares CAMERA, so the camera app may only be asked once it is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        } else {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_PHOTO);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a granted first result retries the photo. A denial, or an empty result when the
        // request was interrupted, leaves the screen as it was.
        if (requestCode == REQUEST_CAMERA_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            takePhoto();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without an output uri the camera returns a thumbnail in the "data" extra.
        if (requestCode == REQUEST_PHOTO && resultCode == RESULT_OK && data != null && data.getExtras() != null)
            mPhoto.setImageBitmap((Bitmap) data.getExtras().get("data"));
    }
}
