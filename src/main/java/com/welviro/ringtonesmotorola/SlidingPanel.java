/*
 * A LinearLayout that reads an animation duration from its layout attributes, keeping 300 when
 * none is given, and loads a fade animation when it is built. A listener hides the panel once an
 * animation it is attached to ends. The nested SavedState class writes a visibility value to a
 * parcel next to the superclass state.
 */
package com.welviro.ringtonesmotorola;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
  private int duration = 300;

  private boolean animating = false;
  private Animation fadeAnimation = null;

  /**
   * When an animation this listener is attached to finishes, the panel becomes GONE, so it also
   * stops taking space in the layout. Start and repeat events are ignored.
   */
  Animation.AnimationListener animationListener = new Animation.AnimationListener() {
    @Override
    public final void onAnimationEnd(final Animation animation) {
      setVisibility(View.GONE);
    }

    @Override
    public final void onAnimationRepeat(final Animation animation) {
    }

    @Override
    public final void onAnimationStart(final Animation animation) {
    }
  };

  public SlidingPanel(Context context, AttributeSet attrs) {
    super(context, attrs);

    // Both the default style attribute and the default style resource are 0, so no default style
    // supplies values here.
    TypedArray typedArray = context.obtainStyledAttributes(attrs, AppResources.Styleable.SlidingPanel, 0, 0);
    // When the layout leaves the duration unset, the 300 default is kept.
    this.duration = typedArray.getInt(R.styleable.SlidingPanel_duration, this.duration);
    // The array must be recycled only after the last read from it.
    typedArray.recycle();
    this.fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
  }

  /**
   * Carries the panel's visibility value through a Parcel along with the state saved by the
   * superclass.
   */
  static class SavedState extends BaseSavedState {
    public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
      public SlidingPanel.SavedState createFromParcel(Parcel source) {
        return new SlidingPanel.SavedState(source);
      }

      public SlidingPanel.SavedState[] newArray(int size) {
        return new SlidingPanel.SavedState[size];
      }
    };
    int visibility;

    /**
     * The fields are read in the order writeToParcel writes them: superclass state first, then the
     * visibility int.
     */
    private SavedState(Parcel parcel) {
      super(parcel);
      this.visibility = parcel.readInt();
    }

    public void writeToParcel(Parcel parcel, int flags) {
      super.writeToParcel(parcel, flags);
      parcel.writeInt(this.visibility);
    }
  }
}
