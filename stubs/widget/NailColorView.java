package widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

/** Stands in for the maker's widget library: a shape image (a nail) filled with a colour. */
public class NailColorView extends ImageView {
    public NailColorView(Context context) {
        super(context);
    }

    public NailColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the shape coloured: the colour replaces the shape's own, keeping its alpha. */
    public void setColor(Bitmap shape, int color) {
        setImageBitmap(shape);
        setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
}
