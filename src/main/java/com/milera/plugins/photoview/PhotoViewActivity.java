package com.milera.plugins.photoview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Full-screen, zoomable image viewer. It reads the extras "path", "title" and "showDelete". It
 * finishes with result 0 for back and RESULT_DELETE for delete.
 */
public class PhotoViewActivity extends Activity {

    ImageView mImageView;
    PhotoViewAttacher mAttacher;
    View mLoading;
    public static final int RESULT_DELETE = 1;

    public static int getId(Context context, String type, String name){
        return context.getResources().getIdentifier(name,type,context.getPackageName());
    }

    /**
     * Returns null on any failure, including a connect timeout after 6 s.
     */
    public static Bitmap getHttpBitmap(String url)
    {
        Bitmap bitmap = null;
        HttpURLConnection conn = null;

        try{
            conn = (HttpURLConnection)new URL(url).openConnection();
            conn.setConnectTimeout(6000);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            InputStream is = conn.getInputStream();
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            // The body is buffered because both decode passes need the same bytes and the stream
            // can be read only once.
            byte[] buff = readStream(is);
            BitmapFactory.decodeByteArray(buff, 0, buff.length, opts);
            opts.inJustDecodeBounds = false;
            // The scale is set so the shorter side divides by 1536. For example, 6000x4000 gives
            // min(3,2)=2, which is half size. 4000x3000 gives 1. Images smaller than 1536 give 0,
            // which decodes at full size.
            opts.inSampleSize = Math.min(opts.outWidth/1536,opts.outHeight/1536);
            bitmap = BitmapFactory.decodeByteArray(buff, 0, buff.length,opts);
            is.close();
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            // Also closes a stream left open by a failed read.
            if(conn != null) conn.disconnect();
        }

        return bitmap;
    }

    public static Bitmap getLocalBitmap(String path) {
        if(path.indexOf("://")>0)path = path.substring(path.indexOf("://")+3);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = Math.min(options.outWidth/1536,options.outHeight/1536);
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Decodes off the main thread. onPostExecute runs on the UI thread, and a null result shows
     * the failure hint.
     */
    private void loadImage(String path){
        AsyncTask<String, Integer, Bitmap> task = new AsyncTask<String, Integer, Bitmap>()
        {
            @Override
            protected Bitmap doInBackground(String... params) {
                // The scheme check is case-sensitive. Anything else, including "", is treated as a
                // local file path.
                if(params[0].startsWith("http:") || params[0].startsWith("https:")){
                    return getHttpBitmap(params[0]);
                }
                else return getLocalBitmap(params[0]);
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                super.onPostExecute(result);
                mLoading.setVisibility(View.INVISIBLE);
                if(result==null){
                    TextView hintView = findViewById(getId(PhotoViewActivity.this,"id","photo_hint"));

                    hintView.setText("加载失败");
                    hintView.setVisibility(View.VISIBLE);
                }
                mImageView.setImageBitmap(result);
                // Brings the zoom attacher back in line with the new drawable, whether or not it
                // is null.
                mAttacher.update();
            }
        };
        task.execute(path);
    }

    /**
     * Reads to end of stream and closes inStream, so callers must not use it afterwards.
     */
    public static byte[] readStream(InputStream inStream) throws Exception {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len=0;
        while( (len=inStream.read(buffer)) != -1){
            outStream.write(buffer, 0, len);
        }
        outStream.close();
        inStream.close();
        return outStream.toByteArray();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(getId(this,"layout","activity_photo_view"));
        mImageView = findViewById(getId(this,"id","iv_photo"));
        mAttacher = new PhotoViewAttacher( mImageView);

        Intent intent = getIntent();
        String path = intent.getStringExtra("path");
        String title = intent.getStringExtra("title");
        if(title == null || title.length() ==0) title = "预览";
        if(path==null) path = "";
        boolean showDelete = intent.getBooleanExtra("showDelete",false);
        if(showDelete) {
            findViewById(getId(this, "id", "photo_delete")).setVisibility(View.VISIBLE);
        }
        loadImage(path);
        TextView titleView = findViewById(getId(this,"id","photo_title"));
        titleView.setText(title);
        // This is assigned after loadImage starts. It is still in time because onPostExecute is
        // queued on the main thread and can only run after onCreate returns.
        mLoading = findViewById(getId(this,"id","photo_loading"));
        findViewById(getId(this,"id","photo_back")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(0);
                finish();
            }
        });
        findViewById(getId(this,"id","photo_delete")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_DELETE);
                finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back finishes with result 0, the same as the back button, so the plugin reports status
        // "0".
        if(keyCode==KeyEvent.KEYCODE_BACK){
            setResult(0);
            finish();
            return true;
        }else{
            return super.onKeyDown(keyCode, event);
        }
    }

}
