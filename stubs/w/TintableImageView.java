package w;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

/** Stands in for the maker's widget library: an image view whose tint follows its state (selected, pressed...). */
public class TintableImageView extends ImageView {
    private ColorStateList tint;

    public TintableImageView(Context context) {
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Tints the image with the colour of the list for the current state. */
    public void setColorFilter(ColorStateList tint) {
        this.tint = tint;
        refreshTint();
    }

    /** Applies the tint again for the current state. */
    public void refreshTint() {
        if (tint != null) {
            setColorFilter(tint.getColorForState(getDrawableState(), tint.getDefaultColor()), PorterDuff.Mode.SRC_IN);
        }
    }

    /** Drops the tint. */
    public void resetTint() {
        tint = null;
        clearColorFilter();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        refreshTint();
    }
}
