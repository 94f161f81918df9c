/*
 * Takes an image location from the launching intent, turns it into a local path, and loads it into
 * a crop view scaled to fit 2048 pixels. The user can rotate, discard or crop. Crop writes the
 * cropped bitmap into the app's background directory and returns its file Uri as the activity
 * result. Discard and the Up button go back without a result. onTouch hides the crop button while
 * a single pointer is down or moving.
 */
package hdn.android.countdown.crop;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.isseiaoki.simplecropview.CropImageView;

import hdn.android.countdown.CountdownApplication;
import hdn.android.countdown.R;
import hdn.android.countdown.util.CountdownUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CropActivity extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener {

    /**
     * Intent extra key under which the caller passes the source image location.
     */
    public static final String CROP_IMAGE_URL_KEY = "CROP_IMAGE_URL_KEY";
    /**
     * Result extra key carrying the Uri of the saved cropped file.
     */
    public static final String CROP_IMAGE_RESULT = "CROP_IMAGE_RESULT";
    private static final String LOG_TAG = CropActivity.class.getName();

    CropImageView cropImageView;
    View cropButton;
    View discardButton;
    View rotateRightButton;
    View rotateLeftButton;
    String sourceUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);

        this.cropButton = findViewById(R.id.crop);
        this.discardButton = findViewById(R.id.discard);
        this.rotateLeftButton = findViewById(R.id.rotateLeft);
        this.rotateRightButton = findViewById(R.id.rotateRight);
        this.cropImageView = (CropImageView) findViewById(R.id.cropImageView);

        cropButton.setOnClickListener(this);
        discardButton.setOnClickListener(this);
        rotateRightButton.setOnClickListener(this);
        rotateLeftButton.setOnClickListener(this);

        // An empty or missing location makes the activity finish.
        String url = getIntent().getStringExtra(CROP_IMAGE_URL_KEY);
        if (TextUtils.isEmpty(url)) {
            finish();
        }

        // sourceUrl is used again at crop time to choose the output extension and file name.
        sourceUrl = CountdownUtils.getLocalBackground(url);
        Log.d(LOG_TAG, "onCreate " + sourceUrl);
        try {
            // centerInside with resize and onlyScaleDown shrinks only images larger than 2048 on a
            // side, keeping aspect ratio: 4000x3000 becomes 2048x1536, while 800x600 stays as is.
            // The tag groups this request under LOG_TAG.
            CountdownApplication.getInstance().getPicasso()
                    .load(sourceUrl)
                    .centerInside()
                    .resize(2048, 2048)
                    .onlyScaleDown()
                    .tag(LOG_TAG)
                    .into(cropImageView);

        } catch (Exception e) {
            // Only exceptions thrown while the request is built or started land here; the dialog's
            // OK button closes the activity.
            new AlertDialog.Builder(this).setMessage(getString(R.string.error_message, e.getMessage())).setPositiveButton(getString(R.string.ok_label), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CropActivity.this.finish();
                }
            }).show();
        }

        // The crop frame can't shrink below 100 dp, and guide lines show only while the frame is
        // touched.
        cropImageView.setMinFrameSizeInDp(100);
        cropImageView.setGuideShowMode(CropImageView.ShowMode.SHOW_ON_TOUCH);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Show the Up button in the action bar.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up behaves like back, so no result is set.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.discard:
                onBackPressed();
                break;
            case R.id.rotateLeft:
                // A 270-degree turn is the same as a quarter turn to the left.
                cropImageView.rotateImage(CropImageView.RotateDegrees.ROTATE_270D);
                break;
            case R.id.rotateRight:
                cropImageView.rotateImage(CropImageView.RotateDegrees.ROTATE_90D);
                break;
            case R.id.crop:
                try {
                    Bitmap result = cropImageView.getCroppedBitmap();
                    // A null crop does nothing, and the activity stays open.
                    if (result != null) {
                        CountdownApplication application = CountdownApplication.getInstance();
                        File file = new File(application.getFilesDir(), application.getString(R.string.background_dir));
                        // Creates the directory if it is absent; the return value is ignored, and
                        // only this one level is created.
                        file.mkdir();
                        String ext = CountdownUtils.getExtension(sourceUrl);
                        // The name is createUniqueHash(sourceUrl) followed by the source's
                        // extension.
                        String fileName = CountdownUtils.createUniqueHash(sourceUrl) + ext;
                        File imageFile = new File(file, fileName);
                        FileOutputStream fOutputStream = new FileOutputStream(imageFile);
                        // The format follows the name's ending, ignoring case: "x.PNG" is saved as
                        // PNG, whose quality value has no effect, and anything else is saved as
                        // JPEG at quality 90.
                        if (fileName.toLowerCase().endsWith("png")) {
                            result.compress(Bitmap.CompressFormat.PNG, 100, fOutputStream);
                        } else {
                            result.compress(Bitmap.CompressFormat.JPEG, 90, fOutputStream);
                        }
                        Log.d(LOG_TAG, "saving share bitmap to file " + imageFile.getPath());
                        fOutputStream.flush();
                        fOutputStream.close();
                        setResult(RESULT_OK, new Intent().putExtra(CROP_IMAGE_RESULT, Uri.fromFile(imageFile)));
                        finish();
                    }
                } catch (IOException e) {
                    // A write failure is only logged; the activity stays open with no result.
                    e.printStackTrace();
                }
                break;
        }

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Multi-touch events are consumed without changing the crop button.
        if (event.getPointerCount() > 1) {
            return true;
        }
        // Before the image has loaded, touches are consumed and the button is left alone.
        if (cropImageView.getImageBitmap() == null) {
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                cropButton.setVisibility(View.INVISIBLE);
                break;
            // Up, cancel and every other action bring the crop button back.
            default:
                cropButton.setVisibility(View.VISIBLE);
        }
        return true;
    }

}
