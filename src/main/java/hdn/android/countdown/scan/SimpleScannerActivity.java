/*
 * Runs a full-screen barcode scanner that first takes the user through a camera permission intro
 * and then returns the decoded text to the calling activity. onCreate installs the scanner view
 * and requests the permission. onIntroFinished starts the camera and marks it started, and the
 * pause and resume callbacks use the two flags to stop and restart it. A decode ends the activity
 * with RESULT_OK and the text under SCANNED_URL_KEY, while a declined or permanently denied
 * permission ends it with RESULT_CANCELED.
 */
package hdn.android.countdown.scan;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.util.Log;

import com.fastaccess.permission.base.activity.BasePermissionActivity;
import com.fastaccess.permission.base.model.PermissionModel;
import com.fastaccess.permission.base.model.PermissionModelBuilder;
import com.google.zxing.Result;

import hdn.android.countdown.R;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class SimpleScannerActivity extends BasePermissionActivity implements ZXingScannerView.ResultHandler {

	static final String TAG = SimpleScannerActivity.class.getName();

	/**
	 * Extra key under which the caller reads the scanned text from the result intent.
	 */
	public static final String SCANNED_URL_KEY = "scanned_url_key";

	private ZXingScannerView scannerView;

	private boolean cameraStarted;

	/**
	 * Set by onPause only when the camera had been started, so onResume never starts the camera
	 * before the permission intro has finished.
	 */
	private boolean cameraPaused;

	@NonNull
	@Override
	protected List<PermissionModel> permissions() {
		List<PermissionModel> permissionModels = new ArrayList<>();
		permissionModels.add(
				PermissionModelBuilder.withContext(this).withTitle("CAMERA").withCanSkip(false)
						.withPermissionName(Manifest.permission.CAMERA)
						.withExplanationMessage(
								"We need permission to access your camera to scan Final Countdown barcodes.")
						.withImageResourceId(R.drawable.barcode_24dp).build()
		);
		return permissionModels;
	}

	@Override
	protected int theme() {
		return R.style.AppTheme;
	}

	@Override
	protected void onIntroFinished() {
		Log.d(TAG, "onIntroFinished()");
		// The camera first starts here, after the permission intro ends; onResume starts it again
		// after a pause.
		cameraStarted = true;
		scannerView.startCamera();
	}

	@Nullable
	@Override
	protected ViewPager.PageTransformer pagerTransformer() {
		return null;
	}

	@Override
	protected boolean backPressIsEnabled() {
		return true;
	}

	@Override
	protected void permissionIsPermanentlyDenied(@NonNull String permission) {
		this.setResult(Activity.RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onUserDeclinePermission(@NonNull String permission) {
		this.setResult(Activity.RESULT_CANCELED);
		finish();
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		scannerView = new ZXingScannerView(this);
		setContentView(scannerView);

		// permissionHelper comes from the base activity; the camera is not started here but in
		// onIntroFinished.
		permissionHelper.setForceAccepting(false).request(Manifest.permission.CAMERA);

	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered again on every resume so that decoded results keep reaching handleResult.
		scannerView.setResultHandler(this);
		if (cameraPaused) {
			cameraPaused = false;
			scannerView.startCamera();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		scannerView.stopCamera();
		// Example: if the activity pauses during the intro, cameraStarted is false and the next
		// onResume leaves the camera off; if it pauses after the intro, the flag is true and
		// onResume restarts the camera.
		cameraPaused = cameraStarted;
	}

	@Override
	public void handleResult(Result rawResult) {

		Log.v(TAG, rawResult.getText());
		Log.v(TAG, rawResult.getBarcodeFormat().toString());

		Intent data = new Intent();
		// The raw decoded text is returned as it is; nothing here checks that it is a URL.
		data.putExtra(SCANNED_URL_KEY, rawResult.getText());
		setResult(Activity.RESULT_OK, data);
		finish();
	}

}
