package w;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** Stands in for the maker's widget library: a centred text drawn filled and outlined, sized to a share of the view's height. */
public class StrokeTextView extends View {
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String text = "";
    private float heightRatio = 0.5f;

    public StrokeTextView(Context context) {
        this(context, null);
    }

    public StrokeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fill.setTextAlign(Paint.Align.CENTER);
        stroke.setTextAlign(Paint.Align.CENTER);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        invalidate();
    }

    public void setTextFillColor(int color) {
        fill.setColor(color);
        invalidate();
    }

    public void setTextStrokeColor(int color) {
        stroke.setColor(color);
        invalidate();
    }

    public void setTextHeightRatio(float ratio) {
        heightRatio = ratio;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = getHeight() * heightRatio;
        fill.setTextSize(size);
        stroke.setTextSize(size);
        float y = getHeight() / 2f - (fill.descent() + fill.ascent()) / 2f;
        canvas.drawText(text, getWidth() / 2f, y, stroke);
        canvas.drawText(text, getWidth() / 2f, y, fill);
    }
}
