/*
 * Shows the user settings screen: three buttons that open other activities, a label with the
 * installed version name and build, and an update dot and store link driven by version numbers
 * that SocketManager supplies on every resume. It can also download an APK on a background thread.
 * That thread reports progress, completion and failure to mHandler as message codes 10, 9 and 5.
 * mHandler then updates the progress dialog and launches the package installer. onDestroy clears
 * the static instance and drops pending messages.
 */
package com.dradafen.usmart.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dradafen.usmart.R;
import com.dradafen.usmart.activity.FeedbackActivity1;
import com.dradafen.usmart.activity.IntegrationActivity;
import com.dradafen.usmart.activity.NewMainActivity;
import com.dradafen.usmart.util.CancelException;
import com.dradafen.usmart.util.SocketManager;
import com.dradafen.usmart.util.ToastShow;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class UserFragment extends Fragment {

	private Button mSetting1;
	private Button mSetting2;
	private Button mSetting3;
	private ImageView yuandian_img;
	/**
	 * Static handle to the live instance. It is set in onCreateView and cleared in onDestroy, so
	 * it is null before the first view is created and after destruction.
	 */
	public static UserFragment userFragment;

	private TextView version_tv;
	/**
	 * Both numbers come from SocketManager and are refreshed by initData on each resume. The
	 * update dot and the version label's click handler compare them.
	 */
	private int latestVersion;
	private int localVersion;
	/**
	 * Set by the progress dialog's dismiss listener and polled by the download thread before each
	 * chunk is written.
	 */
	protected boolean cancelDownload;
	private boolean downloading = false;
	/**
	 * Last percentage posted to mHandler. A new message is sent only when the integer percent
	 * changes, so one download posts at most about 101 progress messages.
	 */
	protected int lastProgress;
	private ProgressDialog pd;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v=inflater.inflate(R.layout.fragment_user, container, false);
		userFragment = this;
		
		mSetting1 = (Button) v.findViewById(R.id.setting1);
		mSetting2 = (Button) v.findViewById(R.id.setting2);
		mSetting3 = (Button) v.findViewById(R.id.setting3);
		mSetting1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), IntegrationActivity.class);
				startActivity(intent);
			}
		});
		mSetting2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), FeedbackActivity1.class);
				startActivity(intent);
			}
		});
		mSetting3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), NewMainActivity.class);
				startActivity(intent);
			}
		});

		version_tv = (TextView) v.findViewById(R.id.version_tv);
		yuandian_img = (ImageView) v.findViewById(R.id.yuandian);
		version_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Equal versions count as up to date. Only a strictly higher latest version opens
				// the store.
				if (latestVersion <= localVersion) {
					ToastShow.Show(getActivity(), getString(R.string.is_up_to_date));
				} else {
					//跳转到应用市场------
					try {
						// Opens this package's store listing through a plain VIEW intent. If no
						// app handles the market scheme, startActivity throws and a failure toast
						// is shown instead.
						String str = "market://details?id=com.dradafen.usmart";
						Intent localIntent = new Intent("android.intent.action.VIEW");
						localIntent.setData(Uri.parse(str));
						startActivity(localIntent);
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(getActivity(), getString(R.string.open_market_failed), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		return v;
	}

	private boolean isZh() {
		// Matches any language code ending in zh, so Chinese locales of every region count.
		Locale locale = getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		if (language.endsWith("zh"))
			return true;
		else
			return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		initData();
	}

	public void initData() {
		// Both numbers are re-read on every resume, so the dot reflects whatever SocketManager
		// last learned. The dot is only ever switched on here, never off.
		latestVersion = SocketManager.getInstance().getV();
		localVersion = SocketManager.getInstance().getAppVersion();
		if (latestVersion > localVersion) {
			yuandian_img.setVisibility(View.VISIBLE);
		}

		PackageManager pm = null;
		String versionName = "";
		int versionCode = 0;
		try {
			// If the package lookup fails, versionName and versionCode keep their fallbacks of
			// empty text and 0, and the label still renders.
			pm = getActivity().getPackageManager();
			PackageInfo pi = pm.getPackageInfo(getActivity().getPackageName(), 0);
			versionName = pi.versionName;
			versionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		Log.i("wmy", "Version:" + versionName + " | Build " + versionCode);

		version_tv.setText("Version:" + versionName + " Build "+versionCode);
	}


	/**
	 * Bound to the looper of the thread that creates the fragment. As a result, the download
	 * thread's messages update the dialog and start activities there rather than on the worker
	 * thread.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				// 下载完成
				case 9:
					// Code 9 carries the saved path in msg.obj. Dismissing the dialog also fires
					// its dismiss listener, which sets cancelDownload after the copy loop has
					// already ended.
					downloading = false;
					pd.dismiss();
					ToastShow.Show(getActivity(), getString(R.string.download_finish));
					String savedFilePath = (String) msg.obj;
					// On API 24 and above the APK is shared through FileProvider with a read
					// grant, and its path is rebuilt from the fixed location the thread writes to
					// rather than taken from msg.obj. Older versions pass a file Uri built from
					// msg.obj.
					if (Build.VERSION.SDK_INT >= 24) {//判读版本是否在7.0以上
						Intent intent = new Intent(Intent.ACTION_VIEW);
						File apkFile = new File(Environment.getExternalStorageDirectory().getPath()+"/download/"+"uusmart.apk");//在Android7.0（API24）中，FileProvider是一种特殊的ContentProvider的子类，它使用了与ContentProvider不同的权限管理机制，以此来创建content://Uri的方式来替代传统的file://Uri的共享文件方式
						Uri apkUri;
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						apkUri = FileProvider.getUriForFile(getActivity(), "com.dradafen.uusmart.provider", apkFile);// 通过FileProvider 创建一个content类型的Uri
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
						getActivity().startActivity(intent);
					} else {
						Intent intent = new Intent();
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setAction(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(new File(savedFilePath)), "application/vnd.android.package-archive");
						startActivity(intent);
					}
					break;
				case 10:
					// Code 10 carries the integer percent in arg1.
					int progress = msg.arg1;
					pd.setProgress(progress);
					break;
				case 5:
					// Code 5 is posted for any exception other than cancellation. It closes the
					// dialog and shows a failure toast.
					downloading = false;
					pd.dismiss();
					ToastShow.Show(getActivity(), getString(R.string.download_failed));
					break;
			}
		}
	};

	protected void downloadNewVersion(final String urlString) {
		// Both flags are reset before the thread starts, so a cancel flag left by an earlier
		// dismissal doesn't stop the new download at its first chunk.
		downloading = true;
		cancelDownload = false;
		pd = new ProgressDialog(getActivity());
		pd.setMessage(getString(R.string.downloading));
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Back presses and outside touches can't close the dialog. Any dismissal sets
		// cancelDownload, and the thread stops at its next chunk.
		pd.setCancelable(false);
		pd.show();
		pd.setProgress(0);
		pd.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				cancelDownload = true;
			}
		});
		new Thread() {
			@Override
			public void run() {
				{
					try {
						URL url = new URL(urlString);
						HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
						// Requesting identity encoding keeps the body uncompressed, so
						// getContentLength matches the bytes actually read and the percentage
						// works out.
						urlConn.setRequestProperty("Accept-Encoding", "identity");
						urlConn.setReadTimeout(10000);
						urlConn.setConnectTimeout(10000);
						InputStream input = urlConn.getInputStream();
						int total = urlConn.getContentLength();
						// The APK always goes to download/uusmart.apk under external storage. The
						// folder is created if missing, and FileOutputStream overwrites any
						// earlier file.
						if (!new File(Environment.getExternalStorageDirectory().getPath() + "/download").exists()) {
							new File(Environment.getExternalStorageDirectory().getPath() + "/download").mkdirs();
						}
						String savedFilePath = Environment.getExternalStorageDirectory().getPath()
								+ "/download/uusmart.apk";
						File file = new File(savedFilePath);
						OutputStream output = new FileOutputStream(file);
						byte buffer[] = new byte[1024];
						int read = 0;
						int temp = 0;
						while ((temp = input.read(buffer)) != -1) {
							// The flag is checked before each write, so a cancel discards the
							// chunk just read and leaves only the bytes written so far in the
							// file.
							if (cancelDownload) {
								throw new CancelException();
							}
							output.write(buffer, 0, temp);
							read += temp;
							// Example: 512000 of 1024000 bytes gives 0.5, which becomes 50
							// percent. A message is posted only when this differs from
							// lastProgress.
							float progress_float = read / (float) total;
							int progress_int = (int) (progress_float * 100);
							if (lastProgress != progress_int) {
								lastProgress = progress_int;
								Message msg = new Message();
								msg.what = 10;
								msg.arg1 = lastProgress;
								mHandler.sendMessage(msg);
							}
						}
						output.flush();
						output.close();
						input.close();
						Message msg = new Message();
						msg.what = 9;
						msg.obj = savedFilePath;
						mHandler.sendMessage(msg);
					} catch (CancelException e) {
						Log.e("wmy", "取消下载啦");
						cancelDownload = false;
					} catch (Exception e) {
						e.printStackTrace();
						mHandler.sendEmptyMessage(5);
					}
				}
			}
		}.start();
	}

	//----------- 处理权限问题

	private void askPermission(String permission) {
		String request = getString(R.string.remind_storage);
		// Explains why storage access is needed. Confirm opens this app's system settings page,
		// where the permission can be granted by hand; cancel just closes the dialog.
		AlertDialog.Builder mbuilder = new AlertDialog.Builder(getActivity(), R.style.my_dialog_button);
		mbuilder.setTitle(getString(R.string.remind));
		mbuilder.setMessage(request);
		mbuilder.setNegativeButton(getString(R.string.cancel), null);
		mbuilder.setPositiveButton(getString(R.string.ensure), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent localIntent = new Intent();
				localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
				localIntent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
				startActivity(localIntent);

			}
		});
		mbuilder.show();
	}

	/**
	 * 判断还要不要询问用户给权限
	 */
	@SuppressLint("NewApi")
	private boolean checkShould() {
		// True unless the user has denied READ_EXTERNAL_STORAGE once without choosing not to be
		// asked again.
		return !shouldShowRequestPermissionRationale("android.permission.READ_EXTERNAL_STORAGE");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removing pending messages keeps mHandler from touching the dialog or starting the
		// installer after the fragment is destroyed.
		userFragment = null;
		mHandler.removeCallbacksAndMessages(null);
	}

}
