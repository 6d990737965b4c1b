/*
 * Shows a remote office document in an X5 reader view. Once write-storage permission is held, it
 * starts X5 init. It maps the URL to a local file named by Md5Util of the URL plus the URL's
 * extension. An existing file opens when the core is ready; otherwise VersionUpdate is asked to
 * fetch it, and bindService binds DownloadService, which writes under a temp prefix and reports
 * progress. downStatus links the two async paths, X5 init and download, so whichever finishes
 * second opens the file. Back navigation unbinds the service and returns RESULT_OK.
 */
package com.zalrelia.wmofficer;

import android.content.ComponentCallbacks;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import androidx.annotation.Nullable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsDownloader;
import com.tencent.smtt.sdk.TbsReaderView;
import com.zalrelia.wmofficer.presenter.VersionUpdateImpl;
import com.zalrelia.wmofficer.service.DownloadService;
import com.zalrelia.wmofficer.utils.DensityUtil;
import com.zalrelia.wmofficer.utils.LogUtil;
import com.zalrelia.wmofficer.utils.Md5Util;
import com.zalrelia.wmofficer.utils.VersionUpdate;

import java.io.File;

public class OfficeActivity extends BaseOfficeActivity implements VersionUpdateImpl {
    private String TAG="imooc";
    /**文档资源*/
    private String docUrl;
    /**文档显示*/
    private RelativeLayout mRelativeLayout;
    /**标题*/
    private String title;
    private ImageView iv_back_office;
    private TextView tv_title_office;
    private TbsReaderView mTbsReaderView;
    private TextView tv_txt;
    private String docName;/**文档名称*/
    /**
     * Used as a prefix, not a suffix: the download is written as temp_ plus docName and renamed
     * when complete.
     */
    private String tempend="temp_";/**下载临时后缀*/
    /**
     * Holds both downloaded documents and the reader's extracted temp files.
     */
    private String tbsReaderTemp="";/**文档路径*/
    /**
     * Holds bindService's return value; checked before unbinding so an unbound connection is never
     * unbound.
     */
    private boolean isBindService=false;/**服务绑定状态*/
    private float density;
    private float scaledDensity;
    /**
     * One of status_nostart, status_downing or status_finished; the X5 init callback reads it to
     * decide whether to open the file now.
     */
    private int downStatus;
    private int status_nostart=100;
    private int status_finished=300;//office下载完毕状态，但是并没有初始化
    private int status_downing=200;


    /**
     * Drops the temp prefix after a download; renameTo's boolean result is not checked.
     */
    public static void renameFile(String oldPath, String newPath) {
        File oldFile = new File(oldPath);
        File newFile = new File(newPath);
        //执行重命名
        oldFile.renameTo(newFile);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DensityUtil.setDensity(getApplication(),this);
        setContentView(R.layout.activity_office);
        // initDoc later moves this to downing or finished.
        downStatus=status_nostart;
        docUrl=getIntent().getStringExtra("url");
        title = getIntent().getStringExtra("title");
        tbsReaderTemp=Environment.getExternalStorageDirectory().getPath()+"/wmzz/download";
        mTbsReaderView=new TbsReaderView(this, new TbsReaderView.ReaderCallback() {
            @Override
            public void onCallBackAction(Integer integer, Object o, Object o1) {

            }
        });
        mRelativeLayout = findViewById(R.id.tbsView);
        iv_back_office = findViewById(R.id.iv_back_office);
        tv_title_office=findViewById(R.id.tv_title_office);
        mRelativeLayout.addView(mTbsReaderView,new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
        tv_txt=findViewById(R.id.tv_txt);
        iv_back_office.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unbinds the download service and reports RESULT_OK to the caller, as the back
                // button does.
                if(isBindService){
                    unbindService(conn);
                }
                setResult(RESULT_OK);
                finish();
            }
        });
        tv_title_office.setText(title);

        // All loading waits for write-storage permission; noPermission does nothing, so on denial
        // only the title is shown.
        performCodeWithPermission(new PermissionCallback(){

            @Override
            public void hasPermission() {
                Log.i("imooc","是否需要下載内核"
                        +TbsDownloader.needDownload(OfficeActivity.this, TbsDownloader.DOWNLOAD_OVERSEA_TBS));
                Log.i("imooc","初始化状态："+QbSdk.isTbsCoreInited());
                tv_txt.setVisibility(View.VISIBLE);
                // init starts X5 asynchronously while initDoc resolves the file at once, so the
                // file opens from whichever path completes last.
                init();
                initDoc();
            }

            @Override
            public void noPermission() {

            }
        },"android.permission.WRITE_EXTERNAL_STORAGE");
    }

    /**
     * 设备字体适配
     */
    public void updateDensity() {
        //获取当前Application 的显示数据
        DisplayMetrics displayMetrics=getApplication().getResources().getDisplayMetrics();
        // A density of 0 marks the first call: it caches the system values and registers one
        // listener that refreshes scaledDensity when font scale changes.
        if(density==0){
            density=displayMetrics.density;
            scaledDensity=displayMetrics.scaledDensity;
            getApplication().registerComponentCallbacks(new ComponentCallbacks() {
                @Override
                public void onConfigurationChanged(Configuration newConfig) {
                    if(newConfig!=null&&newConfig.fontScale>0){
                        scaledDensity=getApplication().getResources()
                                .getDisplayMetrics().scaledDensity;
                    }
                }

                @Override
                public void onLowMemory() {

                }
            });
        }
        //实现字体不会随着系统文字大小变化而变化
        float targetDensity = displayMetrics.widthPixels / 360f;
        // Screen width is treated as 360 units, e.g. 1080 px gives targetDensity 3.0; a font ratio
        // scaledDensity/density of 1.15 then gives 3.45.
        float targetScaleDensity = targetDensity * (scaledDensity / density);
        int targetDensityDpi = (int) targetDensity * 160;
        displayMetrics.density = targetDensity;
        displayMetrics.scaledDensity = targetScaleDensity;
        displayMetrics.densityDpi = targetDensityDpi;

        // Applies the same values to the activity's resources so both measure alike.
        final DisplayMetrics appDisplayMetrics = getResources().getDisplayMetrics();
        appDisplayMetrics.density = targetDensity;
        appDisplayMetrics.scaledDensity = targetScaleDensity;
        appDisplayMetrics.densityDpi = targetDensityDpi;
    }

    /**
     * 初始化文档系统，在线则下载内核
     */
    private void init(){
        QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {

            @Override
            public void onViewInitFinished(boolean isX5Inited) {
                Log.d("imooc", " onViewInitFinished is " + isX5Inited);
                if(isX5Inited){
                    // While downloading, nothing happens here; the completion handler opens the
                    // file because it checks core state itself.
                    if(downStatus==status_downing){

                    }else{
                       // The file was found locally before the core was ready, so it opens now.
                       if(downStatus==status_finished){
                           File target=new File(tbsReaderTemp,docName);
                           displayFile(target.getPath(), docName);
                       }else {initDoc();}
                    }
                }else{tv_txt.setText("加载失败");}
                //x5内核初始化完成的回调，为true表示x5内核加载成功，否则表示x5内核加载失败，会自动切换到系统内核。
            }

            @Override
            public void onCoreInitFinished() {
                Log.d("imooc", " onCoreInitFinished is ");
            }
        };
        Log.d(TAG, "准备初始化");
        QbSdk.initX5Environment(this, cb);

    }

    /**
     * 初始化文档并执行操作
     */
    private void initDoc(){
        //获得请求地址的MD5作为文件名
        String documentName=Md5Util.md5(docUrl);
        // Takes the extension from the URL's last dot to its end, e.g. ".../report.docx" gives
        // Md5Util output plus ".docx"; a URL without a dot gives -1 and substring throws.
        int pointIndex=docUrl.lastIndexOf(".");
        docName= documentName+docUrl.substring(pointIndex,docUrl.length());
        Log.d(TAG, "---substring---" + docName);
        Log.i(TAG, tbsReaderTemp);
        //判断本地资源是否存在
        File target=new File(tbsReaderTemp,docName);
        if(target.exists()){
            //如果文档已经存在
            tv_txt.setVisibility(View.GONE);
            Log.d(TAG, "本地存在");
            if(QbSdk.isTbsCoreInited()){
                displayFile(target.toString(), docName);
            }else{
                // Deferred: init's callback sees status_finished and opens the file.
                downStatus=status_finished;
            }
        }else {
            tv_txt.setVisibility(View.VISIBLE);
            tv_txt.setText("正在加载0%");
            // Marks the download so init's callback will not open a partial file.
            downStatus=status_downing;
            VersionUpdate.checkVersion(this, docUrl, docName);
        }
    }

    /**
     * 展示文件
     * @param name
     */
    private void displayFile(String path,String name) {
        // mkdir creates only the last directory level; a failure is just logged and opening still
        // goes ahead.
        File tempDir = new File(tbsReaderTemp);
        if (!tempDir.exists()) {//如果文档目录不存在
            Log.d(TAG, "准备创建/TbsReaderTemp！！");
            boolean mkdir = tempDir.mkdir();
            if (!mkdir) {//创建文档目录失败，即这里的目录不可写
                Log.d(TAG, "创建/TbsReaderTemp失败！！！！！");
            }
        }
        Log.i(TAG,"文件路径："+path);
        Bundle bundle = new Bundle();
        bundle.putString("filePath", path);//文档路径
        bundle.putString("tempPath",tbsReaderTemp);//临时文件夹路径，用来存放解压出来的文件
        Log.d(TAG, "查看文档--11-" + path);
        Log.d(TAG, "查看文档--22-" + tbsReaderTemp);
        // preOpen false means the reader cannot handle this type; then the loading text stays and
        // nothing opens.
        boolean canOpen=mTbsReaderView.preOpen(getFileType(name), false);
        Log.d(TAG, "查看文档---" + canOpen);
        if (canOpen) {
            tv_txt.setVisibility(View.GONE);
            mTbsReaderView.openFile(bundle);
        }
    }

    /**
     * 获取后缀
     * @param fileName
     * @return
     */
    private String getFileType(String fileName) {
        Log.d(TAG, "getFileType文件名称---->" + fileName);
        // Returns the text after the last dot, e.g. "abc.pdf" gives "pdf"; a null, empty or
        // dotless name gives "".
        String str = "";

        if (TextUtils.isEmpty(fileName)) {
            Log.d(TAG, "paramString---->null");
            return str;
        }
        Log.d(TAG, "paramString:" + fileName);
        int i = fileName.lastIndexOf('.');
        if (i <= -1) {
            Log.d(TAG, "i <= -1");
            return str;
        }
        str = fileName.substring(i + 1);
        Log.d(TAG, "paramString.substring(i + 1)------>" + str);
        return str;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the reader view after the superclass teardown.
        mTbsReaderView.onStop();
    }

    @Override
    public void onBackPressed() {
        if(isBindService){
            unbindService(conn);
        }
        // RESULT_OK is returned whether or not the document loaded.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void bindService(String url,String name) {
        //绑定下载服务
        Intent startIntent=new Intent(this, DownloadService.class);
        startIntent.putExtra("download_url",url);
        startIntent.putExtra("download_md5",name);
        startIntent.putExtra("download_tmp",tempend);
        // BIND_AUTO_CREATE creates the service if it is not running; the extras pass the URL, the
        // docName (as download_md5) and the temp prefix.
        isBindService=bindService(startIntent,conn,BIND_AUTO_CREATE);
    }

    private ServiceConnection conn=new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast works only when the service returns this DownloadBinder type.
            final DownloadService.DownloadBinder downloadBinder=(DownloadService.DownloadBinder)service;
            downloadBinder.getService().setOnProgressListener(new DownloadService.OnProgressListener() {
                @Override
                public void onProgress(final float rate) {
                    LogUtil.i(TAG,"下载进度："+rate);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The rate is scaled and truncated, e.g. 0.456 shows 45%.
                            tv_txt.setText("正在加载"+(int)(rate*100)+"%");
                            // A rate of exactly 2 marks completion; the text is then hidden.
                            if(rate==2){
                                // isBindService is reset below, so a repeated completion report is
                                // ignored.
                                if(isBindService){
                                    tv_txt.setVisibility(View.GONE);
                                    unbindService(conn);
                                    isBindService=false;
                                    // After the rename, the file carries the name initDoc looks
                                    // for.
                                    renameFile(tbsReaderTemp+"/"+tempend+docName,tbsReaderTemp+"/"+docName);
                                    downStatus=status_finished;
                                    LogUtil.i(TAG,"下载完成！");
                                    // If the core is not ready, status_finished lets init's
                                    // callback open the file later.
                                    if(QbSdk.isTbsCoreInited()){
                                        File target=new File(tbsReaderTemp,docName);
                                        displayFile(target.getPath(), docName);
                                    }else{
                                        tv_txt.setVisibility(View.VISIBLE);
                                        tv_txt.setText("正在初始化");
                                    }

                                }
                            }
                        }
                    });
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any RESULT_OK, whatever the request code, restarts init and document loading; any other
        // result closes the activity.
        if(resultCode==RESULT_OK){
            init();
            initDoc();
        }else{
            finish();
        }

    }
}
