/*
 * A launcher step that makes sure the external-storage write permission is granted before
 * GameActivity starts. On Android 6.0 and later it checks the permission and requests it if
 * needed; on older versions it goes straight to next. A denial shows a toast and finishes, so the
 * game starts only once every required permission is granted.
 */
package com.dorrelix.games;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mine.skin.mineclone.R;

public class MainActivity extends Activity {

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GameActivity.addToUILogStatic("MainActivity init");
		// 6.0之上需要申请权限
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// 申请必要权限
			GameActivity.addToUILogStatic("MainActivity init checkPermission");
			checkPermission();
		} else {
			// 6.0之下直接启动游戏
			GameActivity.addToUILogStatic("MainActivity init next");
			next();
		}
	}

	private static final String[] REQUIRED_SDK_PERMISSIONS = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
	private static final int PERMISSIONS = 1;

	// 申请权限
	@TargetApi(Build.VERSION_CODES.M)
	protected void checkPermission() {
		List<String> need = new ArrayList<>();
		for (String permission : REQUIRED_SDK_PERMISSIONS) {
			if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
				need.add(permission);
			}
		}

		if (!need.isEmpty()) {
			ActivityCompat.requestPermissions(this, need.toArray(new String[need.size()]), PERMISSIONS);
		} else {
			// When nothing is missing, a granted result is built and passed to the callback
			// directly, so both paths end in the same check and call next.
			int[] grants = new int[REQUIRED_SDK_PERMISSIONS.length];
			Arrays.fill(grants, PackageManager.PERMISSION_GRANTED);
			onRequestPermissionsResult(PERMISSIONS, REQUIRED_SDK_PERMISSIONS, grants);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
			@NonNull int[] grantResults) {
		if (requestCode == PERMISSIONS) {
			// An interrupted request delivers empty arrays, which counts as a denial.
			if (grantResults.length == 0) {
				grantResults = new int[] { PackageManager.PERMISSION_DENIED };
			}
			// Any single entry that is not granted stops the launch.
			for (int i = 0; i < grantResults.length; i++) {
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(this, R.string.not_granted, Toast.LENGTH_LONG).show();
					finish();
					return;
				}
			}

			next();
		}

	}

	// 启动游戏
	public void next() {

		Intent i = new Intent(this, GameActivity.class);
		// NEW_TASK with CLEAR_TASK starts GameActivity in a fresh task, so this launcher activity
		// is not left behind on the back stack.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(i);
	}
}
