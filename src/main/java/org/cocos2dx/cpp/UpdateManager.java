/*
 * Checks for a newer app version and installs it. checkUpdate fetches a JSON description
 * (versionCode, versionName, url) on a worker thread and compares it with
 * AppActivity.getAppVersionCode. It then posts an update dialog or a toast to the main thread
 * through mHandler. Accepting the dialog runs downloadApk, which shows a progress dialog, streams
 * the package with copy and then starts an install intent. mProgressDialog is created on the main
 * thread and afterwards touched only from runnables posted there.
 */
package org.cocos2dx.cpp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.HangXunSpace.combinehxchess.R;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

//app更新：读取服务器上的版本描述，有新版本时提示下载并安装
public class UpdateManager {

	private Context mContext;
	/**
	 * Bound to the main looper, so the worker threads can post dialog and toast work safely.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private ProgressDialog mProgressDialog;

	public UpdateManager(Context context) {
		mContext = context;
	}

	//isAsked：玩家主动检查时提示结果，启动时的检查只在有新版本时提示
	public void checkUpdate(final boolean isAsked) {
		new Thread() {
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(mContext.getString(R.string.update_url)).openConnection();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					copy(conn, out, false);
					JSONObject info = new JSONObject(out.toString("UTF-8"));
					final int newCode = info.getInt("versionCode");
					final String newName = info.getString("versionName");
					final String url = info.getString("url");
					// The version code arrives as a string; a non-number throws into the catch
					// below and counts as a failure.
					if (newCode > Integer.parseInt(AppActivity.getAppVersionCode())) {
						mHandler.post(new Runnable() {
							public void run() {
								showUpdateDialog(newName, url);
							}
						});
					} else if (isAsked) {
						showToast(R.string.update_newest);
					}
				} catch (Exception e) {
					if (isAsked) {
						showToast(R.string.update_failed);
					}
				}
			}
		}.start();
	}

	private void showToast(final int resId) {
		mHandler.post(new Runnable() {
			public void run() {
				Toast.makeText(mContext, resId, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void showUpdateDialog(String versionName, final String url) {
		new AlertDialog.Builder(mContext)
			.setTitle(R.string.update_title)
			.setMessage(mContext.getString(R.string.update_message, versionName))
			.setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					downloadApk(url);
				}
			})
			.setNegativeButton(R.string.update_later, null)
			.show();
	}

	//下载到应用的外部文件目录，安装程序可读
	private void downloadApk(final String url) {
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setMessage(mContext.getString(R.string.update_downloading));
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
		new Thread() {
			public void run() {
				try {
					String name = Uri.parse(url).getLastPathSegment();
					// The file is named after the last path segment, so .../new.apk gives new.apk.
					// It falls back to update.apk when the URL has no segment.
					final File apkFile = new File(mContext.getExternalFilesDir(null), name == null ? "update.apk" : name);
					FileOutputStream out = new FileOutputStream(apkFile);
					try {
						copy((HttpURLConnection) new URL(url).openConnection(), out, true);
					} finally {
						// Closed before the install intent is posted, so the file is complete when
						// the installer reads it.
						out.close();
					}
					mHandler.post(new Runnable() {
						public void run() {
							mProgressDialog.dismiss();
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							mContext.startActivity(intent);
						}
					});
				} catch (Exception e) {
					mHandler.post(new Runnable() {
						public void run() {
							mProgressDialog.dismiss();
						}
					});
					// showToast posts to the same handler, so the toast is queued after the
					// dismissal.
					showToast(R.string.download_failed);
				}
			}
		}.start();
	}

	//读取响应到out，showProgress时更新下载进度
	private void copy(HttpURLConnection conn, OutputStream out, boolean showProgress) throws Exception {
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("HTTP " + conn.getResponseCode());
			}
			// This is -1 when the server sends no length; then no progress is posted.
			final int length = conn.getContentLength();
			InputStream in = conn.getInputStream();
			byte[] buf = new byte[8192];
			int count = 0;
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				count += n;
				if (showProgress && length > 0) {
					// The product is computed as a long, because count * 100 would overflow an int
					// past about 21 MB. For example, 4096 of 8192 bytes gives 50.
					final int percent = (int) (count * 100L / length);
					mHandler.post(new Runnable() {
						public void run() {
							mProgressDialog.setProgress(percent);
						}
					});
				}
			}
		} finally {
			// Runs even after the non-200 throw, so the connection is always released.
			conn.disconnect();
		}
	}
}
