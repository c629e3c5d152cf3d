/*
 * Image view that tints its drawable with the color a ColorStateList gives for the current
 * drawable state, applied as a color filter whose PorterDuff mode defaults to SRC_IN. The tint
 * comes from the tint XML attribute at construction or from setTint later, and
 * drawableStateChanged reapplies it whenever the list is stateful.
 */
package com.lormerel.rapklash;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tint;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context, attributeSet, 0);
    }

    public TintableImageView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        init(context, attributeSet, defStyleAttr);
    }

    private void applyTint() {
        if (this.tint != null) {
            // getColorForState falls back to 0, a fully transparent color, when no state matches;
            // with SRC_IN that hides the drawable.
            super.setColorFilter(this.tint.getColorForState(getDrawableState(), 0), this.tintMode);
        }
    }

    private void init(Context context, AttributeSet attributeSet, int defStyleAttr) {
        if (context != null) {
            try {
                TintTypedArray attributes = TintTypedArray.obtainStyledAttributes(context, attributeSet, R.styleable.TintableImageView, defStyleAttr, 0);
                int resourceId = attributes.getResourceId(R.styleable.TintableImageView_tint, 0);
                // A resource reference is resolved through AppCompatResources; otherwise the
                // attribute is read as an inline color, and if it is absent the tint stays null
                // and no filter is set.
                this.tint = resourceId != 0 ? AppCompatResources.getColorStateList(context, resourceId) : attributes.getColorStateList(R.styleable.TintableImageView_tint);
                attributes.recycle();
                applyTint();
            } catch (Resources.NotFoundException unused) {
            }
        }
    }

    public final void setTint(ColorStateList colorStateList, PorterDuff.Mode mode) {
        this.tint = colorStateList;
        this.tintMode = mode;
        // A null tint removes the filter entirely instead of keeping the old color.
        if (this.tint != null) {
            super.setColorFilter(this.tint.getColorForState(getDrawableState(), 0), this.tintMode);
            invalidate();
            return;
        }
        super.clearColorFilter();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A stateless list yields the same color in every state, so it is not reapplied.
        if (this.tint != null && this.tint.isStateful()) {
            applyTint();
        }
    }
}
