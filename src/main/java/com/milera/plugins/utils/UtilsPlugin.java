/*
 * Bridges page scripts to Android features through Cordova: launching other apps and activities,
 * sending broadcasts, checking installed packages and the SIM, reading records from another app's
 * content provider, hashing the installed APK, and building an updated APK from a delta patch.
 * execute routes each action name to a handler. Most handlers report through the shared
 * callbackContext field using a JSON object with a numeric status and a message. The async
 * handlers (patching, MD5, getShowApp) run on Cordova's thread pool and hold their own callback
 * reference instead. getManagerToken finishes later in onActivityResult, which replies through
 * authCallbackContext.
 */
package com.milera.plugins.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.archivepatcher.applier.FileByFileV1DeltaApplier;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UtilsPlugin extends CordovaPlugin {
    /**
     * Request code passed to startActivityForResult in getManagerToken; onActivityResult handles a
     * result only when this code comes back.
     */
    public static final int AUTH_CODE = 101;
    /**
     * Broadcast action read by launchers that accept shortcut-install requests; addShortcut sends
     * its intent with this action.
     */
    public static final String ACTION_ADD_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
    /**
     * Callback of the most recent synchronous action. The sendSuccess(int, String) and sendError
     * helpers reply through it, so each new call replaces the target of those replies.
     */
    public CallbackContext callbackContext;
    /**
     * Callback saved when a token request starts, so the reply still reaches the original caller
     * even if other actions replace callbackContext in the meantime.
     */
    private CallbackContext authCallbackContext;
    /**
     * Created lazily by getShowApp or getManagerInfo, whichever runs first, and then shared by
     * both.
     */
    private ManagerUtils managerUtils;

    /**
     * Returns true for every known action and false otherwise, which Cordova reports to the page
     * as an invalid action. The first three actions receive the callback directly and return
     * before callbackContext is overwritten, because their replies are sent later from a worker
     * thread.
     */
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) {
        if (action.equals("sendBroadcast")) {
            sendBroadcast(args);
            return true;
        } else if (action.equals("applyPatchUpdate")) {
            applyPatchUpdate(args, callbackContext);
            return true;
        } else if (action.equals("getAppMD5")) {
            getAppMD5(callbackContext);
            return true;
        }
        // Every action below this point replies through this shared field, so it must be set
        // before any handler runs.
        this.callbackContext = callbackContext;
        if (action.equals("getExtra")) {
            getExtra(args);
        } else if (action.equals("startActivity")) {
            startActivity(args);
        } else if (action.equals("startActivityByAction")) {
            startActivityByAction(args);
        } else if (action.equals("startActivityByUri")) {
            startActivityByUri(args);
        } else if (action.equals("startApp")) {
            startApp(args);
        } else if (action.equals("checkAppInstall")) {
            checkAppInstall(args);
        } else if (action.equals("addShortcut")) {
            addShortcut();
        } else if (action.equals("clearCache")) {
            clearCache();
        } else if (action.equals("openUrl")) {
            openUrl(args);
        } else if (action.equals("finish")) {
            finish();
        } else if (action.equals("checkSim")) {
            checkSim();
        } else if (action.equals("getManagerInfo")) {
            getManagerInfo();
        } else if (action.equals("exitProcess")) {
            exitProcess();
        } else if (action.equals("getAppData")) {
            getAppData();
        } else if (action.equals("getShowApp")) {
            if (managerUtils == null) {
                managerUtils = new ManagerUtils(cordova.getContext());
            }
            // The work runs off the WebView thread and replies through the captured callback
            // parameter, so a later action that replaces the shared field cannot redirect this
            // result.
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    JSONArray showApp = managerUtils.getShowApp();
                    sendSuccess(callbackContext, 0, "成功", showApp);
                }
            });
        } else if (action.equals("getManagerToken")){ // async 需进行回调
            getManagerToken();
        } else if (action.equals("checkIntentAvailable")){
            checkIntentAvailable(args);
        } else if (action.equals("openSetting")){
            openSetting();
        } else if (action.equals("getBrand")){
            getBrand();
        } else {
            return false;
        }
        return true;
    }

    /**
     * Takes args as [action, isForeground, optional extras object]. Each extras value becomes an
     * intent extra only if it is an Integer, String, Double, Float or Boolean; values of other
     * JSON types, such as nested objects, arrays or longs, are skipped.
     */
    private void sendBroadcast(JSONArray array){
        try {
            String action = array.getString(0);
            boolean isForeground = array.getBoolean(1);
            Intent intent = new Intent(action);
            // setFlags replaces all existing flags, which is acceptable here because the intent
            // was just created and has none.
            if(isForeground){
                // 此flag可以使App在进程关闭是捕捉到广播
                intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            }
            if(array.length() > 2){
                JSONObject data = array.getJSONObject(2);
                Iterator<String> iterator = data.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    try {
                        // A failure on one key is printed and the loop continues, so the remaining
                        // keys are still copied.
                        Object o = data.get(key);
                        if (o instanceof Integer) {
                            intent.putExtra(key, (int) o);
                            continue;
                        }
                        if (o instanceof String) {
                            intent.putExtra(key, (String) o);
                            continue;
                        }
                        if (o instanceof Double) {
                            intent.putExtra(key, (double) o);
                            continue;
                        }
                        if (o instanceof Float) {
                            intent.putExtra(key, (float) o);
                            continue;
                        }
                        if (o instanceof Boolean) {
                            intent.putExtra(key, (boolean) o);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            cordova.getActivity().sendBroadcast(intent);
        } catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Replies with the bare Build.BRAND string, not with the status/msg object the other handlers
     * use.
     */
    private void getBrand(){
        String brand = Build.BRAND;
        callbackContext.success(brand);
    }

    /**
     * Opens the system app-details settings screen for this app. The data URI takes the form
     * "package:<own package name>", which is how that screen knows which app to show.
     */
    private void openSetting(){
        Intent settings = new Intent();
        settings.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        settings.setData(Uri.parse("package:" + cordova.getActivity().getPackageName()));
        cordova.getActivity().startActivity(settings);
    }

    private void getManagerToken(){
        // The field has to be copied here, because by the time onActivityResult runs,
        // callbackContext may point to a later call.
        authCallbackContext = callbackContext;
        Intent auth = new Intent("com.milera.manager.auth");
        auth.putExtra("packageName", cordova.getActivity().getPackageName());
        // Passing this plugin as the handler makes Cordova deliver the result to this class's
        // onActivityResult.
        cordova.startActivityForResult(this,auth, AUTH_CODE);
    }

    /**
     * Expects args[0] to be the URL string and opens it in the AppBrowser activity, passed under
     * the "url" extra.
     */
    private void openUrl(JSONArray array){
        try {
            String data = array.getString(0);
            Intent intent = new Intent(cordova.getActivity(), AppBrowser.class);
            intent.putExtra("url", data);
            cordova.getActivity().startActivity(intent);
        } catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * WebView methods must run on the UI thread, so the clearing is posted there. The null check
     * covers the case where the plugin has no WebView attached.
     */
    private void clearCache() {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView == null) {
                    return;
                }
                System.out.println("UtilsPlugin clearCache");
                webView.clearHistory();
                webView.clearCache();
            }
        });
    }

    private void finish() {
        cordova.getActivity().finish();
    }

    /**
     * 申请token
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only results for AUTH_CODE are handled. RESULT_OK replies with status 0 and a data
        // object holding "token"; any other result code replies with status 1 and no data. Both
        // replies go through authCallbackContext.
        if (requestCode == AUTH_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                String token = intent.getStringExtra("token");
                JSONObject object = new JSONObject();
                try {
                    object.put("token",token);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                sendSuccess(authCallbackContext,0,"获取成功",object);
            } else {
                sendSuccess(authCallbackContext,1,"已取消",null);
            }
        }
    }

    /**
     * 判断是否有 intent 可被匹配
     * @param args
     */
    private void checkIntentAvailable(JSONArray args){
        try {
            // With missing or empty args the method returns without replying, so the page's
            // callback never fires.
            if(args == null || args.length() <= 0){
                return;
            }
            String action = args.getString(0);
            boolean available = isIntentAvailable(cordova.getActivity(),action);
            if(available){
                sendSuccess(0,"is Available");
            } else {
                sendSuccess(1,"not Available");
            }
        } catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * MATCH_DEFAULT_ONLY limits the query to activities that declare CATEGORY_DEFAULT, which is
     * what an implicit startActivity call can resolve to. Returns true when at least one activity
     * matches.
     */
    public static boolean isIntentAvailable(Context context, String action) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        List<ResolveInfo> resInfo = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resInfo.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Compares processName exactly against each running process the ActivityManager reports, and
     * stops at the first match.
     */
    public static boolean isRunning(Context context, String processName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
            if (info.processName.equals(processName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Always returns true, whatever killBackgroundProcesses actually did.
     */
    public static boolean killProcess(Context context, String packageName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        am.killBackgroundProcesses(packageName);
        return true;
    }

    private void exitProcess() {
        //退出app
        cordova.getActivity().finish();
        // finish runs first so the activity close is requested before the process is killed;
        // killProcess does not return.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Reads only the first row from the provider. It replies on success with an object containing
     * user and tactics (each parsed from a JSON string), the manageStatus int and schoolStatus
     * from ManagerUtils. If there is no row or no cursor, it replies with an error of status -1.
     */
    private void getManagerInfo() {
        Uri dataUri = Uri.parse("content://com.milera.manager.DataProvider/dataInfo");
        Cursor cursor = cordova.getActivity().getContentResolver().query(dataUri, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            JSONObject object = new JSONObject();
            String user = cursor.getString(cursor.getColumnIndex("user"));
            String tactics = cursor.getString(cursor.getColumnIndex("tactics"));
            int manageStatus = cursor.getInt(cursor.getColumnIndex("manageStatus"));
            // All three columns are read before the cursor is closed, so nothing below touches the
            // cursor.
            cursor.close();
            // If a column holds text that is not a JSON object, the parse fails silently and that
            // key is left out, while the rest of the reply is still sent.
            if(user != null){
                JSONObject userObj;
                try {
                    userObj = new JSONObject(user);
                    object.put("user", userObj);
                } catch (JSONException e) {
                }
            }
            if(tactics != null){
                JSONObject tacticsObj;
                try {
                    tacticsObj = new JSONObject(tactics);
                    object.put("tactics", tacticsObj);
                } catch (JSONException e) {
                }
            }
            try {
                object.put("manageStatus", manageStatus);
            } catch (JSONException e) {
            }
            if (managerUtils == null) {
                managerUtils = new ManagerUtils(cordova.getContext());
            }
            int schoolStatus = managerUtils.getSchoolStatus();
            try {
                object.put("schoolStatus", schoolStatus);
            } catch (JSONException e) {
            }
            callbackContext.success(object);
        } else {
            if (cursor != null) cursor.close();
            sendError(-1,"没有登录信息");
        }
    }

    /**
     * 判断sim卡是否可用
     */
    private void checkSim() {
        // Status 0 means the SIM is ready, 1 means no SIM is present, and 2 covers every other SIM
        // state, such as locked or unknown. All three are sent as success callbacks.
        TelephonyManager telephonyManager = (TelephonyManager) cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        int simState = telephonyManager.getSimState();
        if (simState == TelephonyManager.SIM_STATE_READY)
            sendSuccess(0,"sim卡可用");
        else if (simState == TelephonyManager.SIM_STATE_ABSENT)
            sendSuccess(1,"未检测到sim卡");
        else
            sendSuccess(2,"sim卡不可用");
    }

    /**
     * The shortcut name comes from the "app_name" string resource and the icon from the "icon"
     * drawable, both looked up by name through getId.
     */
    private void addShortcut() {
        Intent shortcut = new Intent(ACTION_ADD_SHORTCUT);
        // "duplicate" false asks the launcher not to add a second copy of a shortcut that already
        // exists.
        shortcut.putExtra("duplicate", false);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, cordova.getActivity().getString(getId(cordova.getActivity(), "string", "app_name")));
        Parcelable icon = Intent.ShortcutIconResource.fromContext(cordova.getActivity(), getId(cordova.getActivity(), "drawable", "icon"));
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
        Intent intent = new Intent(Intent.ACTION_MAIN);//设置Action，这个只是一个string，可以自己定义
        // Targets this app's own activity class with MAIN/LAUNCHER, so tapping the shortcut opens
        // the app the same way the launcher icon does.
        intent.setClass(cordova.getActivity(), cordova.getActivity().getClass());
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        cordova.getActivity().sendBroadcast(shortcut);
    }

    /**
     * Resolves a resource by type and name within this app's package; getIdentifier returns 0 when
     * no such resource exists.
     */
    public static int getId(Context ctx, String type, String name) {
        return ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
    }

    private void checkAppInstall(JSONArray array){
        //packageName 包名, isTrusted 判断是否是官方 apk
        try {
            String packageName = array.getString(0);
            Context context = cordova.getActivity();
            boolean isTrusted = array.getBoolean(1);
            // The two branches use different matching. checkApkExist requires the exact package
            // name, while containsPackageName takes the first installed package whose name
            // contains the argument and reports that full name.
            if(isTrusted){ // 检查官方应用是否安装
                if(checkApkExist(context, packageName)){
                    sendSuccess(0,packageName);
                } else {
                    sendSuccess(1,"应用未安装");
                }
            } else { // 检查非官方应用是否安装
                String appPackageName = containsPackageName(context, packageName);
                if(appPackageName != null){
                    sendSuccess(0,appPackageName);
                } else {
                    sendSuccess(1,"应用未安装");
                }
            }
        } catch (JSONException e) {
            sendError(1,"参数错误");
        }
    }

    /**
     * Reads args[0] as {packageName, data?}. Status codes: 0 on success, 1 as an error when the
     * app is not installed or has no MAIN activity, and 2 as an error for any exception, including
     * a missing packageName.
     */
    private void startApp(JSONArray args) {
        try {
            JSONObject json = args.getJSONObject(0);
            String packageName = json.getString("packageName"); // 此字段不可空
            String data = null;
            if (json.has("data")) {
                data = json.getString("data");
            }
            if (checkApkExist(cordova.getActivity(), packageName)) {
                PackageManager pm = cordova.getActivity().getPackageManager();
                // This call can throw NameNotFoundException, for example if the app is removed
                // after the check above; the outer catch turns that into status 2.
                PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
                resolveIntent.setPackage(pi.packageName);
                // No launcher category is set on the query, so any activity in the package that
                // handles ACTION_MAIN qualifies.
                List<ResolveInfo> apps = pm.queryIntentActivities(resolveIntent, 0);
                if (apps != null && apps.size() != 0) {
                    // The first activity in the returned list is the one that gets launched.
                    ResolveInfo ri = apps.iterator().next();
                    String className = ri.activityInfo.name;
                    ComponentName cn = new ComponentName(packageName, className);
                    Intent intent = new Intent();
                    intent.putExtra("data", data);
                    intent.setComponent(cn);
                    // NEW_TASK is needed because the target runs in another app's task.
                    // RESET_TASK_IF_NEEDED brings that task back to its root state if it is
                    // already running.
                    intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    cordova.getActivity().startActivity(intent);
                    sendSuccess(0, "启动成功");
                    return;
                }
                sendError(1, "未找到启动程序");
            } else {
                sendError(1, "未安装此应用");
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendError(2, "未知错误");
        }
    }

    //传入 context 和包名，判断该应用是否安装
    public static String containsPackageName(Context context, String apkName) {
        // Scans every installed package in list order and returns the first whose name contains
        // apkName. For example, "chat" would match "com.example.chat.app". Returns null if nothing
        // matches.
        List<PackageInfo> pInfo = context.getPackageManager().getInstalledPackages(0);
        for (int i = 0; i < pInfo.size(); i++) {
            PackageInfo packageInfo = pInfo.get(i);
            // A null or empty apkName returns null on the first pass. Without this check an empty
            // string would match the first package, since every string contains "".
            if (apkName == null || apkName.length() <= 0) {
                return null;
            }
            if (packageInfo.packageName.contains(apkName)) {
                return packageInfo.packageName;
            }
        }
        return null;
    }

    //传入 包名，判断该应用是否安装
    public boolean checkApkExist(Context context, String packageName) {
        // Null or empty names are rejected before the PackageManager lookup.
        if (packageName == null || "".equals(packageName))
            return false;
        try {
            // Existence is decided only by whether this lookup throws NameNotFoundException; the
            // ApplicationInfo it returns is never used.
            context.getPackageManager().getApplicationInfo(packageName,
                    PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 获取APK的MD5
     * @param context
     * @param packageName
     * @return
     */
    public static String getApkMD5(Context context, String packageName) {
        // Hashes the APK file at the package's sourceDir. Returns null when the package is not
        // found; otherwise it returns whatever PackageUtil.getFileMD5 yields.
        PackageManager pm = context.getPackageManager();
        String data = null;
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName,
                    0);
            //这个就是apk包的地址
            String sourceDir = packageInfo.applicationInfo.sourceDir;
            data = PackageUtil.getFileMD5(new File(sourceDir));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Hashing the whole APK can be slow, so the work runs on Cordova's thread pool. The reply is
     * always a success of the form {status: 0, data: md5}.
     */
    private void getAppMD5(CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                String md5 = getApkMD5(cordova.getContext(),cordova.getContext().getPackageName());
                JSONObject object = new JSONObject();
                try {
                    object.put("status", 0);
                    object.put("data", md5);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // If md5 is null, org.json's put removes the "data" key, so the page gets status 0
                // with no data.
                callbackContext.success(object);
            }
        });
    }

    /**
     * 生成更新包
     * @param context
     * @param patchPath
     * @param newFileMd5
     * @return
     */
    public static String applyPatchUpdate(Context context, String patchPath, String newFileMd5) {
        // Returns the path of the rebuilt APK only if it exists and its MD5 equals newFileMd5.
        // Every other outcome returns null, including a missing own package, a failed patch or a
        // hash mismatch.
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(),
                    0);
            //获取原程序 apk 所在位置
            String sourceDir = packageInfo.applicationInfo.sourceDir;
            System.out.println(sourceDir);
            File oldApk = new File(sourceDir);
            System.out.println("apk------" + oldApk.exists());


            if (patchPath.startsWith("file:/")){
                patchPath = patchPath.substring(7);
            }
            File patchFile = new File(patchPath);
            // The output is written next to the patch file and named after the installed
            // versionName. For example, version "1.2.0" produces "1.2.0_update.apk".
            File newApk = new File(patchFile.getParent(), packageInfo.versionName+"_update.apk");

            // 生成小包
            applyPatch(oldApk, patchFile, newApk);

            // 判断小包是否生成
            if (newApk.exists()) {
                // applyPatch only prints IO errors, so a leftover or partly written file can exist
                // here. This MD5 comparison is what decides whether the result counts.
                String md5 = PackageUtil.getFileMD5(newApk);
                // 对比小包MD5
                if (md5 != null && md5.equals(newFileMd5)) {
                    // apk 更新
                    return newApk.getAbsolutePath(); // 获取绝对路径
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads args as [patchPath, expectedMd5] and does the patching on a worker thread. The reply
     * is always a success, with status 0 and the new APK path as data, or status 1 without data.
     */
    private void applyPatchUpdate(JSONArray array, CallbackContext callbackContext) {
        try {
            String patchFilePath = array.getString(0);
            String newFileMD5 = array.getString(1);
            // Runs in the background, and the callback parameter is used instead of the shared
            // field because this action returns before the shared field is set.
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    String newApkPath = applyPatchUpdate(cordova.getContext(),patchFilePath,newFileMD5);
                    JSONObject object = new JSONObject();
                    if(newApkPath != null){
                        try {
                            object.put("status", 0);
                            object.put("data", newApkPath);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            object.put("status", 1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    callbackContext.success(object);
                }
            });
        } catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Streams the patch through a raw-deflate decoder into FileByFileV1DeltaApplier, which
     * combines it with the old APK and writes newApkPath. IO failures are printed and not
     * rethrown.
     */
    public static void applyPatch(File oldApkPath, File patchPath, File newApkPath) {
        // The true argument selects raw deflate data with no zlib header or trailer. The 32768
        // passed below is the InflaterInputStream buffer size in bytes.
        Inflater decompressor = new Inflater(true);
        try (FileInputStream patchStream = new FileInputStream(patchPath);
             InputStream patch =
                     new InflaterInputStream(
                             patchStream, decompressor,
                             32768);
             OutputStream newApk = new FileOutputStream(newApkPath)) {
            new FileByFileV1DeltaApplier().applyDelta(oldApkPath, patch, newApk);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // An Inflater passed in from outside is not ended when the stream closes, so its
            // native memory is released here, after try-with-resources has closed the streams.
            decompressor.end();
        }
    }

    /**
     * Each element of array is an extra key to read from the intent that launched the host
     * activity. Only keys present on that intent appear in the reply, each with its value read as
     * a string.
     */
    public void getExtra(JSONArray array) {
        Activity activity = cordova.getActivity();
        Intent intent = activity.getIntent();
        JSONObject object = new JSONObject();
        try {
            for(int i = 0; i < array.length(); i++){
                Object o = array.get(i);
                if(o instanceof String){
                    if(intent.hasExtra((String)o)){
                        String data = intent.getStringExtra((String) o);
                        object.put((String)o, data);
                    }
                } else if (o instanceof Integer){
                    // Integer keys are looked up by their decimal text; for example, 5 is read as
                    // the extra named "5".
                    if(intent.hasExtra(String.valueOf(o))){
                        String data = intent.getStringExtra(String.valueOf(o));
                        object.put(String.valueOf(o), data);
                    }
                }
            }
            callbackContext.success(object);
        } catch (JSONException e){
            e.printStackTrace();
            callbackContext.error(object);
        }
    }

    @Override
    public Object onMessage(String id, Object data) {
        if("onReceivedError".equals(id)){
            final JSONObject errorData = (JSONObject) data;
            try {
                String failingUrl = errorData.getString("url");
                if(failingUrl.startsWith("file://")){
                    webView.loadUrlIntoView(errorData.getString("url"),false);
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Always replies with success. It sends the "apps" array from the provider's tactics JSON when
     * present, and an empty array when there is no cursor, no row, a non-object value or a parse
     * error.
     */
    public void getAppData() {
        Context context = cordova.getActivity();
        System.out.println("updateAppData");
        Uri dataUri = Uri.parse("content://com.milera.manager.DataProvider/dataInfo");
        Cursor cursor = context.getContentResolver().query(dataUri, null, null, null, null);
        if (cursor != null) {
            // Only the first row is read, and the cursor is closed right away on both branches,
            // whether or not a row exists.
            String tactics = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex("tactics")) : null;
            cursor.close();
            System.out.println(tactics);
            if (tactics != null) {
                // Values that do not start with "{" are not parsed at all and fall through to the
                // empty-array reply.
                if(tactics.startsWith("{")){
                    System.out.println(tactics);
                    JSONObject tacticsObj;
                    try {
                        tacticsObj = new JSONObject(tactics);
                        JSONArray apps = tacticsObj.getJSONArray("apps");
                        callbackContext.success(apps);
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            System.out.println("cursor null");
        }
        callbackContext.success(new JSONArray());
    }

    /**
     * Reads args[0] as {packageName, className, data, newTask?, clearTask?}. The first three keys
     * are required: a missing one throws JSONException and results in an error with status 2. An
     * uninstalled package gives an error with status 1.
     */
    public void startActivity(JSONArray array) {
        try {
            JSONObject json = array.getJSONObject(0);
            String packageName = json.getString("packageName");
            String className = json.getString("className");
            String data = json.getString("data");
            // clearTask has an effect only when newTask is also true; see startIntent.
            boolean isClearTask = json.has("clearTask") && json.getBoolean("clearTask"); // 清除任务栈，直接启动此

            if (checkApkExist(cordova.getActivity(), packageName)) {
                boolean isNewTask = false;
                // If newTask is present but not a boolean, the error is printed and newTask stays
                // false instead of failing the whole call.
                if(json.has("newTask")){
                    try {
                        isNewTask = json.getBoolean("newTask");
                    } catch (JSONException e){
                        e.printStackTrace();
                    }
                }
                startIntent(packageName, className, data, isNewTask, isClearTask);
            } else {
                sendError(1,"未安装此应用");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            sendError(2,"未知错误");
        }
    }

    /**
     * Chooses flags by combination: newTask and clearTask give NEW_TASK|CLEAR_TASK, newTask alone
     * gives NEW_TASK, and without newTask no flags are set at all. It replies with status 0 right
     * after startActivity returns.
     */
    private void startIntent(String packageName,String className,String data, boolean isNewTask, boolean isClearTask){
        Intent intent = new Intent();
        if(isNewTask && isClearTask){
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else if(isNewTask){
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ComponentName cn = new ComponentName(packageName, className);
        intent.setComponent(cn);
        intent.putExtra("data", data);
        cordova.getActivity().startActivity(intent);
        sendSuccess(0,"成功启动");
    }

    /**
     * Copies Integer, String, Double and Float values from extra into the intent. Unlike
     * sendBroadcast, booleans and all other types are skipped. A null extra leaves the intent
     * unchanged.
     */
    private void setIntent(Intent intent, JSONObject extra) {
        if(extra == null){
            return;
        }
        try {
            Iterator<String> iterator = extra.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                try {
                    Object o = extra.get(key);
                    if (o instanceof Integer) {
                        intent.putExtra(key, (int) o);
                        continue;
                    }
                    if (o instanceof String) {
                        intent.putExtra(key, (String) o);
                        continue;
                    }
                    if (o instanceof Double) {
                        intent.putExtra(key, (double) o);
                        continue;
                    }
                    if (o instanceof Float) {
                        intent.putExtra(key, (float) o);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads args[0] as {action, categoryDefault?, newTask?, data?, extra?} and starts an implicit
     * intent for that action. Only "action" is required; a bad type for categoryDefault or data
     * ends the call with an error of status 2.
     */
    public void startActivityByAction(JSONArray array) {
        try {
            JSONObject json = array.getJSONObject(0);
            String action = json.getString("action");
            boolean canCategoryDefault = json.has("categoryDefault") && json.getBoolean("categoryDefault");
            boolean isNewTask = false;
            if(json.has("newTask")){
                try {
                    isNewTask = json.getBoolean("newTask");
                } catch (JSONException e){
                    e.printStackTrace();
                }
            }
            Intent intent = new Intent(action);
            if(canCategoryDefault){
                intent.addCategory(Intent.CATEGORY_DEFAULT);
            }
            if(isNewTask){
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            if(json.has("data")){
                intent.putExtra("data", json.getString("data"));
            }
            if(json.has("extra")){
                JSONObject extra = json.getJSONObject("extra");
                setIntent(intent,extra);
            }
            cordova.getActivity().startActivity(intent);
            sendSuccess(0,"启动成功");
        } catch (JSONException e) {
            e.printStackTrace();
            sendError(2,"未知错误");
        }
    }

    /**
     * Reads args[0] as {uri, categoryDefault?, newTask?, clearTop?, data?} and starts an
     * ACTION_VIEW intent for the parsed URI. A missing "uri" results in an error with status 2.
     */
    public void startActivityByUri(JSONArray array) {
        try {
            JSONObject json = array.getJSONObject(0);
            Uri uri = Uri.parse(json.getString("uri"));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            boolean canCategoryDefault = json.has("categoryDefault") && json.getBoolean("categoryDefault");
            boolean isNewTask = false;
            if(json.has("newTask")){
                try {
                    isNewTask = json.getBoolean("newTask");
                } catch (JSONException e){
                    e.printStackTrace();
                }
            }
            // A non-boolean clearTop is printed and treated as false, the same way newTask is
            // handled.
            boolean isClearTop = false;
            if(json.has("clearTop")){
                try {
                    isClearTop = json.getBoolean("clearTop");
                } catch (JSONException e){
                    e.printStackTrace();
                }
            }
            if(isClearTop){
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            if(canCategoryDefault){
                intent.addCategory(Intent.CATEGORY_DEFAULT);
            }
            if(isNewTask){
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            if(json.has("data")){
                intent.putExtra("data", json.getString("data"));
            }
            cordova.getActivity().startActivity(intent);
            sendSuccess(0,"启动成功");
        } catch (JSONException e) {
            e.printStackTrace();
            sendError(2,"未知错误");
        }
    }

    /**
     * Replies through the shared field, so it must run while callbackContext still belongs to the
     * current call. The async paths use the overload below instead.
     */
    private void sendSuccess(int status, String msg){
        JSONObject object = new JSONObject();
        try {
            object.put("status",status);
            object.put("msg",msg);
        } catch (JSONException e){
            e.printStackTrace();
        }
        callbackContext.success(object);
    }

    /**
     * Takes an explicit callback for replies sent from worker threads or from onActivityResult. A
     * null data argument leaves the "data" key out of the reply.
     */
    private void sendSuccess(CallbackContext callbackContext, int status, String msg, Object data){
        JSONObject object = new JSONObject();
        try {
            object.put("status",status);
            object.put("msg",msg);
            if(data != null) {
                object.put("data", data);
            }
        } catch (JSONException e){
            e.printStackTrace();
        }
        callbackContext.success(object);
    }

    /**
     * Builds the same {status, msg} shape as sendSuccess but delivers it to the page's error
     * callback.
     */
    private void sendError(int status, String msg){
        JSONObject object = new JSONObject();
        try {
            object.put("status",status);
            object.put("msg",msg);
        } catch (JSONException e){
            e.printStackTrace();
        }
        callbackContext.error(object);
    }

}
