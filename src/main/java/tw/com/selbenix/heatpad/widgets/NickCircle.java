/*
 * Extends the library's circular progress view so callers can pass a fractional progress value:
 * setProgress(double) keeps it in a field, wraps it by the maximum when it is larger, and hands
 * the whole-number part to the library before redrawing. Every other method, constructors
 * included, only forwards to the library, so drawing, measuring, text, colors and saved state
 * behave as in the base view.
 */
package tw.com.selbenix.heatpad.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.os.Parcelable;
import android.util.AttributeSet;

import com.github.lzyzsd.circleprogress.CircleProgress;

public class NickCircle extends CircleProgress {
	/**
	 * Last value given to setProgress(double), after wrapping; nothing in this class reads it
	 * back.
	 */
	private double progress = 0.0;

	public NickCircle(Context context) {
		super(context);
	}

	/**
	 * Set progress
	 */
	public void setProgress(double progress) {
        // An int argument binds to setProgress(int) instead, which sets only the library's
        // progress.
        this.progress = progress;

        // Only values above the maximum wrap: with max 100, 250 becomes 50 and 100 stays 100.
        // Negative values pass through unchanged.
        if (this.progress > getMax()) {
        	this.progress %= getMax();
        }
        // The library draws and reports whole units, so the fraction is dropped there. Requests a
        // redraw even when the stored value did not change.
        super.setProgress((int) this.progress);
        invalidate();
    }

	public NickCircle(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NickCircle(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public String getDrawText() {
		return super.getDrawText();
	}

	@Override
	public int getFinishedColor() {
		return super.getFinishedColor();
	}

	@Override
	public int getMax() {
		return super.getMax();
	}

	@Override
	public String getPrefixText() {
		return super.getPrefixText();
	}

	@Override
	public int getProgress() {
		// Returns the library's whole number, not the fractional field, so 42.7 reads back as 42.
		return super.getProgress();
	}

	@Override
	public float getProgressPercentage() {
		return super.getProgressPercentage();
	}

	@Override
	public String getSuffixText() {
		return super.getSuffixText();
	}

	@Override
	protected int getSuggestedMinimumHeight() {
		return super.getSuggestedMinimumHeight();
	}

	@Override
	protected int getSuggestedMinimumWidth() {
		return super.getSuggestedMinimumWidth();
	}

	@Override
	public int getTextColor() {
		return super.getTextColor();
	}

	@Override
	public float getTextSize() {
		return super.getTextSize();
	}

	@Override
	public int getUnfinishedColor() {
		return super.getUnfinishedColor();
	}

	@Override
	protected void initByAttributes(TypedArray attributes) {
		super.initByAttributes(attributes);
	}

	@Override
	protected void initPainters() {
		super.initPainters();
	}

	@Override
	public void invalidate() {
		super.invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		return super.onSaveInstanceState();
	}

	@Override
	public void setFinishedColor(int finishedColor) {
		super.setFinishedColor(finishedColor);
	}

	@Override
	public void setMax(int max) {
		// The stored fractional value is not re-wrapped here; the new maximum applies from the
		// next setProgress(double).
		super.setMax(max);
	}

	@Override
	public void setPrefixText(String prefixText) {
		super.setPrefixText(prefixText);
	}

	@Override
	public void setProgress(int progress) {
		super.setProgress(progress);
	}

	@Override
	public void setSuffixText(String suffixText) {
		super.setSuffixText(suffixText);
	}

	@Override
	public void setTextColor(int textColor) {
		super.setTextColor(textColor);
	}

	@Override
	public void setTextSize(float textSize) {
		super.setTextSize(textSize);
	}

	@Override
	public void setUnfinishedColor(int unfinishedColor) {
		super.setUnfinishedColor(unfinishedColor);
	}
}
