/*
 * Compares a stored upgrade description with the installed version and, on Wi-Fi, offers an update
 * dialog. The dialog can download the new APK, check its signature and hand it to the system
 * installer. checkUpgrade reads "upgrade_info" from preferences, refreshes AppConstants' version
 * fields and sets latestVersion, which the download later uses for the file name. Confirming a
 * download creates progressDialog before calling startDownload, which does nothing without it. The
 * AsyncTask then writes the file off the main thread, reports kilobytes to that dialog and
 * installs on success.
 */
package sg.zennetra.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import joyo.musicvideo.showcommunity.R;

import com.lib.json.JsonObject;
import com.velbeno.utility.network.DeviceUtils;

import sg.zennetra.AppConstants;
import sg.zennetra.JoyoApp;

public class UpdateChecker {
	/**
	 * Set by checkUpgrade and read by downloadApk to build the file name, so a download relies on
	 * checkUpgrade having run first.
	 */
	String latestVersion;
	private Context context;
	/**
	 * Shared by the confirm button, startDownload and DownloadTask; created only when the user
	 * confirms a download with a non-empty URL.
	 */
	private ProgressDialog progressDialog;
	private DownloadTask downloadTask;

	public UpdateChecker(Context ctx) {
		this.context = ctx;
	}

	/**
	 * Compares dot-separated numeric versions segment by segment and returns 1, 0 or -1; zero
	 * segments at the end do not count. "1.10" is newer than "1.9" because 10-9 > 0 at the second
	 * segment, and "1.2" equals "1.2.0". A non-integer segment makes Integer.parseInt throw
	 * NumberFormatException unless the two strings are identical.
	 */
	public static int compareVersion(String ver1, String ver2) {
		if (ver1.equals(ver2)) return 0;

		String[] a1 = ver1.split("\\.");
		String[] a2 = ver2.split("\\.");

		int minLen = Math.min(a1.length, a2.length);

		int idx = 0;
		int diff = 0;

		// At the first differing segment the loop breaks with idx still on it and diff non-zero;
		// if none differ, idx ends at minLen.
		for (; idx < minLen; idx++) {
			diff = Integer.parseInt(a1[idx]) - Integer.parseInt(a2[idx]);
			if (diff != 0) break;
		}

		// The longer version wins only if one of its extra segments is above zero: "2.0.1" against
		// "2.0" returns 1, while "2.0.0" against "2.0" returns 0.
		if (diff == 0) { // all prefix equal
			for (int i = idx; i < a1.length; i++) {
				if (Integer.parseInt(a1[i]) > 0) {
					return 1;
				}
			}

			for (int i = idx; i < a2.length; i++) {
				if (Integer.parseInt(a2[i]) > 0) {
					return -1;
				}
			}

			return 0;
		}
		else {
			return diff > 0 ? 1 : -1;
		}
	}

	public void checkUpgrade() {
		JsonObject upgrade = JoyoApp.getPreferences().getJsonObject("upgrade_info");
		if (upgrade == null) return;

		Tools.logWarn("UUU", upgrade.toString());

		latestVersion = upgrade.getString("ver", null);

		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			// Refreshed on every check; if the lookup fails, the previous values stay.
			AppConstants.versionName = info.versionName;
			AppConstants.versionCode = info.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A missing target or current version drops the stored entry; a version that is not newer
		// leaves it stored for the next check.
		if (TextUtils.isEmpty(latestVersion) || TextUtils.isEmpty(AppConstants.versionName)) {
			JoyoApp.getPreferences().remove("upgrade_info");
			return;
		}

		if (compareVersion(latestVersion, AppConstants.versionName) > 0) {
			boolean force = upgrade.getBoolean("force_update");
			String downloadUrl = upgrade.getString("download_url", null);
			String title = upgrade.getString("ver_title", null);
			String msg = upgrade.getString("ver_msg", null);

			if (TextUtils.isEmpty(title)) {
				title = context.getString(R.string.KS_UPGRADE_TITLE);
			}
			if (TextUtils.isEmpty(msg)) {
				msg = context.getString(R.string.KS_UPGRADE_MSG);
			}

			try {
				// only prompt while on Wi-Fi
				String type = DeviceUtils.getNetworkType(context);
				// Only the exact type string "WIFI" shows the dialog; any other network, or an
				// exception from the lookup, skips the prompt silently.
				if (TextUtils.equals("WIFI", type)) {
					showUpgradeDialog(force, downloadUrl,title, msg);
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	void startDownload(String url) {
		// Without a progress dialog no task starts, which is why the confirm button assigns
		// progressDialog before calling this.
		if (progressDialog != null) {
			downloadTask = new DownloadTask();
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (downloadTask != null) {
						try {
							// cancel(true) allows interruption, and downloadApk also polls
							// isCancelled after each chunk; a cancelled AsyncTask does not deliver
							// onPostExecute, so nothing is installed.
							downloadTask.cancel(true);
						}
						catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			});
			// Only the first argument is read by downloadApk; the two nulls are unused.
			downloadTask.execute(url, null, null);
		}
	}

	void showUpgradeDialog(boolean isForce, String downloadUrl, String title, String msg) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.JoyoAlert);
		builder.setTitle(title);
		builder.setMessage(msg);
		// A forced update gets no negative button and, below, cannot be cancelled by back or an
		// outside touch.
		if (!isForce) {
			builder.setNegativeButton(R.string.KS_UPGRADE_NOT_NOW, null);
		}
		builder.setPositiveButton(R.string.KS_UPGRADE_CONFIRM, null);
		builder.setNeutralButton(R.string.KS_UPDATE_TO_GOOGLE_PALY, null);
		final AlertDialog alertDialog = builder.create();
		// getButton returns the buttons only once the dialog is shown, so the handlers are
		// attached here; a listener set on the Button replaces AlertDialog's dismiss-on-click, so
		// each handler decides whether to close the dialog.
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				Button btnPositive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				Button btnNeutral = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);

				btnPositive.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// With no download URL the click just closes the dialog; otherwise
						// progressDialog must exist before startDownload runs.
						if (!TextUtils.isEmpty(downloadUrl)) {
							progressDialog = new ProgressDialog(context, R.style.JoyoAlert);
							progressDialog.setMessage(context.getString(R.string.KS_UPGRADE_DOWNLOADING));
							progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
							// Both numbers are kilobytes: max is the content length divided by
							// 1024, and progress is the bytes read so far divided by 1024.
							progressDialog.setProgressNumberFormat("%1d kb/%2d kb");
							progressDialog.setCancelable(false);
							progressDialog.setCanceledOnTouchOutside(false);
							progressDialog.setIndeterminate(false);
							progressDialog.show();
							startDownload(downloadUrl);
						}
						dialogInterface.dismiss();
					}
				});
				btnNeutral.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						try {
							Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=joyo.musicvideo.showcommunity");
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							context.startActivity(intent);
						}
						catch (Exception ex) {
							ex.printStackTrace();
						}
						// For a forced update the dialog stays open after the store page is
						// opened.
						if (!isForce) {
							dialogInterface.dismiss();
						}
					}
				});
			}
		});
		alertDialog.show();
		// Cancelability is set after show to match the negative button: optional updates can be
		// backed out of, forced ones cannot.
		alertDialog.setCancelable(!isForce);
		alertDialog.setCanceledOnTouchOutside(!isForce);
	}

	/**
	 * Produces the saved file path, or null on any exception. onPostExecute closes the progress
	 * dialog on a null path and otherwise passes the result to installApk.
	 */
	private class DownloadTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... sUrl) {
			return downloadApk(sUrl);
		}

		@Override
		protected void onPostExecute(String result) {
			if (result == null) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				return;
			}
			installApk(result);
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			updateProgress(progress);
		}

		protected String downloadApk(String... sUrl) {
			URL url;
			HttpURLConnection c = null;
			InputStream is = null;
			FileOutputStream fos = null;

			try {
				url = new URL(sUrl[0]);
				Tools.logWarn("UUU", "download apk url: " + url);

				c = (HttpURLConnection) url.openConnection();
				// Only the connection gets a 10-second limit; no read timeout is set.
				c.setConnectTimeout(10000);

				// getContentLength returns -1 when no length is sent, so the max becomes -1 / 1024
				// = 0 by integer division; a 5,242,880-byte file gives 5120.
				int fileLength = c.getContentLength();
				Tools.logWarn("UUU", "download apk size: " + fileLength);

				if (progressDialog != null) {
					progressDialog.setMax(fileLength / 1024);
				}

				is = c.getInputStream();

				// getExternalCacheDir returns null when external storage is unavailable; the
				// exception that follows is caught below, and the task returns null. mkdir creates
				// only this last folder.
				String file_directory = context.getExternalCacheDir().getPath() + File.separator + "app";
				File apkFolder = new File(file_directory);
				if (!apkFolder.exists()) {
					apkFolder.mkdir();
				}

				// Dots are removed from the version, so version 2.3.1 is saved as joyo-231.apk,
				// replacing any earlier file of that name.
				String fileName = file_directory + File.separator + "joyo-" +
						latestVersion.replace(".", "") + ".apk";

				Tools.logWarn("UUU", "download apk path: " + fileName);

				File apkFile = new File(fileName);

				fos = new FileOutputStream(apkFile);
				BufferedInputStream bis = new BufferedInputStream(is);
				byte data[] = new byte[1024];
				int accumulate = 0;
				int byteCount;

				// Reads 1024-byte chunks and publishes the running byte total after each one;
				// after a cancel the loop stops at the next chunk.
				while ((byteCount = bis.read(data)) != -1) {
					fos.write(data, 0, byteCount);
					accumulate += byteCount;
					publishProgress(accumulate);
					if (isCancelled()) break;
				}

				fos.close();
				bis.close();
				is.close();

				return fileName;

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// After success the streams are already closed; these calls matter when an
				// exception skipped those lines, and closeQuietly ignores null and IOException.
				closeQuietly(fos);
				closeQuietly(is);
				if (c != null) {
					c.disconnect();
				}
			}

			return null;
		}

		private void closeQuietly(Closeable stream) {
			if (stream == null) return;
			try {
				stream.close();
			} catch (IOException ignored) {
			}
		}

		protected void updateProgress(Integer... progress) {
			if (progressDialog != null) {
				// Converts the byte total to whole kilobytes: 1,048,576 bytes shows as 1024.
				progressDialog.setProgress((int) (progress[0] / 1024));
			}
		}

		protected void installApk(String filePath) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				File file = new File(filePath);

				// The file is checked before any install intent is built; on a mismatch it is
				// deleted and the progress dialog is closed.
				if (!isSignedLikeInstalledApp(file)) {
					Tools.logWarn("UUU", "apk signature mismatch: " + filePath);
					file.delete();
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					return;
				}

				// From API 24 a file URI cannot be passed to another app, so the file goes through
				// FileProvider under this authority with a read grant. Older versions pass the
				// file URI directly with FLAG_ACTIVITY_NEW_TASK.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					Uri contentUri = FileProvider.getUriForFile(context, "sg.zennetra.fileprovider", file);
					intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
				} else {
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
				}

				context.startActivity(intent);
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		private boolean isSignedLikeInstalledApp(File apk) throws PackageManager.NameNotFoundException {
			PackageManager pm = context.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
			// An archive that cannot be parsed, or that carries no signatures, is rejected
			// outright.
			if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			// The package name must match this app's, and Arrays.equals compares the signature
			// arrays element by element in order.
			return TextUtils.equals(archive.packageName, context.getPackageName())
					&& Arrays.equals(archive.signatures, installed.signatures);
		}
	}

}
