package com.garrotor.advert;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

/**
 * This class creates fade in / slide in / slide out animations
 * 
 *
 */
class ViewAnimations
{	
    private static final int DURATION = 500; // duration of animation in ms
    
	/**
	 * Creates and starts a fade in animations on the view. It gradually changes the alpha value of the view.
	 * 
	 * @param view The view to fade in
	 */
	public void fadeIn(View view) {
		view.clearAnimation();
		// Always starts fully transparent, whatever the view's current alpha.
		AlphaAnimation fadeIn = new AlphaAnimation(0.0f , 1.0f );
		fadeIn.setAnimationListener(createShowListener(view));
		fadeIn.setDuration(DURATION); 
		view.startAnimation(fadeIn);
	}
	
	/**
	 * Creates and starts a slide in animation on the view.
	 * 
	 * @param view The view to slide
	 * @param height Height of the view by which the view should be slid in from the bottom of the screen
	 */
    public void slideIn(View view, int height)
    {
        view.clearAnimation();
        Animation slideIn = new SlideInAnimation(view, height);
        slideIn.setAnimationListener(createShowListener(view));
        slideIn.setDuration(DURATION);
        view.startAnimation(slideIn);
    }
    
    /**
     * Creates and starts a slide out animation on the view.
     * 
     * @param view The view to slide
     * @param height Height of the view by which the view should be slid out from the bottom of the screen
     */
    public void slideOut(View view, int height)
    {
        view.clearAnimation();
        Animation slideOut = new SlideOutAnimation(view, height);
        slideOut.setAnimationListener(createHideListener(view));
        slideOut.setDuration(DURATION);
        view.startAnimation(slideOut);
    }
    
    /**
     * Makes the view visible as the animation starts, so a hidden view shows while it fades or
     * slides in.
     */
    private Animation.AnimationListener createShowListener(final View view)
    {
        return new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                view.setVisibility(View.VISIBLE);                              
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) { }            
            @Override
            public void onAnimationEnd(Animation animation) { }
        };          
    }
    
    /**
     * Sets GONE only when the slide-out ends, so the view stays laid out while it moves.
     */
    private Animation.AnimationListener createHideListener(final View view)
    {
        return new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation) { }            
            @Override
            public void onAnimationRepeat(Animation animation) { }
            
            @Override
            public void onAnimationEnd(Animation animation)
            {
                view.setVisibility(View.GONE);                
            }
        };          
    }
    
    /**
     * Both slides animate bottomMargin, so the view's layout params must be
     * RelativeLayout.LayoutParams or the cast throws.
     */
    private class SlideAnimation extends Animation
    {
        protected final View view;
        protected final int offset;
        
        public SlideAnimation(View view, int offset)
        {
            this.view = view;
            this.offset = offset;
        }

        @Override
        public boolean willChangeBounds()
        {
            // True because changing the margin moves the view's bounds on each frame.
            return true;
        }
    }
    
    private class SlideInAnimation extends SlideAnimation
    {
        public SlideInAnimation(View view, int offset)
        {
            super(view, offset);
        }
        
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t)
        {
            super.applyTransformation(interpolatedTime, t);
            
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
            // The margin runs from -offset to 0: with offset 200 it is -200 at start, -100 halfway
            // and 0 at the end.
            lp.bottomMargin = (int) ((1 - interpolatedTime) * offset * -1);
            view.requestLayout();
        }
    }
    
    private class SlideOutAnimation extends SlideAnimation
    {
        public SlideOutAnimation(View view, int offset)
        {
            super(view, offset);
        }
        
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t)
        {
            super.applyTransformation(interpolatedTime, t);
            
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
            // The margin runs from 0 to -offset: with offset 200 it is 0, -100, then -200, moving
            // the view below the bottom edge.
            lp.bottomMargin = (int) (offset * interpolatedTime * -1);
            view.requestLayout();
        }
    }
}
