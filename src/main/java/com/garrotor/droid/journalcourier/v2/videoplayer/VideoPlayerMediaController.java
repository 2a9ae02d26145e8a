/*
 * Extends the platform MediaController with a closed-caption toggle and a small hidden label, both
 * added to the controller once an anchor is set. Touch down, up and cancel events are reported to
 * an optional listener before normal dispatch, and CC toggles are reported to another listener.
 * Each time the controls are shown on a tablet below API 18, private framework fields are read by
 * reflection and the controller window is moved to sit over the bottom of the anchor.
 */
package com.garrotor.droid.journalcourier.v2.videoplayer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.ToggleButton;

import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.common.Logger;
import com.garrotor.droid.journalcourier.v2.VerveUtils;

import java.lang.reflect.Field;

class VideoPlayerMediaController extends MediaController {

    private OnCCButtonChangeListener ccButtonChangeListener;

	private TouchListener touchListener;

    /**
     * Both views are created in every constructor and added in setAnchorView, so they exist before
     * any setter below is called.
     */
    ToggleButton ccButton;
    Button button;

    public VideoPlayerMediaController(Context context, boolean useFastForward) {
        super(context, useFastForward);
        initCCButton();
        initExoPlayerLabel();
    }

    public VideoPlayerMediaController(Context context) {
        super(context);
        initCCButton();
        initExoPlayerLabel();
    }

    public VideoPlayerMediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCCButton();
        initExoPlayerLabel();
    }

	 public void setTouchListener(TouchListener touchListener){
		 this.touchListener = touchListener;
	 }

	 public void setOnCCButtonChangeListener(OnCCButtonChangeListener onCCButtonChangeListener){
		 this.ccButtonChangeListener = onCCButtonChangeListener;
	 }

	 @Override
	 public boolean dispatchTouchEvent(MotionEvent ev) {
		 // Only these three plain actions are reported; moves and other actions are ignored, and
		 // the event always goes on to the superclass, so the listener cannot consume it.
		 if(touchListener != null){
			 switch(ev.getAction()){
				 case MotionEvent.ACTION_DOWN: touchListener.onActionDown(); break;
				 case MotionEvent.ACTION_UP: touchListener.onActionUp(); break;
				 case MotionEvent.ACTION_CANCEL: touchListener.onActionCancel(); break;
			 }
		 }

		 return super.dispatchTouchEvent(ev);
	 }

    @Override
    public void setAnchorView(View view) {
        super.setAnchorView(view);
		  // Added after the superclass sets up its own layout, so in this FrameLayout the two
		  // views are drawn on top of the controls.
		  addView(ccButton);
		  addView(button);
    }

    @SuppressLint("RtlHardcoded")
    private void initCCButton(){
        ccButton = new ToggleButton(getContext());
        ccButton.setButtonDrawable(R.drawable.btn_video_toggle_cc);
        ccButton.setBackgroundColor(Color.TRANSPARENT);
        ccButton.setText("");
        ccButton.setTextOn("");
        ccButton.setTextOff("");
        ccButton.setChecked(false);
        ccButton.setVisibility(View.GONE);

        int rightMargin = VerveUtils.pixFromDip(6, getContext());
        int topMargin = VerveUtils.pixFromDip(14, getContext());
        int dimension = VerveUtils.pixFromDip(32, getContext());

        FrameLayout.LayoutParams ctrlCCBtnParams =
				  new FrameLayout.LayoutParams(
						  dimension,
						  dimension,
						  Gravity.TOP | Gravity.RIGHT);

        ctrlCCBtnParams.setMargins(0, topMargin, rightMargin, 0);
        ccButton.setLayoutParams(ctrlCCBtnParams);

        // Every checked-state change, from a tap or from setCCButtonOn, is forwarded as onCCOn or
        // onCCOff when a listener is set.
        ccButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				  @Override
				  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					  if(ccButtonChangeListener != null){
						  if(isChecked)
							  ccButtonChangeListener.onCCOn();
						  else
							  ccButtonChangeListener.onCCOff();
					  }
				  }
			 });
    }

    public void setCCButtonOn(boolean isOn){
        // CompoundButton only notifies on an actual change, so setting the current state again
        // calls no listener.
        ccButton.setChecked(isOn);
    }

    public void setCCButtonVisibility(int visibility){
        ccButton.setVisibility(visibility);
    }

    /**
     * Small label showing that the video is played with the Exo Player library; hidden by default.
     * */
    @SuppressLint("RtlHardcoded")
    public void initExoPlayerLabel(){
        button = new Button(getContext());
        button.setText("E");
        button.setTextSize(6f);
        // Translucent white text; the view is not clickable and starts hidden, so only
        // showExoPlayerLable reveals it.
        button.setTextColor(0x60FFFFFF);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setClickable(false);

        int height = VerveUtils.pixFromDip(16, getContext());
        int width = VerveUtils.pixFromDip(32, getContext());
        FrameLayout.LayoutParams btnParams =
				  new FrameLayout.LayoutParams(
						  height,
						  width,
						  Gravity.TOP | Gravity.LEFT);
        btnParams.setMargins(0, 0, 0, 0);
        button.setPadding(0, 0, 0, 0);
        button.setLayoutParams(btnParams);

        button.setVisibility(View.GONE);
    }

    public void showExoPlayerLable(boolean visible){
        button.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void show(int timeout) {
        super.show(timeout);
        // Applied after every show, so the position correction overrides the one the superclass
        // just set.
        fixPosition();
    }

    /**
     * Runs only on tablets below API 18. It reads the anchor, decor view, decor layout params and
     * window manager from private MediaController fields, sizes the window to the anchor width and
     * updates its layout. Any failure, such as a missing field, is logged and leaves the
     * superclass position.
     */
    private void fixPosition(){
        boolean mIsLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        if (Build.VERSION.SDK_INT < 18 && VerveUtils.isTablet()) {
            try {
                Field fieldAnchor = MediaController.class.getDeclaredField("mAnchor");
                fieldAnchor.setAccessible(true);
                View mAnchor = (View) fieldAnchor.get(this);

                Field fieldDecor = MediaController.class.getDeclaredField("mDecor");
                fieldDecor.setAccessible(true);
                View mDecor = (View) fieldDecor.get(this);

                Field fieldDecorLayParams = MediaController.class.getDeclaredField("mDecorLayoutParams");
                fieldDecorLayParams.setAccessible(true);
                WindowManager.LayoutParams mDecorLayoutParams = (WindowManager.LayoutParams) fieldDecorLayParams.get(this);

                Field fieldWindowManager = MediaController.class.getDeclaredField("mWindowManager");
                fieldWindowManager.setAccessible(true);
                WindowManager mWindowManager = (WindowManager) fieldWindowManager.get(this);

                int[] location = new int[2];
                mAnchor.getLocationOnScreen(location);

                mDecor.measure(MeasureSpec.makeMeasureSpec(mAnchor.getWidth(),
						  MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(
						  mAnchor.getHeight(), MeasureSpec.AT_MOST));

                WindowManager.LayoutParams p = mDecorLayoutParams;

                p.width = mAnchor.getWidth();
                if (mIsLandscape) {
                    // In landscape the window is shifted left by half the difference between
                    // screen and anchor widths, then right by 40dp; e.g. a 1280px screen and 800px
                    // anchor gives -240px plus 40dp.
                    p.x =
								-(getResources().getDisplayMetrics().widthPixels / 2
										- mAnchor.getWidth() / 2)
										+ VerveUtils.pixFromDip(40, getContext());
                }

                // Puts the controller's bottom edge on the anchor's bottom edge: anchor top on
                // screen plus anchor height minus the measured controller height.
                p.y = location[1] + mAnchor.getHeight()
						  - mDecor.getMeasuredHeight();

                mWindowManager.updateViewLayout(mDecor, mDecorLayoutParams);

            } catch(Exception e){
                Logger.logDebug("VideoPlayerMediaController::fixPosition - " + e.getMessage());
            }
        }

    }

		interface TouchListener{
			 void onActionDown();
			 void onActionUp();
			 void onActionCancel();
		}

		interface OnCCButtonChangeListener{
			 void onCCOff();
			 void onCCOn();
		}
}
