/*
 * Lets the user pick an image by camera or gallery, crops it to a 200x200 square and uploads it to
 * one of three server calls chosen by the "type" extra, then passes the outcome back through
 * setResult. Control runs through a chain of activity results: the camera (request 2) or the
 * gallery (request 3) leads into clipPhoto, and the crop result (request 1) starts the upload,
 * whose callback sets the result and finishes. newCapturePhotoPath is shared across these steps:
 * the camera step sets it, clipPhoto overwrites it, so when the crop returns it names the cropped
 * file. canFinish blocks back and touch dismissal while an upload is running.
 */
package com.dranemex.web.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.dranemex.web.ApplicationEx;
import com.dranemex.web.R;
import com.dranemex.web.constant.ActivityRequestCode;
import com.dranemex.web.constant.PostUrl;
import com.dranemex.web.manager.HttpTaskManager;
import com.dranemex.web.net.Parameters;
import com.dranemex.web.net.RequestType;
import com.dranemex.web.net.ResponseListener;
import com.dranemex.web.ui.base.BaseActivity;
import com.dranemex.web.util.Utils;

import java.io.File;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeTopic extends BaseActivity {
	/** 进入activity的类型 */
	private int type;

	/**
	 * Sent only by updateGroupLogoForMobile.
	 */
	private String gid;// 圈子id
	protected static final String TAG = ChangeTopic.class.getSimpleName();

	private String newCapturePhotoPath;

	private static final int REQUEST_CODE_TAKE_PHOTO = 0;// 拍摄照片

	private static final int REQUEST_CODE_CLIP_PHOTO = 1;// 剪裁照片

	private File mOutputFile;

	ImageView btn_photo_graph;
	ImageView btn_photo_local;
	ImageView btn_cancle;
	ProgressBar pb;// 加载进度条

	private Bitmap mBitmap;

	/**
	 * Cleared when the upload starts; only finish calls from the upload callbacks close the
	 * activity after that.
	 */
	private boolean canFinish = true;// 是否可以finish掉

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window features requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ApplicationEx.getInstance().addActivity(this);
		setContentView(R.layout.activity_change_topic);
		// Stretches the window to full width and height after the content is set.
		getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		btn_photo_graph = (ImageView) findViewById(R.id.btn_photo_graph);
		btn_photo_local = (ImageView) findViewById(R.id.btn_photo_local);
		btn_cancle = (ImageView) findViewById(R.id.btn_cancle);
		pb = (ProgressBar) findViewById(R.id.pb);

		type = getIntent().getIntExtra("type", -1);
		gid = getIntent().getStringExtra("gid");

		bindEvent();
	}

	@Override
	public void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	private void bindEvent() {
		btn_photo_graph.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				getPhotoFromCamera();// 拍照

			}
		});
		btn_photo_local.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				getPhotoFromLocal();// 本地获取

			}
		});
		btn_cancle.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// While an upload is pending, back presses are ignored; otherwise RESULT_CANCELED is
		// returned.
		if (canFinish) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch not consumed by the three buttons closes the activity, and the event is always
		// consumed even while closing is blocked.
		if (canFinish) {
			setResult(RESULT_CANCELED);
			finish();
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Gallery result: the chosen image's URI comes in the returned intent and goes straight to
		// cropping.
		if (requestCode == ActivityRequestCode.REQUEST_LOCAL_TYPE) {
			if (resultCode == Activity.RESULT_OK) {
				Uri uri = data.getData();
				clipPhoto(uri);
			} else {
				setResult(RESULT_CANCELED);
				finish();
			}

		} else if (requestCode == ActivityRequestCode.REQUEST_CAMERA_TYPE) {
			// Camera result: the camera wrote into the file passed as EXTRA_OUTPUT, so the URI is
			// rebuilt from newCapturePhotoPath instead of being read from data.
			if (resultCode == Activity.RESULT_OK) {
				Uri uri = Uri.fromFile(new File(newCapturePhotoPath));
				clipPhoto(uri);

			} else {
				setResult(RESULT_CANCELED);
				finish();
			}
		} else if (requestCode == REQUEST_CODE_CLIP_PHOTO) {
			// Crop result: newCapturePhotoPath now holds the path clipPhoto gave the crop
			// activity.
			if (resultCode == Activity.RESULT_OK) {
				pb.setVisibility(View.VISIBLE);
				canFinish = false;

				// Only types 0, 1 and 2 start an upload.
				switch (type) {
				case 0:
					upload(newCapturePhotoPath);
					break;
				case 1:
					updateGroupLogoForMobile(newCapturePhotoPath);
					break;
				case 2:
					updatehead(newCapturePhotoPath);
					break;
				}

			} else {
				setResult(RESULT_CANCELED);
				finish();
			}
		}
	}

	private void upload(String path) {
		Parameters parameters = new Parameters();
		parameters.add("uid", ApplicationEx.getInstance().getUserInfo()
				.getLoginInfo().getUid());
		parameters.add("file", path);
		// Passes "file" as fileParameter, whereas updatehead passes "upfile" for the same image.
		parameters.add("fileParameter", "file");
		HttpTaskManager.getInstance().httpPost(this, PostUrl.PASSPORT_API,
				"uploadAvatarForMoblile", getString(R.string.appid),
				parameters, RequestType.SINGER, new ResponseListener() {

					@Override
					public void onStart() {
					}

					@Override
					public void onException(Exception e) {
						setResult(RESULT_CANCELED);
						Toast.makeText(getApplicationContext(), "头像更换失败,请检查网络!",
								Toast.LENGTH_LONG).show();
						finish();
					}

					@Override
					public void onComplete(String response) {
						// 修改后的头像地址
						try {
							JSONObject jsonObj = new JSONObject(response);
							// getString throws JSONException if errNo is missing; the catch below
							// then ends the screen as a failed upload does.
							String errNo = jsonObj.getString("errNo");
							if ("0".equals(errNo)) {
								String result = jsonObj.getString("result");
								Intent intent = new Intent();
								// The server's result string goes back to the caller as the
								// "photo" extra.
								intent.putExtra("photo", result);
								intent.putExtra("ChangeTopic", true);
								setResult(Activity.RESULT_OK, intent);
							} else {
								setResult(RESULT_CANCELED);
								Toast.makeText(getApplicationContext(),
										"当前不能更新头像!", Toast.LENGTH_LONG).show();
							}
							finish();
						} catch (JSONException e) {
							e.printStackTrace();
							onException(e);
						}
					}
				});
	}

	/**
	 * 更换圈子的头像
	 * 
	 * @param path
	 *            新头像路径
	 */
	private void updateGroupLogoForMobile(String path) {
		Parameters parameters = new Parameters();
		parameters.add("gid", gid);
		parameters.add("file", path);
		HttpTaskManager.getInstance().httpPost(this, PostUrl.BBS_API,
				"updateGroupLogoForMobile", getString(R.string.appid),
				parameters, RequestType.SINGER, new ResponseListener() {

					@Override
					public void onStart() {
					}

					@Override
					public void onException(Exception e) {
						setResult(RESULT_CANCELED);
						Toast.makeText(getApplicationContext(), "头像更换失败,请检查网络!",
								Toast.LENGTH_LONG).show();
						finish();
					}

					@Override
					public void onComplete(String response) {
						try {

							JSONObject jsonObj = new JSONObject(response);
							String errNo = jsonObj.getString("errNo");
							// On success no data is returned, only the "ChangeTopic" flag.
							if ("0".equals(errNo)) {
								Intent intent = new Intent();
								intent.putExtra("ChangeTopic", true);
								setResult(Activity.RESULT_OK, intent);
							} else {
								setResult(RESULT_CANCELED);
								Toast.makeText(getApplicationContext(),
										"上传头像失败!", Toast.LENGTH_LONG).show();
							}
							finish();
						} catch (JSONException e) {
							e.printStackTrace();
							onException(e);
						}
					}
				});

	}

	/**
	 * 更新用户头像(注册使用)
	 * 
	 * @param path
	 *            新头像路径
	 */
	private void updatehead(String path) {
		Parameters parameters = new Parameters();
		parameters.add("file", path);
		parameters.add("fileParameter", "upfile");
		HttpTaskManager
				.getInstance()
				.httpPost(this, PostUrl.PASSPORT_API,
						"uploadAvatarForMoblileReg", getString(R.string.appid),
						parameters, RequestType.SINGER, new ResponseListener() {

							@Override
							public void onStart() {
							}

							@Override
							public void onException(Exception e) {
								// No result is set here before finishing, so the caller gets
								// whatever result the activity already had.
								Toast.makeText(getApplicationContext(),
										"头像上传失败,请检查网络!", Toast.LENGTH_LONG)
										.show();
								finish();
							}

							@Override
							public void onComplete(String response) {
								try {

									JSONObject jsonObj = new JSONObject(
											response);
									String errNo = jsonObj.getString("errNo");
									if ("0".equals(errNo)) {
										// The result field holds a JSON string whose own "result"
										// field is another JSON string holding "url", so three
										// nested parses are needed to reach it.
										String res = jsonObj
												.getString("result");
										// A null or empty result counts as a failure even when
										// errNo is "0".
										if (res != null && !res.equals("")) {
											JSONObject jsonObject = new JSONObject(
													res);
											String resultStr = jsonObject
													.getString("result");
											JSONObject jsonObject2 = new JSONObject(
													resultStr);
											String url = jsonObject2
													.getString("url");
											Intent intent = new Intent();
											intent.putExtra("url", url);
											intent.putExtra("ChangeTopic", true);
											setResult(Activity.RESULT_OK,
													intent);
										} else {
											setResult(RESULT_CANCELED);
											Toast.makeText(
													getApplicationContext(),
													"上传头像失败!",
													Toast.LENGTH_LONG).show();
										}

									} else {
										setResult(RESULT_CANCELED);
										Toast.makeText(getApplicationContext(),
												"上传头像失败!", Toast.LENGTH_LONG)
												.show();
									}
									finish();
								} catch (JSONException e) {
									e.printStackTrace();
									onException(e);
								}
							}
						});

	}

	/**
	 * 从CAMERA获取图片
	 */
	private void getPhotoFromCamera() {
		Intent takePhotoIntent = new Intent("android.media.action.IMAGE_CAPTURE");
		takePhotoIntent.putExtra("return-data", true);
		// A fresh file path is made before launching, and EXTRA_OUTPUT tells the camera to save
		// the full image there.
		newCapturePhotoPath = getFileName();
		takePhotoIntent
				.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(
						newCapturePhotoPath)));
		// REQUEST_CAMERA_TYPE routes the reply to the camera branch of onActivityResult.
		startActivityForResult(takePhotoIntent, ActivityRequestCode.REQUEST_CAMERA_TYPE);
	}

	/**
	 * 从本地相册获取图片
	 */
	private void getPhotoFromLocal() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);

		// REQUEST_LOCAL_TYPE routes the reply to the gallery branch.
		startActivityForResult(intent, ActivityRequestCode.REQUEST_LOCAL_TYPE);
	}

	/**
	 * 对照片进行剪裁
	 * 
	 * @param uri
	 */
	private void clipPhoto(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// Aspect 1:1 with output 200 by 200 pixels gives a square image.
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		// The crop gets its own new file, replacing the camera path in the field; the camera's
		// file is not removed here.
		newCapturePhotoPath = getFileName();
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(
				newCapturePhotoPath)));
		startActivityForResult(intent, REQUEST_CODE_CLIP_PHOTO);
	}

	/**
	 * 获得一个用来保存新照片的文件名
	 * 
	 * @return
	 */
	private String getFileName() {
		// The UUID without dashes gives 32 hex characters, so the path looks like
		// <sd>/com.dranemex.web/image/<32 hex>.jpg, with the directory created first if missing.
		UUID uuid = UUID.randomUUID();
		String fileName = uuid.toString().replaceAll("-", "");
		String path = Utils.getSDCardPath() + File.separator + "com.dranemex.web"
				+ File.separator + "image";
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
		return path + File.separator + fileName + ".jpg";
	}

}
