package hdn.android.countdown.job;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.PutObjectRequest;

import hdn.android.countdown.CountdownApplication;
import hdn.android.countdown.util.CountdownUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Background job that uploads an image to S3 under s3Key, as the share package's job does. With
 * resample set, the image is first decoded down towards the screen size and re-encoded as png or
 * jpg by the extension.
 */
public class UploadImageJob extends hdn.android.countdown.share.UploadImageJob {

    public static final String TAG = UploadImageJob.class.getName();

    private final String imageUri;
    private final String extension;
    private final String s3Key;
    private final boolean resample;
    private final boolean deleteFile;

    private UploadImageJob(Builder builder) {
        super(builder.imageUri, builder.s3Key);
        imageUri = builder.imageUri;
        extension = builder.extension;
        s3Key = builder.s3Key;
        resample = builder.resample;
        deleteFile = builder.deleteFile;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public void onRun() throws Throwable {
        Log.d(TAG, "uploading image to S3 " + imageUri);
        try {
            if (!TextUtils.isEmpty(imageUri)) {
                File imageFile;
                if (imageUri.startsWith("http")) {
                    imageFile = downloadImageToFile(imageUri);
                } else {
                    imageFile = new File(Uri.parse(imageUri).getPath());
                }
                File uploadFile = resample ? resampleFile(imageFile) : imageFile;
                Log.d(TAG, "uploading file to S3 " + uploadFile.getAbsolutePath());
                PutObjectRequest por = new PutObjectRequest(BUCKET_NAME, s3Key, uploadFile)
                        .withCannedAcl(CannedAccessControlList.PublicRead);
                CountdownApplication.getInstance().getTransferManager().upload(por).waitForCompletion();
                if (uploadFile != imageFile) {
                    uploadFile.delete();
                }
                if (deleteFile) {
                    imageFile.delete();
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "error uploading image " + s3Key, ex);
            throw ex;
        }
    }

    private File resampleFile(File imageFile) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        options.inSampleSize = CountdownUtils.calculateInSampleSize(options, metrics.widthPixels, metrics.heightPixels);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
        File outputFile = File.createTempFile("upload", "." + extension, CountdownApplication.getInstance().getCacheDir());
        FileOutputStream out = new FileOutputStream(outputFile);
        if ("png".equals(extension)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } else {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        out.close();
        bitmap.recycle();
        return outputFile;
    }

    public static final class Builder {
        private String imageUri;
        private String extension;
        private String s3Key;
        private boolean resample;
        private boolean deleteFile;

        private Builder() {
        }

        public Builder withImageUri(String value) {
            this.imageUri = value;
            return this;
        }

        public Builder withExtension(String value) {
            this.extension = value;
            return this;
        }

        public Builder withS3Key(String value) {
            this.s3Key = value;
            return this;
        }

        public Builder withResample(boolean value) {
            this.resample = value;
            return this;
        }

        public Builder withDeleteFile(boolean value) {
            this.deleteFile = value;
            return this;
        }

        public UploadImageJob build() {
            return new UploadImageJob(this);
        }
    }
}
