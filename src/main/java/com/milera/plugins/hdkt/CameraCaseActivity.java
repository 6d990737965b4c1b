/*
 * Shows a full-screen back-camera preview with a close button and ends screen projection when it
 * closes. onCreate inflates its layout by resource name, registers for EventBus events and
 * schedules start_camera 500 ms later. start_camera opens the camera, picks a focus mode and a
 * size whose aspect ratio is nearest the display's, then starts the preview on surfaceHolder. The
 * screen closes from the close button or a CaseEvent with action COMMAND_CLOSE_CAMERA_CASE.
 * onDestroy then releases the camera, sends ScreenCaptureService its stop intent and posts a
 * COMMAND_CLOSE_PHONE_CASE ScreenEvent.
 */
package com.milera.plugins.hdkt;

import android.app.Activity;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class CameraCaseActivity extends Activity implements SurfaceHolder.Callback {

    private SurfaceView surfaceView;
    private TextView close;
    private SurfaceHolder surfaceHolder;
    private Camera camera;

    // 选择宽高比最接近屏幕的预览尺寸
    private Camera.Size getBestPreviewSize(int width, int height) {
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
    private void start_camera() {
        try {
            // If opening throws, camera stays null and no preview starts.
            camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
        } catch (RuntimeException e) {
            return;
        }
        // Rotates the preview a quarter turn so the sensor image shows upright on a portrait
        // screen.
        camera.setDisplayOrientation(90);
        Camera.Parameters parameters = camera.getParameters();

        List<String> focusMode = parameters.getSupportedFocusModes();    //获取聚焦模式，判断是否支持
        if (focusMode.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);//设置控制连续聚焦，自动聚焦
        } else {
            if (focusMode.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
        }
        Display display = getWindowManager().getDefaultDisplay();
        int surfaceHeight = display.getHeight();
        int surfaceWidth = display.getWidth();
        // A null size from an empty list makes both tries below throw, and those catches swallow
        // it.
        Camera.Size size = getBestPreviewSize(surfaceHeight, surfaceWidth);

        // Rejected parameters are swallowed, so the preview runs with whatever settings the camera
        // kept.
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
        // If preview setup fails it is ignored, and the camera stays open until onDestroy releases
        // it.
        try {
            camera.setPreviewDisplay(surfaceHolder);//为相机设置预览holder，预览一定要在surface已经创建的前提下
            camera.startPreview();
        } catch (Exception e) {
        }
    }

    /**
     * Stops capture through a service intent, then tells other EventBus subscribers to close their
     * phone screen. The event carries empty value and extra fields.
     */
    private void stopProjection() {
        startService(ScreenCaptureService.getStopIntent(this));
        EventBus.getDefault().post(new ScreenEvent("", "COMMAND_CLOSE_PHONE_CASE", ""));
    }

    /**
     * Does nothing when opening failed or the delayed start never ran.
     */
    private void stop_camera(){
        if (camera != null) {
            camera.stopPreview();
            camera.release();
        }
    }


    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }


    /**
     * Resolves a resource by name in the app's package at runtime and returns 0 when none matches.
     */
    public int getId(String defType, String name) {
        return this.getResources().getIdentifier(name,
                defType, this.getPackageName());
    }

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View decorView = getWindow().getDecorView();
        // Lets the layout extend under the status bar, which is made transparent and uses dark
        // icons.
        int option = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR |View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        decorView.setSystemUiVisibility(option);
        getWindow().setStatusBarColor(Color.TRANSPARENT);

        setContentView(getId("layout", "activity_camera_case"));
        this.surfaceView=findViewById(getId("id", "surfaceView"));
        this.close=findViewById(getId("id", "close"));


        // Pushes the close button below the status bar plus 10 dp, so it stays tappable under the
        // fullscreen layout.
        int statusBarHeight = HdktUtil.getStatusBarHeight(this);
        if(statusBarHeight > 0){
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) close.getLayoutParams();
            params.setMargins(0, (int)HdktUtil.dpToPixels(this, 10)+statusBarHeight, (int)HdktUtil.dpToPixels(this, 10), 10);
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

        // 延迟开启摄像头
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // The camera opens after a 500 ms delay, not in surfaceCreated, which is empty.
                // The preview holder must have a surface by then. A screen destroyed before then
                // opens none, since nothing would release it.
                if (!isDestroyed()) {
                    start_camera();
                }
            }
        }, 500);

        // Needed for onEvent to receive CaseEvents; onDestroy unregisters it.
        EventBus.getDefault().register(this);
    }


    /**
     * Releases the camera first, then ends projection and unregisters before the superclass call.
     */
    protected void onDestroy() {
        stop_camera();
        stopProjection();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }


    /**
     * Finishes only on COMMAND_CLOSE_CAMERA_CASE; any other action is ignored.
     */
    @Subscribe
    public void onEvent(CaseEvent event) {
        String eventAction=event.getAction();
        if(eventAction.equals("COMMAND_CLOSE_CAMERA_CASE")){
            finish();
        }
    }

}
