package w;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the maker's widget library: a row of category names with the current one centred
 * and highlighted; the row wraps round. A tap on a name or a swipe changes the current one.
 */
public class TextLoopView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<String> categories = new ArrayList<>();
    private float displayCount = 3;
    private int currentIndex;
    private int normalColor = Color.BLACK;
    private int highlightColor = 0xFFF23B77;
    private OnIndexChangeListener listener;
    private float downX;

    /** Told when the current index changes. */
    public interface OnIndexChangeListener {
        void onIndexChanged(int curIndex, boolean allIn, boolean byUser);
    }

    public TextLoopView(Context context) {
        this(context, null);
    }

    public TextLoopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(14 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public void setCategoryList(List<String> categories) {
        this.categories = new ArrayList<>(categories);
        invalidate();
    }

    public void setDisplayCount(float count) {
        displayCount = count;
        invalidate();
    }

    public void setCurrentIndex(int index) {
        setIndex(index, false);
    }

    public void setNormalColor(int color) {
        normalColor = color;
    }

    public void setHighlightColor(int color) {
        highlightColor = color;
    }

    public void setTypeface(Typeface typeface) {
        paint.setTypeface(typeface);
    }

    public void setOnIndexChangeListener(OnIndexChangeListener listener) {
        this.listener = listener;
    }

    private void setIndex(int index, boolean byUser) {
        int n = categories.size();
        if (n == 0) {
            return;
        }
        currentIndex = ((index % n) + n) % n;
        invalidate();
        if (listener != null) {
            listener.onIndexChanged(currentIndex, n <= displayCount, byUser);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int n = categories.size();
        if (n == 0) {
            return;
        }
        float slot = getWidth() / displayCount;
        float y = getHeight() / 2f - (paint.descent() + paint.ascent()) / 2f;
        int side = (int) Math.ceil(displayCount / 2);
        for (int i = -side; i <= side; i++) {
            if (n <= displayCount && (currentIndex + i < 0 || currentIndex + i >= n)) {
                continue;
            }
            int idx = ((currentIndex + i) % n + n) % n;
            paint.setColor(i == 0 ? highlightColor : normalColor);
            canvas.drawText(categories.get(idx), getWidth() / 2f + i * slot, y, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                return true;
            case MotionEvent.ACTION_UP:
                float slot = getWidth() / displayCount;
                float dx = event.getX() - downX;
                int step = Math.abs(dx) > slot / 2 ? -Math.round(dx / slot)
                        : Math.round((event.getX() - getWidth() / 2f) / slot);
                if (step != 0) {
                    setIndex(currentIndex + step, true);
                }
                return true;
            default:
                return true;
        }
    }
}
