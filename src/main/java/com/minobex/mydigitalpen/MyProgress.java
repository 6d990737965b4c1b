/*
 * Shows a progress bar with its progress drawn as a whole-number percentage in white, centred over
 * the bar. setProgress works out the label before passing the value on to ProgressBar. onDraw
 * paints the bar and then draws the label that was last stored.
 */
package com.minobex.mydigitalpen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

@SuppressLint("AppCompatCustomView")
public class MyProgress extends ProgressBar {

    String text;
    Paint mPaint;

    public MyProgress(Context context) {
        super(context);
        initText();
    }

    public MyProgress(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initText();
    }

    public MyProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        initText();
    }

    private void initText(){
        this.mPaint = new Paint();
        //设置字体颜色
        this.mPaint.setColor(Color.WHITE);
    }

    private void setText(){
        setText(this.getProgress());
    }
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        /**
         * 绘制文字
         */
        //获取绘制文本所占区域
        Rect rect = new Rect();
        // These bounds are measured from the text origin on the baseline, so their top is negative
        // and their centre is not at the origin.
        mPaint.getTextBounds(this.text, 0, this.text.length(), rect);

        /**
         * 这里重点解释下
         *
         * this.getWidth()/2 和 this.getHeight()/2
         * 控件长度的一半，也是中点
         *
         * - rect.centerX() 和 - rect.centerY()
         * 字的长度以及高度的一半。
         */
        int offsetX = getWidth()/2 - rect.centerX();
        int offsetY = getHeight()/2 - rect.centerY() ;

        //绘制文本
        canvas.drawText(this.text, offsetX, offsetY, this.mPaint);
    }

    @Override
    public synchronized void setProgress(int progress) {
        // The label is updated before the superclass stores the value and redraws, so the new
        // frame shows the new percentage.
        setText(progress);
        super.setProgress(progress);
    }

    private void setText(int progress){
        // Integer division truncates: progress 37 with max 200 gives 3700 / 200 = 18, so the label
        // is "18%". A max of 0 throws ArithmeticException.
        int i = (progress * 100) / this.getMax();
        this.text = String.valueOf(i) + "%";
    }
}
