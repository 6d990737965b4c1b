/*
 * Works out which installed, launchable apps to list, from a policy JSON read out of a content
 * provider. getShowApp runs the steps in a fixed order: updateAppData loads the "apps" array,
 * getSchoolStatus reads the time plan and checks the current time against today's in-school and
 * out-of-school ranges, and updateShowMap turns the app entries into a show map and a hide map for
 * that status. The result is either only the apps in the show map, or every launchable app minus
 * the hide map. Each app becomes a JSON object whose icon is a path to a cached PNG. The maps,
 * schoolStatus and the policy fields are instance state, rebuilt on each getShowApp call.
 */
package com.milera.plugins.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManagerUtils {
    private String managerPackageName;
    /**
     * Keys are package names; lookups only use containsKey, so the values are never read.
     */
    private Map<String,String> showMap;//显示列表
    private Map<String,String> unShowMap;//屏蔽列表
    /**
     * Set by getShowApp before updateShowMap reads it.
     */
    public int schoolStatus=0;//校园功能状态 0：无 1：校内 2：校外
    //当前策略
    private JSONArray appEntityList;
    /**
     * Holds the "timePlan" object of the policy; stays null until getTimePlan parses one.
     */
    private JSONObject timePlan;//上课时间
    private Context context;
    /**
     * Always hidden. This list is copied into unShowMap at the start and every time updateShowMap
     * rebuilds it.
     */
    private Map<String,String> unShowMapStatic=null;//静态 屏蔽列表
    {
        // The initializer runs before the constructor body, so even without any policy the hide
        // map already holds the fixed list.
        showMap = new HashMap<>();
        unShowMap = new HashMap<>();
        unShowMapStatic = new HashMap<>();
        unShowMapStatic.put("com.mediatek.filemanager", "");
        unShowMapStatic.put("com.android.soundrecorder", "");
        unShowMapStatic.put("com.android.music", "");
        unShowMapStatic.put("com.android.stk", "");
        unShowMapStatic.put("com.google.android.inputmethod.pinyin", "");
        unShowMapStatic.put("com.android.providers.downloads.ui", "");
        unShowMapStatic.put("com.huawei.android.hwouc", "");
        unShowMapStatic.put("com.android.systemui", "");
        unShowMapStatic.put("com.android.documentsui", "");
        unShowMapStatic.put("com.android.deskclock", "");
        unShowMap.putAll(unShowMapStatic);
    }
    public ManagerUtils(Context con){
        // The context is used for the content resolver, the package manager and the files
        // directory.
        context = con;
    }
    //图片转换
    public static final Bitmap drawableToBitmap(Drawable drawable) {
        // The bitmap takes the drawable's intrinsic size. A fully opaque drawable gets RGB_565,
        // which has no alpha channel and uses two bytes per pixel; any other opacity gets
        // ARGB_8888. A drawable with no intrinsic size reports -1, and createBitmap throws for
        // sizes that are not positive.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        // Without bounds the drawable would draw into an empty rectangle, so the size is set to
        // fill the whole bitmap.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }
    /**
     * Asks for MAIN/LAUNCHER activities limited to one package. An empty result means the package
     * has no launcher entry, and callers use this to leave it out.
     */
    public static java.util.List<ResolveInfo> findLauncherActivitiesForPackage(Context context, String packageName) {
        Intent queryIntent = new Intent(Intent.ACTION_MAIN, null);
        queryIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        queryIntent.setPackage(packageName);
        java.util.List<ResolveInfo> appLaunchers =
                context.getPackageManager().queryIntentActivities(queryIntent, 0);
        // Turns a null result into an empty list, so callers can call size() on it directly.
        if (appLaunchers == null) {
            appLaunchers = new java.util.ArrayList<ResolveInfo>();
        }
        return appLaunchers;
    }
    //获取app基本信息
    public static JSONObject getAppInfo(Context con,PackageInfo packageInfo){
        JSONObject app = new JSONObject();
        try {
            app.put("name",packageInfo.applicationInfo.loadLabel(con.getPackageManager()).toString());
            app.put("packageName",packageInfo.packageName);
            app.put("versionName",packageInfo.versionName);
            app.put("versionCode",packageInfo.versionCode);
            app.put("icon", ManagerUtils.saveIcon(con, packageInfo.applicationInfo.loadIcon(con.getPackageManager()), packageInfo.packageName, packageInfo.versionCode));
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return app;
    }
    //获取已安装应用列表(过滤显示列表
    public static JSONArray getAppList(Context con,Map<String,String> showMap) {
        JSONArray appList = new JSONArray();
        PackageManager packageManager = con.getPackageManager();
        List<PackageInfo> packageInfoList = packageManager.getInstalledPackages(0);
        for (int i = 0; i < packageInfoList.size(); i++) {
            PackageInfo packageInfo = packageInfoList.get(i);
            //过滤列表
            if (showMap.containsKey(packageInfo.packageName)) {
                if (!packageInfo.packageName.equals(con.getPackageName()) && !packageInfo.packageName.contains("com.milera.installer")) {
                    if(findLauncherActivitiesForPackage(con,packageInfo.packageName).size()>0) {
                        appList.put(getAppInfo(con,packageInfo));
                    }
                }
            } else if (packageInfo.packageName.contains("com.milera.store")) {
                appList.put(getAppInfo(con,packageInfo));
            }
        }
        return appList;
    }
    //获取已安装应用列表(过滤屏蔽列表
    public static JSONArray getOutAppList(Context con,Map<String,String> unShowMap) {
        JSONArray appList = new JSONArray();
        PackageManager packageManager = con.getPackageManager();
        // The activities this flag loads are not read here, because the launcher check runs its
        // own intent query.
        List<PackageInfo> packageInfoList = packageManager.getInstalledPackages(PackageManager.GET_ACTIVITIES);
        System.out.println("getOutAppList:"+packageInfoList.size());
        for (int i=0;i<packageInfoList.size();i++) {
            PackageInfo packageInfo = packageInfoList.get(i);
            //过滤
            if (!packageInfo.packageName.equals(con.getPackageName())&& !packageInfo.packageName.contains("com.milera.installer")
                    &&  !unShowMap.containsKey(packageInfo.packageName)) {
                    if(findLauncherActivitiesForPackage(con,packageInfo.packageName).size()>0) {
                        appList.put(getAppInfo(con,packageInfo));
                    }
            }
        }
        return appList;
    }
    //获取策略
    private boolean getTimePlan() {
        Uri dataUri = Uri.parse("content://com.milera.manager.DataProvider/dataInfo");
        Cursor cursor = context.getContentResolver().query(dataUri, null, null, null, null);
        if(cursor != null) {
            String tactics = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex("tactics")) : null;
            cursor.close();
            // The "{" check skips null and non-object text before parsing.
            if (tactics != null && tactics.startsWith("{")) {
                JSONObject tacticsObj = null;
                try {
                    tacticsObj = new JSONObject(tactics);
                    timePlan = tacticsObj.getJSONObject("timePlan");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }else{
            System.out.println("cursor null");
            return false;
        }
        return true;
    }
    /**
     * Parses "HH:mm-HH:mm" into two Calendars for today. For example "08:00-11:30" gives today at
     * 08:00:00 and 11:30:00. Milliseconds keep the current value. A range that crosses midnight,
     * such as "22:00-06:00", ends before it starts and so never matches. Text without "-" or ":"
     * throws an index exception, and non-numbers throw NumberFormatException; neither is a
     * JSONException.
     */
    private Calendar[] getTimeRange(String str){
        String[] timeArr = str.split("-");
        String[] start = timeArr[0].split(":");
        String[] end = timeArr[1].split(":");
        int sh = Integer.parseInt(start[0]);
        int sm = Integer.parseInt(start[1]);
        int eh = Integer.parseInt(end[0]);
        int em = Integer.parseInt(end[1]);
        Calendar startTime = Calendar.getInstance();
        startTime.set(Calendar.HOUR_OF_DAY, sh);
        startTime.set(Calendar.MINUTE, sm);
        startTime.set(Calendar.SECOND, 0);

        Calendar endTime = Calendar.getInstance();
        endTime.set(Calendar.HOUR_OF_DAY, eh);
        endTime.set(Calendar.MINUTE, em);
        endTime.set(Calendar.SECOND, 0);
        Calendar[] times = new Calendar[2];
        times[0] = startTime;
        times[1] = endTime;
        return times;
    }
    //压缩图片
    public static boolean saveBitmap(Bitmap bm, File picFile, int quality) {
        try {
            if (bm != null && picFile != null) {
                OutputStream out = new FileOutputStream(picFile);
                if (picFile.getName().endsWith(".png")) {
                    bm.compress(Bitmap.CompressFormat.PNG, 100, out);
                } else {
                    bm.compress(Bitmap.CompressFormat.JPEG, quality, out);
                }
                out.flush();
                out.close();
                return true;
            } else {
                return false;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Caches the icon at files/icon/<package>_v<versionCode>.png, so package a.b at version 12
     * maps to icon/a.b_v12.png, and a new version writes a new file. An existing non-empty file is
     * reused without redrawing. The path is returned even if saving failed.
     */
    private static String saveIcon(Context con,Drawable icon,String packageName,int versionCode) {
        String  iconPath = String.valueOf(con.getFilesDir())+
                File.separator+"icon"
                +File.separator+packageName+"_v"+versionCode+".png";
        String  iconPathBase = String.valueOf(con.getFilesDir())+
                File.separator+"icon";
        File base = new File(iconPathBase);
        if(!base.exists()){
            base.mkdirs();
        }
        File file = new File(iconPath);
        if(!file.exists() || file.length()<=0) {
            Bitmap bitmap = drawableToBitmap(icon);
            saveBitmap(bitmap, file, 100);
        }
        return iconPath;
    }
    /**
     * Rebuilds both maps from the policy apps for the current schoolStatus.
     */
    private void updateShowMap(){
        if(appEntityList!=null) {
            // Both maps are cleared and the fixed hide list is copied back in, so entries from an
            // earlier policy do not linger.
            showMap.clear();
            unShowMap.clear();
            unShowMap.putAll(unShowMapStatic);
            Map<String, JSONObject> appListM = new HashMap<>();
            //添加普通屏蔽组
            for(int i = 0;i<appEntityList.length();i++) {
                // Entries that fail to parse are skipped and the loop goes on.
                JSONObject appInfo = null;
                try {
                    appInfo = appEntityList.getJSONObject(i);
                    if (appInfo.getInt("type") == 3) {
                        appListM.put(appInfo.getString("packageName"), appInfo);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            //添加校外屏蔽组
            for(int i = 0;i<appEntityList.length();i++) {
                JSONObject appInfo = null;
                try {
                    appInfo = appEntityList.getJSONObject(i);
                    if (appInfo.getInt("type") == 2) {
                        appListM.put(appInfo.getString("packageName"), appInfo);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            //最后添加校内屏蔽组 覆盖
            for(int i = 0;i<appEntityList.length();i++) {
                JSONObject appInfo = null;
                try {
                    appInfo = appEntityList.getJSONObject(i);
                    if (appInfo.getInt("type") == 1) {
                        appListM.put(appInfo.getString("packageName"), appInfo);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            for (JSONObject app:appListM.values()) {
                try {
                    String packageName = app.getString("packageName");
                    int visibleType = app.getInt("visibleType");
                    // In school, visibleType 1 or 3 shows the app, and any other value neither
                    // shows nor hides it. Out of school (status 0 or 2), visibleType 2 or 3 shows
                    // it and any other value hides it.
                    if (schoolStatus == 1) {
                        if(visibleType== 1||visibleType== 3) {
                            showMap.put(packageName, packageName);
                        }
                    }else{
                        if(visibleType== 2||visibleType== 3){
                            showMap.put(packageName, packageName);
                        }else{
                            unShowMap.put(packageName, packageName);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    //获取校园/校外 状态
    public int getSchoolStatus (){
        getTimePlan();
        if(timePlan==null){
            return 0;
        }
        int inSchoolStatus = 0;
        int outSchoolStatus = 0;
        Calendar now = Calendar.getInstance();
        try {
            JSONArray timePlanArr = timePlan.getJSONArray("inSchool");
            JSONObject todayTimePlan = null;
            // DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so weekID runs from Sunday=0 to
            // Saturday=6; a Wednesday (4) gives 3. Only the first entry with that weekID is used.
            int weekID = now.get(Calendar.DAY_OF_WEEK) - 1;
            for (int i = 0; i < timePlanArr.length(); i++) {
                JSONObject t =  timePlanArr.getJSONObject(i);
                if(t.getInt("weekID")== weekID) {
                    todayTimePlan = t;
                    break;
                }
            }
            //校内判断
            if(todayTimePlan!=null) {
                JSONArray timeArr = todayTimePlan.getJSONArray("time");
                for (int i = 0; i < timeArr.length(); i++) {
                    String timeRange = timeArr.getString(i);
                    Calendar[] times = getTimeRange(timeRange);
                    Calendar start = times[0];
                    Calendar end = times[1];
                    // Ranges are checked in order, and the loop stops at the first one that has
                    // not started yet. With ["08:00-11:30","14:00-17:00"] at 12:00, the first
                    // range has ended and the second has not begun, so the status stays 0. Any
                    // later ranges that are out of order are never reached.
                    if (now.getTimeInMillis() < start.getTimeInMillis()) {
                        break;
                    } else if (now.getTimeInMillis() >= start.getTimeInMillis() && now.getTimeInMillis() < end.getTimeInMillis()) {
                        inSchoolStatus = 1;
                        break;
                    }
                }
            }
            // An in-school match wins, and the outSchool plan is not read.
            if(inSchoolStatus>0){
                return inSchoolStatus;
            }
            //先校内后校外
            timePlanArr = timePlan.getJSONArray("outSchool");
            todayTimePlan = null;
            for (int i = 0; i < timePlanArr.length(); i++) {
                JSONObject t =  timePlanArr.getJSONObject(i);
                if(t.getInt("weekID")== weekID) {
                    todayTimePlan = t;
                    break;
                }
            }
            //校外判断
            if(todayTimePlan!=null) {
                JSONArray timeArr = todayTimePlan.getJSONArray("time");
                for (int i = 0; i < timeArr.length(); i++) {
                    String timeRange = timeArr.getString(i);
                    Calendar[] times = getTimeRange(timeRange);
                    Calendar start = times[0];
                    Calendar end = times[1];
                    if (now.getTimeInMillis() < start.getTimeInMillis()) {
                        break;
                    } else if (now.getTimeInMillis() >= start.getTimeInMillis() && now.getTimeInMillis() < end.getTimeInMillis()) {
                        outSchoolStatus = 2;
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return outSchoolStatus;
    }
    //获取显示列表
    public JSONArray getShowApp() {
        // The order matters: the status needs the time plan, and updateShowMap reads schoolStatus,
        // so the status must be set before the maps are rebuilt.
        updateAppData();
        schoolStatus = getSchoolStatus();
        updateShowMap();
        // The show list is used only in school with a non-empty show map. In school with no
        // visibleType 1 or 3 entries, the map is empty, so every launchable app is listed except
        // the fixed hide list.
        if(schoolStatus==1 &&showMap.size()>0) {
            return getAppList(context,showMap);
        }
        return getOutAppList(context,unShowMap);
    }
    //获取app数据
    public boolean updateAppData(){
        Uri dataUri = Uri.parse("content://com.milera.manager.DataProvider/dataInfo");
        Cursor cursor = context.getContentResolver().query(dataUri, null, null, null, null);
        if(cursor != null) {
            String tactics = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex("tactics")) : null;
            cursor.close();
            if (tactics != null && tactics.startsWith("{")) {
                JSONObject tacticsObj = null;
                try {
                    tacticsObj = new JSONObject(tactics);
                    appEntityList = tacticsObj.getJSONArray("apps");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }else{
            System.out.println("cursor null");
            return false;
        }
        return true;
    }
}
