/*
 * Builds the target folder from external storage and MDIR, walks the asset tree from its root
 * through copyAssets, and then finishes. copyAssets recurses into folders and hands each file to
 * copyFile. Progress and every error go to GameActivity's UI log, and an error skips only that
 * folder or file, so the copy keeps going. MDIR is read when onCreate runs, so it must be set
 * before this activity starts.
 */
package com.dorrelix.games;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Copies each file of the app's assets, keeping its relative path, into the working folder
 * <external storage>/<MDIR>/ that GameActivity made, then finishes. It has no layout.
 */
public class AssetCopyActivity extends Activity {

	/** The working folder's name; GameActivity picks it by package name. */
	static String MDIR = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		File target = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + MDIR + "/");
		GameActivity.addToUILogStatic("AssetCopyActivity copy to " + target);
		copyAssets("", target);
		GameActivity.addToUILogStatic("AssetCopyActivity done");
		finish();
	}

	// A name that lists children is a folder and is walked; any other name is a file. Names that
	// the system's own assets list too (images, webkit, ...) are the framework's, not the app's.
	private void copyAssets(String path, File target) {
		String[] names;
		List<String> framework;
		try {
			names = getAssets().list(path);
			// Both listings use the same path, so an app asset is dropped only when the system
			// assets have the same name at the same level. If either listing throws, that whole
			// folder is skipped.
			framework = Arrays.asList(Resources.getSystem().getAssets().list(path));
		} catch (IOException e) {
			GameActivity.addToUILogStatic("AssetCopyActivity list error " + path + ": " + e);
			return;
		}
		for (String name : names) {
			if (framework.contains(name)) {
				continue;
			}
			// Names at the root get no leading slash: for example "skins", and then
			// "skins/test_skin.txt" one level down.
			String asset = path.length() == 0 ? name : path + "/" + name;
			String[] children = null;
			try {
				children = getAssets().list(asset);
			} catch (IOException e) {
				// not a folder
			}
			// A name with no children, including one whose listing threw, is treated as a file.
			if (children != null && children.length > 0) {
				// The target stays the same because the asset path already carries the subfolders,
				// so new File(target, asset) mirrors the tree.
				copyAssets(asset, target);
			} else {
				copyFile(asset, new File(target, asset));
			}
		}
	}

	private void copyFile(String asset, File dest) {
		// The result is ignored. If the folders can't be made, opening the output throws below and
		// the error is logged.
		dest.getParentFile().mkdirs();
		try (InputStream in = getAssets().open(asset); OutputStream out = new FileOutputStream(dest)) {
			byte[] buffer = new byte[8192];
			int read;
			// Copies in 8 KiB chunks until read returns -1 at the end of the stream. An existing
			// destination is overwritten, and try-with-resources closes both streams even on
			// error.
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
		} catch (IOException e) {
			GameActivity.addToUILogStatic("AssetCopyActivity copy error " + asset + ": " + e);
		}
	}
}
