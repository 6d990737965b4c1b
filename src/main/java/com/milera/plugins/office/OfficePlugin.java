/*
 * Cordova plugin with two actions. openOffice sends an intent with a custom action, restricted to
 * the host app's package, carrying url and title. It answers when that activity returns RESULT_OK.
 * canOpen asks whether the X5 document reader can preview a "doc" file, first initializing X5 on a
 * background thread if needed, and caches the outcome in the canOpen and initOver flags. Every
 * reply goes to whichever callback context the most recent execute call stored.
 */
package com.milera.plugins.office;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsDownloader;
import com.tencent.smtt.sdk.TbsReaderView;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfficePlugin extends CordovaPlugin {
	/**
	 * Overwritten by each execute call, so replies from async init, check or an activity result
	 * reach the latest caller, not necessarily the one that started the work.
	 */
	private CallbackContext callbackContext;
	private static final String ACTION_INTENT="com.milera.OFFICER";
	public static final int REQUEST_CODE = 195543261;
	/**
	 * Set true only by check when preOpen succeeds; once true, canOpen replies at once without
	 * touching the SDK again.
	 */
	private boolean canOpen = false;
	/**
	 * 插件加载完成标志
	 */
	private boolean initOver=false;

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		this.callbackContext = callbackContext;
		if (action.equals("openOffice")) {
			// getJSONObject(0) throws JSONException when args is empty or its first item is not an
			// object; that exception leaves execute rather than going to the callback.
			this.openOffice(args.getJSONObject(0));
			return true;
		}else if(action.equals("canOpen")) {
			this.canOpen(this.cordova.getContext());
			return true;
		}
		// Returning false makes Cordova report the action as invalid.
		return false;
	}

	/**
	 * 打开office文件
	 * @param params
	 */
	private void openOffice(JSONObject params){
		if (params != null && params.length() > 0) {
			try {
				// getString throws if "url" is absent, and so does the "title" lookup below, so
				// both keys are required; the catch turns either into an error reply.
				if(!TextUtils.isEmpty(params.getString("url"))) {
					Log.i("imooc",""+params);
					Intent intent=new Intent(ACTION_INTENT);
					intent.putExtra("url", params.getString("url"));
					intent.putExtra("title", params.getString("title"));
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					// Limits resolution to activities of this app that declare the action.
					intent.setPackage(cordova.getActivity().getPackageName());
					// The outcome comes back through onActivityResult under REQUEST_CODE.
					this.cordova.startActivityForResult(this,intent,REQUEST_CODE);
				}else{
					this.callbackContext.error("office文件链接不能为空");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				this.callbackContext.error(e.getMessage());
			}
		} else {
			this.callbackContext.error("Expected one non-empty string argument.");
		}
	}

	/**
	 * 文件是否能够打开
	 * @param context
	 */
	private void canOpen(final Context context){
		if(this.canOpen){
			sendSuccess(0,"can open");
		}else {
			// A finished check that found no support: reply status 1 without probing again.
			if(initOver){
				sendSuccess(1,"can not open");
			}else {
				// init runs SDK calls, so it goes to the thread pool; the reply is sent later by
				// init's callback or by check.
				this.cordova.getThreadPool().execute(new Runnable() {
					@Override
					public void run() {
						init(context);
					}
				});
			}
		}
	}
	/**
	 * 文档插件初始化并检测是否能够打开
	 */
	private void init(final Context context){
		boolean isX5Inited=QbSdk.isTbsCoreInited();
		Log.i("imooc","初始化状态："+isX5Inited);
		// If the core is not ready, the answer comes through onViewInitFinished; the download
		// check below runs right after registering that callback.
		if(!isX5Inited){
			//预加载X5内核
			QbSdk.initX5Environment(context, new QbSdk.PreInitCallback() {
				@Override
				public void onCoreInitFinished() {
					Log.i("imooc","onCoreInitFinished：");
				}
				@Override
				public void onViewInitFinished(boolean isX5Inited) {
					Log.i("imooc","onViewInitFinished："+isX5Inited);
					if(isX5Inited){
						check(context);
					}else {
						// Marking initOver makes later canOpen calls reply status 1 directly.
						initOver=true;
						sendSuccess(1,"can not open");
					}
				}
			});
			boolean needDownload=TbsDownloader.needDownload(context,
					TbsDownloader.DOWNLOAD_OVERSEA_TBS);
			if(needDownload){
				// Starts a download only when none is running, so repeated checks do not start
				// duplicates.
				if(!TbsDownloader.isDownloading()){
					//如果没有在下载
					TbsDownloader.startDownload(context);
				}
			}
			Log.i("imooc","是否需要下載内核"+needDownload);
		}else {
			check(context);
		}
	}

	/**
	 * 检测能否打开office文件
	 */
	private void check(Context context){
		TbsReaderView tbsReaderView=new TbsReaderView(context, new TbsReaderView.ReaderCallback() {
			@Override
			public void onCallBackAction(Integer integer, Object o, Object o1) {

			}
		});
		// Probes support with the "doc" type only; that single result answers for every file.
		if(tbsReaderView.preOpen("doc",false)){
			canOpen=true;
			sendSuccess(0,"can open");
		} else {
			sendSuccess(1,"can not open");
		}
		// Set on both outcomes so later calls use the cached answer.
		initOver=true;
	}

	/**
	 * 返回成功信息
	 * @param status
	 * @param msg
	 */
	private void sendSuccess(int status,String msg){
		// status 0 means the reader can open files, 1 means it cannot; msg mirrors it.
		JSONObject r = new JSONObject();
		try {
			r.put("status", status);
			r.put("msg", msg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Sent even if a put failed, with whatever fields were added.
		this.callbackContext.success(r);
	}

	/**
	 * 结果返回
	 * @param requestCode
	 * @param resultCode
	 * @param intent
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only RESULT_OK under this request code replies; other results send nothing.
		if(requestCode == REQUEST_CODE){
			if(resultCode == Activity.RESULT_OK) {
				this.callbackContext.success();
			}
		}
	}

	@Override
	public void onRestoreStateForActivityResult(Bundle state, CallbackContext callbackContext) {
		// Restores the callback after the Activity is recreated so onActivityResult can still
		// reply.
		this.callbackContext = callbackContext;
		super.onRestoreStateForActivityResult(state, callbackContext);
	}
}
