/*
 * Stand-in for the CircleProgress view of the circleprogress library, which no registry here
 * serves. It is this project's own small replacement, with only the members that NickCircle calls
 * or overrides: a circle filled from the bottom in proportion to progress / max, with the text
 * prefix + progress + suffix in its middle.
 */
package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgress extends View {
    /**
     * Framework attributes read by initByAttributes, in ascending id order as
     * obtainStyledAttributes wants them.
     */
    private static final int[] ATTRS = {
            android.R.attr.textSize, android.R.attr.textColor, android.R.attr.max,
            android.R.attr.progress};
    private static final int MIN_SIZE = 100;

    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF rectF = new RectF();

    private float textSize = 36;
    private int textColor = Color.BLACK;
    private int progress = 0;
    private int max = 100;
    private int finishedColor = Color.rgb(229, 57, 53);
    private int unfinishedColor = Color.rgb(224, 224, 224);
    private String prefixText = "";
    private String suffixText = "%";

    public CircleProgress(Context context) {
        this(context, null);
    }

    public CircleProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray attributes = context.obtainStyledAttributes(attrs, ATTRS, defStyleAttr, 0);
        initByAttributes(attributes);
        attributes.recycle();
        initPainters();
    }

    /**
     * Only textSize, textColor, max and progress come from XML in this stub, and they come from
     * framework attributes; the library reads its own circle_ attributes, including the colors and
     * the prefix and suffix text.
     */
    protected void initByAttributes(TypedArray attributes) {
        textSize = attributes.getDimension(0, textSize);
        textColor = attributes.getColor(1, textColor);
        setMax(attributes.getInt(2, max));
        setProgress(attributes.getInt(3, progress));
    }

    protected void initPainters() {
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void invalidate() {
        initPainters();
        super.invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress > max ? progress % max : progress;
        invalidate();
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        if (max > 0) {
            this.max = max;
            invalidate();
        }
    }

    public float getProgressPercentage() {
        return getProgress() / (float) getMax();
    }

    public String getDrawText() {
        return getPrefixText() + getProgress() + getSuffixText();
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
        invalidate();
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        invalidate();
    }

    public int getFinishedColor() {
        return finishedColor;
    }

    public void setFinishedColor(int finishedColor) {
        this.finishedColor = finishedColor;
        invalidate();
    }

    public int getUnfinishedColor() {
        return unfinishedColor;
    }

    public void setUnfinishedColor(int unfinishedColor) {
        this.unfinishedColor = unfinishedColor;
        invalidate();
    }

    public String getPrefixText() {
        return prefixText;
    }

    public void setPrefixText(String prefixText) {
        this.prefixText = prefixText;
        invalidate();
    }

    public String getSuffixText() {
        return suffixText;
    }

    public void setSuffixText(String suffixText) {
        this.suffixText = suffixText;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize(MIN_SIZE, widthMeasureSpec);
        int height = resolveSize(MIN_SIZE, heightMeasureSpec);
        setMeasuredDimension(width, height);
        rectF.set(0, 0, width, height);
    }

    @Override
    protected int getSuggestedMinimumHeight() {
        return MIN_SIZE;
    }

    @Override
    protected int getSuggestedMinimumWidth() {
        return MIN_SIZE;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        // The filled part is the segment below the level progress / max reaches from the bottom.
        float level = 2 * radius * getProgressPercentage();
        float angle = (float) Math.toDegrees(Math.acos((radius - level) / radius));
        paint.setColor(unfinishedColor);
        canvas.drawArc(rectF, 90 + angle, 360 - angle * 2, false, paint);
        paint.setColor(finishedColor);
        canvas.drawArc(rectF, 90 - angle, angle * 2, false, paint);
        String text = getDrawText();
        float baseline = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(text, getWidth() / 2f, baseline, textPaint);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("super", super.onSaveInstanceState());
        bundle.putFloat("text_size", textSize);
        bundle.putInt("text_color", textColor);
        bundle.putInt("finished_color", finishedColor);
        bundle.putInt("unfinished_color", unfinishedColor);
        bundle.putInt("max", max);
        bundle.putInt("progress", progress);
        bundle.putString("prefix", prefixText);
        bundle.putString("suffix", suffixText);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof Bundle)) {
            super.onRestoreInstanceState(state);
            return;
        }
        Bundle bundle = (Bundle) state;
        textSize = bundle.getFloat("text_size");
        textColor = bundle.getInt("text_color");
        finishedColor = bundle.getInt("finished_color");
        unfinishedColor = bundle.getInt("unfinished_color");
        max = bundle.getInt("max");
        progress = bundle.getInt("progress");
        prefixText = bundle.getString("prefix");
        suffixText = bundle.getString("suffix");
        initPainters();
        super.onRestoreInstanceState(bundle.getParcelable("super"));
    }
}
