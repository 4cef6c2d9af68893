package com.dranemex.web.util;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;

import com.dranemex.web.ApplicationEx;

import java.io.File;

public class DownloadUtil {
	DownloadManager downloadManager;

	// 下载完成的广播接收器
	DownloadCompleteReceiver receiver;

	Context context;
	File file;

	public DownloadUtil(Context context) {
		this.context = context;
		downloadManager = (DownloadManager) context
				.getSystemService(Context.DOWNLOAD_SERVICE);
	}

	public void downloadNewVersion() {
		receiver = new DownloadCompleteReceiver();
		context.registerReceiver(receiver, new IntentFilter(
				DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		String pathName = context.getPackageName();
		
		String dirPath = Environment.getExternalStorageDirectory()
				+ File.separator + context.getPackageName();
		Cache.deleteApk(dirPath);
		
		Uri resource = Uri.parse(ApplicationEx.getInstance().getDownAppUrl());
		DownloadManager.Request request = new DownloadManager.Request(resource);
		// 设置文件目录
		request.setDestinationInExternalPublicDir(pathName,
				"DranemexWeb.apk");
		file = new File(
				Environment.getExternalStoragePublicDirectory(pathName),
				"DranemexWeb.apk");
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
				| DownloadManager.Request.NETWORK_WIFI);
		downloadManager.enqueue(request);
	}

	public DownloadCompleteReceiver getDownloadCompleteReceiver() {
		return receiver;
	}

	/**
	 * 安装apk文件
	 */
	public void installApk(File file) {
		// 通过Intent安装APK文件
		if(file.toString().endsWith(".apk")){
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file),
					"application/vnd.android.package-archive");
			context.startActivity(intent);
		}
	}

	/**
	 * 用来监听下载完成的广播
	 */
	class DownloadCompleteReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
				installApk(file);
			}
		}
	}
}
