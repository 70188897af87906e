/*
 * A LinearLayout that slides up into view from the bottom of its parent and slides back down out
 * of view. The duration comes from an XML attribute. slideShown compares the request with the
 * stored flag. Showing pins the panel to the parent's bottom and can translate it up by its own
 * height. Hiding with animation plays a downward translation together with the loaded fade, and
 * hideListener sets GONE when that ends; otherwise hiding is immediate.
 */
package com.solrifen.ahmad;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/*
* sliding panel defined in XML
*/

public class SlidingPanel extends LinearLayout {
	
	/**
	 * Length in milliseconds for the whole animation set; the constructor may replace it from XML.
	 */
	private int duration = 300;
	/**
	 * The last requested state. A call asking for the same state returns at once, so repeated
	 * calls do nothing.
	 */
	private boolean shown = false;
	
	/**
	 * Loaded once and added only to the hide animation.
	 */
	private Animation fadeAnimation = null;

	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		// duration is the only attribute read; without it the default of 300 ms is kept.
		duration = a.getInt(R.styleable.SlidingPanel_duration, duration);
		a.recycle();
		
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}
	
	public final void slideShown(boolean show, boolean animate) {
		if (show == shown) return;
		// False when no part of the panel is on screen, so an off-screen panel is hidden at once
		// instead of being animated.
		boolean visible = getLocalVisibleRect(new Rect());
		
		Animation anim = null;
		// Passing true makes the children share the set's interpolator, so the accelerate
		// interpolator below drives both the fade and the translation.
		AnimationSet animSet = new AnimationSet(true);

		shown = show;
		if (shown) {
			// Replaces the panel's layout params with full-width, wrap-content RelativeLayout
			// params aligned to the parent's bottom.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			setLayoutParams(params);
			setVisibility(View.VISIBLE);
			// Starts one panel height below its place, so a 120 px panel rises 120 px. Before the
			// first layout, getHeight() is 0 and the panel does not move.
			if (animate) anim = new TranslateAnimation(0, 0, getHeight(), 0);
		} else if (animate && visible) {
			// The panel stays VISIBLE while it slides down; hideListener hides it at the end.
			anim = new TranslateAnimation(0, 0, 0, getHeight());
			anim.setAnimationListener(hideListener);
			animSet.addAnimation(fadeAnimation);
		} else setVisibility(View.GONE);
	
		// anim is null when nothing is animated. setDuration on the set also applies to its
		// children, so the fade runs for the same duration.
		if (animate && anim != null) {
			animSet.addAnimation(anim);
			animSet.setDuration(duration);
			animSet.setInterpolator(new AccelerateInterpolator(1.0f));
			startAnimation(animSet);
		}
	}

	/**
	 * Sets GONE when the slide-out finishes, so the panel no longer takes layout space.
	 */
	Animation.AnimationListener hideListener = new Animation.AnimationListener() {
		public final void onAnimationEnd(Animation animation) {
			setVisibility(View.GONE);
		}

		public final void onAnimationStart(Animation animation) {
		}

		public final void onAnimationRepeat(Animation animation) {
		}
	};
	
	/**
	 * Parcels one int after the base view state; the constructor must read fields in the order
	 * writeToParcel writes them.
	 */
	static class SavedState extends BaseSavedState {
		int savedValue;

		private SavedState(Parcel in) {
			super(in);
			savedValue = in.readInt();
		}
		
		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(savedValue);
		}

		public static final Parcelable.Creator<SavedState> CREATOR =
			new Parcelable.Creator<SavedState>() {
    			public SavedState createFromParcel(Parcel in) {
					return new SavedState(in);
    			}

    			public SavedState[] newArray(int size) {
    				return new SavedState[size];
    			}
    		};
    	}
	
}
