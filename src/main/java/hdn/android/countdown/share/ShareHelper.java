/*
 * Builds the plain-text share intent for a countdown event and, on the event's first share, gives
 * it a share id. createShareIntent picks a subject and a message according to whether the target
 * time has passed and whether the event counts up, then appends the share link. When shareEvent
 * has no share id, it generates one, saves an event carrying that id and queues a ShareEventJob.
 * Separate helpers can write a bitmap to external storage and register it with MediaStore to get
 * an image URI.
 */
package hdn.android.countdown.share;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ShareCompat;
import android.text.TextUtils;

import hdn.android.countdown.CountdownApplication;
import hdn.android.countdown.CountdownConstants;
import hdn.android.countdown.R;
import hdn.android.countdown.domain.Event;
import hdn.android.countdown.job.ShareEventJob;
import hdn.android.countdown.util.CountdownUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;

public class ShareHelper {

  private static final String PNG_MIME_TYPE = "image/png";
  private static final String JPEG_MIME_TYPE = "image/jpeg";

  Context context;
  Activity activity;
  Event shareEvent;
  String subject;
  String body;

  public ShareHelper(Activity context, Event event) {
    this.activity = context;
    this.shareEvent = event;
    this.context = context;
  }

  public Intent createShareIntent(Event event, Bitmap bitmap, String shareApp) throws Exception {
    // This is negative once the target time has passed; its sign drives both the subject and the
    // message choice.
    long millisToTarget = event.getTargetTime() - Calendar.getInstance().getTimeInMillis();
    CountdownApplication app = CountdownApplication.getInstance();
		String uniqueStr = shareEvent.getShareId();
		String shareLink = "http://share.example/v?id="+uniqueStr;
		String type = PNG_MIME_TYPE;
    if (!TextUtils.isEmpty(event.getBackgroundImage())) {
      type = JPEG_MIME_TYPE;
    }

    // A new id is made only when shareEvent has none; adding the current time to the hash input
    // makes repeated attempts produce different ids.
    if (TextUtils.isEmpty(uniqueStr)) {
			uniqueStr = CountdownUtils.createUniqueHash(shareEvent.uniqueStr()+System.currentTimeMillis());
			Event sharedCopy = new Event(shareEvent);
			shareLink = "http://share.example/v?id="+uniqueStr;
			sharedCopy.setShareId(uniqueStr);
			sharedCopy.setSkinId("");
      app.getDatastore().saveEvent(sharedCopy);
			// The job is built from the event argument with the new id, and the job manager is
			// started so the queued job can run.
			ShareEventJob shareEventJob = ShareEventJob.newBuilder().withEvent(event).withShareId(uniqueStr).build();
      app.getJobManager().addJob(shareEventJob);
      app.getJobManager().start();
		}


		String activityActionSubject = getShareSubject(event, millisToTarget);
		String activityActionMessage = getShareMessage(event, millisToTarget, shareApp);

    // The link goes on its own line after the message text.
    activityActionMessage += "\n" + shareLink ;

    return ShareCompat.IntentBuilder.from(activity)
        .setText(activityActionMessage)
				.setSubject(activityActionSubject)
            .setType("text/plain")
            .getIntent();
	}

	private String getShareSubject(Event event, long millisToTarget) {
		// Zero milliseconds counts as not yet passed and gives the count-down wording.
		return (millisToTarget < 0 ? "Counting up from "+ event.getEventName() : "Counting down to "+ event.getEventName());
	}

	@SuppressLint("StringFormatMatches")
	private String getShareMessage(Event event, long millisToTarget, String shareApp) {

		int stringId = R.string.share_countdown_message1;

		// Past count-up events switch between two messages depending on millisToTarget % 4. Past
		// count-down events get their own message, and everything else uses the default.
		if (event.isCountUp() && millisToTarget < 0) {
			// Example: -8 % 4 is 0, which selects message2; -7 % 4 is -3, nonzero, which selects
			// message1. Java's remainder keeps the sign of the dividend.
			if (millisToTarget % 4 != 0) {
				stringId = R.string.share_countup_message1;
			}
			else {
				stringId = R.string.share_countup_message2;
			}
		}
		else if (!event.isCountUp() && millisToTarget < 0) {
			stringId = R.string.share_countdown_message_past;
		}

		// Each message resource is formatted with two arguments, the event name and the app name.
		String msg = context.getString(stringId, event.getEventName(), context.getResources().getString(R.string.app_name));

		// Hash tags are appended only when the chosen share app is in the approved list.
		if (CountdownConstants.APPROVED_SHARE_APPS.contains(shareApp)) {
			msg += context.getResources().getString(R.string.hash_tags);
		}

		return msg;
	}

  /**
   * Writes the bitmap to a new external-storage file, as PNG at quality 100 for the PNG type and
   * as JPEG at quality 90 otherwise. It then inserts a MediaStore row pointing at that file path
   * and returns the content URI the insert gives back.
   */
  private Uri getBitmapUri(Bitmap bitmap, String mimeType) throws Exception {
    File f = getTempFile();
    OutputStream os = new FileOutputStream(f);
    if (PNG_MIME_TYPE.equals(mimeType)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
    }
    else {
      bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
    }
    // The stream is flushed and closed before MediaStore learns the path, so the file is complete
    // when it is registered.
    os.flush();
    os.close();

    ContentValues values = new ContentValues(2);
    values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
    values.put(MediaStore.Images.Media.DATA, f.getAbsolutePath());
    return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
  }

  private File getTempFile() {
    File f = null;
    String state = Environment.getExternalStorageState();

    // If external storage is not mounted, no file is created and null is returned.
    if (state.equals(Environment.MEDIA_MOUNTED)) {
      String photoDirStr = Environment.getExternalStorageDirectory() + File.separator + context.getResources().getString(R.string.share_path);
      File photoDir = new File(photoDirStr);

      if (!photoDir.exists()) {
        photoDir.mkdirs();
      }
      // The name uses the last six digits of the clock; for example, 1700000123456 ms gives
      // image_123456.
      f = new File(photoDir, "image_" + (System.currentTimeMillis() % 1000000));
      // A failed create is ignored, and the File object is still returned.
      try {
        f.createNewFile();
      }
      catch (IOException e) {
        // failure
      }
    }

    return f;
  }
}
