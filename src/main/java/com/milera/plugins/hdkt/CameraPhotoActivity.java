/*
 * Takes up to maxCount photos with the back camera, shows them as a strip of thumbnails, and
 * passes them to an album request or an upload screen. The camera follows the surface:
 * surfaceCreated opens it, surfaceChanged sets it up with the static helpers and starts the
 * preview, and onDestroy releases it. imgList is the shared state. It comes from the intent's
 * "list" extra, grows on each saved shot, shrinks on a thumbnail delete and is replaced by
 * onActivityResult. initImg redraws the strip and counter after each change.
 */
package com.milera.plugins.hdkt;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class CameraPhotoActivity  extends Activity  implements SurfaceHolder.Callback {

    /**
     * Tags the upload request so onActivityResult accepts only its result.
     */
    private int REQUEST_CODE=1001;

    private SurfaceView surfaceView;
    private TextView close;
    private SurfaceHolder surfaceHolder;
    private Camera camera;
    private LinearLayout ll_img;
    private ImageView iv_select;
    private RelativeLayout takePhotoId;
    private LinearLayout ll_upload;
    private TextView tv_per;


    /**
     * Replaced in onCreate by the launching intent's "list" extra.
     */
    private List<PhotoEntity> imgList=new ArrayList<PhotoEntity>();
    /**
     * Cap enforced by the shutter and album buttons.
     */
    private int maxCount=9;
    /**
     * Set from the shutter tap until the picture callback restarts the preview.
     */
    private boolean taking;
    // 选择宽高比最接近屏幕的预览尺寸
    public static Camera.Size getBestPreviewSize(Camera camera, int width, int height) {
        Camera.Size result = null;
        Camera.Parameters p = camera.getParameters(); // 取得相机的参数
        float d1 = (float) Math.max(width, height) / Math.min(width, height);
        float d = -1.0f;
        for (Camera.Size size : p.getSupportedPreviewSizes()) {
            float dd = Math.abs((float) Math.max(size.width, size.height)/Math.min(size.width, size.height) - d1);
            if (d < 0.0f) { // 第一次
                d = dd;
                result = size;
            }
            if (dd < d){ // 新的大小更接近
                d = dd;
                result = size;
            }
        }
        return result;
    }
    /**
     * Prefers continuous-picture focus, falls back to auto, and otherwise leaves the default. It
     * only edits the parameters object, so the caller must still call setParameters.
     */
    public static void setFocusMode(Camera.Parameters parameters) {
        List<String> focusMode = parameters.getSupportedFocusModes();    //获取聚焦模式，判断是否支持
        if (focusMode.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);//设置控制连续聚焦，自动聚焦
        } else {
            if (focusMode.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
        }
    }
    /**
     * Opening here means camera is null when surfaceChanged runs if the open failed.
     * surfaceChanged and the shutter both check for that.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
        } catch (RuntimeException e) {

            return;
        }
    }

    /**
     * Runs on each surface change and reconfigures from the display size. A failed open makes it
     * return early.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (camera == null) {
            return;
        }
        camera.setDisplayOrientation(90);
        Camera.Parameters parameters = camera.getParameters();

        setFocusMode(parameters);
        Display display = getWindowManager().getDefaultDisplay();
        int surfaceHeight = display.getHeight();
        int surfaceWidth = display.getWidth();
        // A null size from an empty list throws inside the try blocks below and is swallowed.
        Camera.Size size = getBestPreviewSize(camera, surfaceHeight, surfaceWidth);

        // Failures are swallowed, so the preview runs with whatever parameters the camera
        // accepted.
        try {
            parameters.setPictureSize(size.width, size.height);
            parameters.setPreviewSize(size.width, size.height);  //设置预览的尺寸
            camera.setParameters(parameters);//设置好参数后，别忘了把参数设置给摄像头，保存起来
        } catch (Exception e) {
            try {
                parameters.setPictureSize(size.width, size.height);
                camera.setParameters(parameters);//设置好参数后，别忘了把参数设置给摄像头，保存起来
            } catch (Exception e2) {

            }
        }
        try {
            camera.setPreviewDisplay(surfaceHolder);//为相机设置预览holder，预览一定要在surface已经创建的前提下
            camera.startPreview();
        } catch (Exception e) {
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
    /**
     * Removing the callback first stops later surface events from touching the released camera.
     * Nulling the field makes the shutter and surfaceChanged checks skip it.
     */
    private void stop_camera() {
        if (camera != null) {
            surfaceHolder.removeCallback(this);//清除这个callback
            camera.setPreviewCallback(null);//停止预览回调
            camera.stopPreview();
            camera.lock();
            camera.release();//通知相机停止操作，释放资源
            camera = null;
        }
    }
    public int getId(String defType, String name) {
        return this.getResources().getIdentifier(name,
                defType, this.getPackageName());
    }

    /**
     * Rebuilds every thumbnail from imgList, decoding each saved file at full size. Each listener
     * captures its index when built, and del removes that index, then rebuilds so the remaining
     * tiles get fresh indices. The counter reads count/maxCount, for example 3/9.
     */
    private void initImg(){
        ll_img.removeAllViews();
        for(int i=0;i<imgList.size();i++){
            EditImageView editImageView=new EditImageView(this);
            editImageView.setImg(BitmapFactory.decodeFile(imgList.get(i).val));
            int position=i;
            editImageView.setOnItemClick(new EditImageView.EditImageViewListener() {
                @Override
                public void detail() {
                    Toast.makeText(CameraPhotoActivity.this, imgList.get(position).val.toString(), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void del() {
                    imgList.remove(position);
                    initImg();
                }
            });
            ll_img.addView(editImageView);
            // addView has already given the tile LinearLayout params, so this cast holds. The
            // margins are 5 px on each side.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)  editImageView.getLayoutParams();
            layoutParams.setMargins(5, 0, 5 ,0);
            editImageView.setLayoutParams(layoutParams);
        }
        tv_per.setText("上传"+imgList.size()+"/" +maxCount);
    }

    /**
     * Replaces the whole list only on RESULT_OK with data for REQUEST_CODE, then redraws.
     */
    protected void onActivityResult(  int requestCode,   int resultCode,  @Nullable Intent  data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==REQUEST_CODE&&resultCode==Activity.RESULT_OK){
            if(null!=data) {
                this.imgList = (List<PhotoEntity>) data.getSerializableExtra("list");
                initImg();
            }
        }
    }

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View decorView = getWindow().getDecorView();
        int option = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR |View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        decorView.setSystemUiVisibility(option);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        setContentView(getId("layout", "activity_camera_photo"));

        this.surfaceView=findViewById(getId("id", "surfaceView"));
        this.close=findViewById(getId("id", "close"));
        this.ll_img=findViewById(getId("id", "ll_img"));
        this.iv_select=findViewById(getId("id", "iv_select"));
        this.takePhotoId=findViewById(getId("id", "takePhotoId"));
        this.ll_upload=findViewById(getId("id", "ll_upload"));
        this.tv_per=findViewById(getId("id", "tv_per"));

        this.imgList=(List<PhotoEntity>)getIntent().getSerializableExtra("list");


        // Moves the close button below the status bar plus 10 dp.
        int statusBarHeight = HdktUtil.getStatusBarHeight(this);
        if(statusBarHeight > 0){
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) close.getLayoutParams();
            params.setMargins(0, statusBarHeight+ (int)HdktUtil.dpToPixels(this, 10), (int)HdktUtil.dpToPixels(this, 10), 10);
            close.setLayoutParams(params);
        }


        this.surfaceHolder = surfaceView.getHolder();
        this.surfaceHolder.addCallback(this);
        this.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Refuses at exactly maxCount. Otherwise it sends the current photos as JSON in a
        // COMMAND_REQUIRE_ALBUM event and closes.
        iv_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(imgList.size()==maxCount){
                    Toast.makeText(CameraPhotoActivity.this, "最多上传"+maxCount+"张照片", Toast.LENGTH_SHORT).show();
                }else {
                    try {

                        // One taken photo gives [{"type":"path","val":<saved file path>}].
                        JSONArray jsonArray = new JSONArray();
                        for (int i = 0; i < imgList.size(); i++) {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("type", imgList.get(i).type);
                            jsonObject.put("val", imgList.get(i).val);
                            jsonArray.put(jsonObject);
                        }

                        EventBus.getDefault().post(new ScreenEvent(jsonArray.toString(), "COMMAND_REQUIRE_ALBUM", ""));

                        // Finishes 100 ms after posting the event instead of at once.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                finish();
                            }
                        }, 100);
                    } catch (Exception e) {

                    }
                }
            }
        });

        takePhotoId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses >= so a list already over the cap also blocks shooting.
                if(imgList.size()>=maxCount){
                    Toast.makeText(CameraPhotoActivity.this, "图片不能超过"+maxCount+"张", Toast.LENGTH_SHORT).show();
                }else{
                    // Taps are ignored while no camera is open or a picture is still being taken.
                    if(null!=camera&&!taking){
                        taking=true;
                        // Only the JPEG callback is given. Taking a picture stops the preview, so
                        // the callback restarts it.
                        camera.takePicture(null, null, new Camera.PictureCallback() {
                            @Override
                            public void onPictureTaken(byte[] data, Camera camera) {
                                String path= HdktUtil.savePicture(CameraPhotoActivity.this, data);
                                // Photos taken here have type "path" and val set to the saved
                                // file's path; a photo that could not be saved is not listed.
                                PhotoEntity photoEntity=new PhotoEntity("path", path);
                                if(null!=path){
                                    imgList.add(photoEntity);
                                }
                                initImg();
                                // This camera is the callback's parameter, not the field.
                                if(null!=camera){
                                    camera.startPreview();
                                }
                                // Cleared last so another tap can shoot only after the list and
                                // preview are updated.
                                taking=false;
                            }
                        });
                    }
                }
            }
        });

        ll_upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty list does nothing. Otherwise the list goes to the upload screen and
                // this screen finishes.
                if(imgList.size()==0){return;}
                Intent intent=new Intent(CameraPhotoActivity.this, PhotoUploadActivity.class);
                intent.putExtra("list", (Serializable) imgList);
                CameraPhotoActivity.this.startActivityForResult(intent, REQUEST_CODE);
                finish();
            }
        });

        // First draw shows the photos passed in and the starting counter.
        initImg();

    }


    /**
     * Releases the camera so another screen can open it.
     */
    protected void onDestroy() {
        stop_camera();
        super.onDestroy();
    }

}
