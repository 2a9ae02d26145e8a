/*
 * An image view that fixes one side from the other by a ratio after normal measuring. The ratio
 * (index 0) and the mode (index 1) come from the RatioImageView styleable, and both can be changed
 * later with the setters.
 */
package com.garrotor.droid.journalcourier.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.garrotor.droid.journalcourier.R;

public class RatioImageView extends ImageView{

    private float ratio;
    private boolean adjustWidth;
    
    public RatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public RatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RatioImageView(Context context) {
    	super(context);
    	// Code-only constructor: ratio 1 and adjustWidth left false, so the height follows the
    	// width.
    	ratio = 1;
    }
    
    private void init(Context context, AttributeSet attrs){
        TypedArray properties = context.getTheme().obtainStyledAttributes(attrs, R.styleable.RatioImageView,0,0);

        try{
            // A value of 0, which is also the default when the attribute is absent, means the
            // width is derived; any other integer means the height is derived.
            adjustWidth = (properties.getInteger(1, 0) == 0);
            ratio = properties.getFloat(0, 1);
        }finally{
            properties.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        // For example, with ratio 1.5, a measured height of 200 gives a width of 300; otherwise a
        // width of 300 gives a height of 200. A ratio of 0 in the height branch divides by zero,
        // and the cast turns the infinite result into Integer.MAX_VALUE.
        if(adjustWidth){
        	int h = getMeasuredHeight();
        	setMeasuredDimension((int)(ratio * h), h);
        }
        else{
        	int w = getMeasuredWidth();
        	setMeasuredDimension(w, (int) (w / ratio));
        }
    }
    
    /**
     * Neither setter requests a layout, so the change shows on the next measure pass.
     */
    public void setRatio(float ratio){
    	this.ratio = ratio;
    }
    
    public void setAdjustWidth(boolean adjustWidth){
    	this.adjustWidth = adjustWidth;
    }
    
}
