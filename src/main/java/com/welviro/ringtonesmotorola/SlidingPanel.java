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

  Animation.AnimationListener animationListener = new Animation.AnimationListener() {
    @Override
    public final void onAnimationEnd(final Animation animation) {
      // Hides the panel when an animation this listener is attached to ends, so it stops taking
      // layout space.
      setVisibility(View.GONE);
    }

    @Override
    public final void onAnimationRepeat(final Animation animation) {
    }

    @Override
    public final void onAnimationStart(final Animation animation) {
    }
  };

  public SlidingPanel(Context paramContext, AttributeSet paramAttributeSet) {
    super(paramContext, paramAttributeSet);

    TypedArray localTypedArray = paramContext.obtainStyledAttributes(paramAttributeSet, AppResources.Styleable.SlidingPanel, 0, 0);
    // When the layout leaves the duration unset, the 300 default is kept.
    this.duration = localTypedArray.getInt(R.styleable.SlidingPanel_duration, this.duration);
    // Recycle only after the last read; the array must not be used afterwards.
    localTypedArray.recycle();
    this.fadeAnimation = AnimationUtils.loadAnimation(paramContext, R.anim.fade);
  }

  static class SavedState extends BaseSavedState {
    public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
      public SlidingPanel.SavedState createFromParcel(Parcel paramAnonymousParcel) {
        return new SlidingPanel.SavedState(paramAnonymousParcel);
      }

      public SlidingPanel.SavedState[] newArray(int paramAnonymousInt) {
        return new SlidingPanel.SavedState[paramAnonymousInt];
      }
    };
    int visibility;

    private SavedState(Parcel paramParcel) {
      super(paramParcel);
      // Fields must be read in the order writeToParcel wrote them: superclass state first, then
      // visibility.
      this.visibility = paramParcel.readInt();
    }

    public void writeToParcel(Parcel paramParcel, int paramInt) {
      super.writeToParcel(paramParcel, paramInt);
      paramParcel.writeInt(this.visibility);
    }
  }
}
