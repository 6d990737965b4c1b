/*
 * Thumbnail tile built in code. The constructors only keep the context, and nothing shows until
 * setImg adds a 50 dp center-cropped image with a dimmed close button in its top-right corner.
 * Taps on the image call the listener's detail and taps on the close button call del. The listener
 * is read at click time, so setOnItemClick may run before or after setImg.
 */
package com.milera.plugins.hdkt;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

public class EditImageView  extends RelativeLayout {

    private Context mContext;
    private Bitmap mBitmap;
    private  EditImageViewListener listener;

    public int getId(Context context, String defType, String name) {
        return  context.getResources().getIdentifier(name,
                defType, context.getPackageName());
    }

    public EditImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext=context;
    }

    public EditImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mContext=context;
    }

    public EditImageView(Context context) {
        super(context);
        mContext=context;
    }

    /**
     * Each call adds two more children, so callers use one call per tile.
     */
    public void setImg(Bitmap bitmap){
        mBitmap=bitmap;

        ImageView imageView=new ImageView(mContext);
        imageView.setImageBitmap(mBitmap);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // 50 dp square, centered horizontally in the tile.
        RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams((int)HdktUtil.dpToPixels(mContext, 50), (int)HdktUtil.dpToPixels(mContext, 50));
        imageLayoutParams.addRule(CENTER_HORIZONTAL);
        imageView.setLayoutParams(imageLayoutParams);

        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(null!=listener){
                    listener.detail();
                }
            }
        });

        ImageView iv_close=new ImageView(mContext);
        // The icon is looked up by drawable name, as the activities do for layouts.
        iv_close.setImageDrawable(mContext.getDrawable(getId(mContext, "drawable", "ic_baseline_close_24")));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        RelativeLayout.LayoutParams closeLayoutParams = new RelativeLayout.LayoutParams((int)HdktUtil.dpToPixels(mContext, 18), (int)HdktUtil.dpToPixels(mContext, 18));
        closeLayoutParams.addRule(CENTER_HORIZONTAL);
        iv_close.setLayoutParams(closeLayoutParams);

        RelativeLayout closeBtn=new RelativeLayout(mContext);
        closeBtn.setPadding(5, 5, 5,5);
        // Partly transparent black backdrop behind the close icon.
        closeBtn.setBackgroundColor(Color.parseColor("#55000000"));
        closeBtn.addView(iv_close);

        closeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(null!=listener){
                    listener.del();
                }
            }
        });

        this.addView(imageView);
        this.addView(closeBtn);
        // Layout params exist only after addView, so the corner rules are added afterward. They
        // place the close button over the image's top-right corner.
        LayoutParams closeLp=(LayoutParams)closeBtn.getLayoutParams();
        closeLp.addRule(ALIGN_PARENT_RIGHT, TRUE);
        closeLp.addRule(ALIGN_PARENT_TOP, TRUE);
        closeBtn.setLayoutParams(closeLp);
    }


    public void setOnItemClick(EditImageViewListener listener){
        this.listener=listener;
    }

    /**
     * detail fires for image taps and del for close-button taps.
     */
    public interface EditImageViewListener {

        void detail();

        void del();
    }


}
