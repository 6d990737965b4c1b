package com.milera.plugins.hdkt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 照片上传
 */
public class PhotoUploadActivity extends Activity {

    private RelativeLayout rl_parent_load, rl_child_load;
    private RelativeLayout cancel_id;

    private int allWidth;

    private List<PhotoEntity> imgList = new ArrayList<PhotoEntity>();


    /**
     * Index of the next photo to send, which also equals the number already sent.
     */
    private int currentIndex = 0;

    /**
     * Cleared by cancel and at destroy. The next scheduled step then returns without sending.
     */
    private boolean isContinue = true;

    /**
     * Looks up a resource by name. It returns 0 when absent.
     */
    public int getId(String resourceType, String name) {
        return this.getResources().getIdentifier(name, resourceType, this.getPackageName());
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(getId("layout", "activity_photo_upload"));


        imgList = (List<PhotoEntity>) getIntent().getSerializableExtra("list");

        rl_parent_load = findViewById(getId("id", "rl_parent_load"));
        rl_child_load = findViewById(getId("id", "rl_child_load"));

        // Runs after layout, so the measured width is available for the progress bar.
        rl_parent_load.post(new Runnable() {
            @Override
            public void run() {

                try {
                    // 请求开始上传，并记录进度条总宽度
                    EventBus.getDefault().post(new ScreenEvent("", "COMMAND_REQUEST_UPLOAD", ""));
                    allWidth = rl_parent_load.getMeasuredWidth();
                } catch (Exception error) {

                }

            }
        });

        cancel_id = findViewById(getId("id", "cancel_id"));

        cancel_id.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 取消并移动到对应的索引
                isContinue = false;

                // Reopens the photo screen with only the photos not yet sent, starting at
                // currentIndex.
                ArrayList<PhotoEntity> entities = new ArrayList<>();
                for (int i = currentIndex; i < imgList.size(); i++) {
                    entities.add(imgList.get(i));
                }


                Intent intent = new Intent(PhotoUploadActivity.this, CameraPhotoActivity.class);
                intent.putExtra("list", entities);
                startActivity(intent);
                finish();


            }
        });


        EventBus.getDefault().register(this);
    }




    /**
     * Reports the full list as a JSON array of {type, val}, then finishes 200 ms later.
     */
    private void finishUpload() {
        try {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < imgList.size(); i++) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("type", imgList.get(i).type);
                jsonObject.put("val", imgList.get(i).val);
                jsonArray.put(jsonObject);
            }


            EventBus.getDefault().post(new ScreenEvent(jsonArray.toString(), "COMMAND_CLOSE_UPLOAD", ""));

        } catch (Exception error) {
            System.out.println("完成，但是失败：" + error.getMessage());
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 200);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isContinue = false;
        EventBus.getDefault().unregister(this);
    }


    /**
     * Each UploadEvent starts a new sending chain.
     */
    @Subscribe
    public void onEvent(UploadEvent event) {
        // 开始执行轮询
        scheduleNextSend();
    }


    /**
     * 开始循环上传
     */
    private void scheduleNextSend() {
        // One photo is sent per second.
        int time = 1000;


        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isContinue) {
                    return;
                }

                // An empty list ends immediately without sending anything.
                if (imgList.size() <= currentIndex) {
                    System.out.println("有异常，退出");
                    finishUpload();
                    return;
                }


                // 获取当前下标的图片


                String imgBase64 = HdktUtil.imageToBase64(imgList.get(currentIndex).val);


                // 发送当前图片
                EventBus.getDefault().post(new ScreenEvent(imgBase64, "COMMAND_SEND_PHOTO", imgList.get(currentIndex).val));


                // Advanced after sending, so a cancel resumes at the first unsent photo.
                currentIndex += 1;


                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Multiplies before dividing. For example, width 600 with 2 of 3 sent
                        // gives 400.
                        int childWidth = allWidth * currentIndex / imgList.size();
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(childWidth, ViewGroup.LayoutParams.MATCH_PARENT);
                        rl_child_load.setLayoutParams(layoutParams);
                    }
                });


                // After the last photo, finishUpload runs. Otherwise the next send is scheduled.
                if (imgList.size() == currentIndex) {
                    finishUpload();
                } else {

                    System.out.println("下一张");

                    scheduleNextSend();
                }
            }
        }, time);
    }
}
