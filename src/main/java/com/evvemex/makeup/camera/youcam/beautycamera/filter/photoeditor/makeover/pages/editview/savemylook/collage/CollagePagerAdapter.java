/*
 * Renders collage pages and serves them to a ViewPager. addItems decodes each template's frame
 * file, draws the current session photos into the frame's slots and stacks the frame on top, then
 * inserts the templates and finished bitmaps at matching indexes of two parallel lists. The pager
 * reads those lists by position, and getImagePath writes a page to a PNG once and remembers the
 * file by the bitmap's identity. release recycles every page and empties all three collections.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.editview.savemylook.collage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.viewengine.PhotoSession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.viewengine.ViewEngine;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.collageBasicView.CollageTemplateSource.CollageTemplate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Pages through collage templates: each page is the template's frame with the session photos
 * (StatusManager's image ids, e.g. before -10 and after -11, one per slot in turn) drawn into its slots.
 */
public class CollagePagerAdapter extends PagerAdapter {

    /**
     * Front inserts new pages at index 0; Back appends them after the existing ones.
     */
    public enum AddDirection { Front, Back }

    public interface OnAddListener {
        /**
         * Called only when at least one template was rendered, with the direction used.
         */
        void onAdd(AddDirection direction);
    }

    public interface OnFinishListener {
        /**
         * Called after every addItems call, even when nothing was added.
         */
        void onFinish();
    }

    private final Context context;
    /**
     * Kept parallel to pages: index i of both lists belongs to the same template.
     */
    private final List<CollageTemplate> items = new ArrayList<>();
    private final List<Bitmap> pages = new ArrayList<>();
    /**
     * Keyed by bitmap identity, so a page keeps its written file even after Front insertions shift
     * its position.
     */
    private final Map<Bitmap, String> paths = new IdentityHashMap<>();
    private OnAddListener onAddListener;
    private OnFinishListener onFinishListener;

    public CollagePagerAdapter(Context context) {
        this.context = context;
    }

    public void setOnAddListener(OnAddListener listener) {
        onAddListener = listener;
    }

    public void setOnFinishListener(OnFinishListener listener) {
        onFinishListener = listener;
    }

    /** Renders the templates that have a frame, adds them at the front or back, then tells the listeners. */
    public void addItems(AddDirection direction, Collection<? extends CollageTemplate> templates) {
        // Templates whose frame fails to decode are dropped here, so items and pages keep the same
        // length.
        List<CollageTemplate> added = new ArrayList<>();
        List<Bitmap> rendered = new ArrayList<>();
        for (CollageTemplate template : templates) {
            Bitmap page = render(template);
            if (page != null) {
                added.add(template);
                rendered.add(page);
            }
        }
        // Inserting the whole batch at 0 keeps its order: adding A, B to the front of [C] gives
        // [A, B, C].
        int at = direction == AddDirection.Front ? 0 : items.size();
        items.addAll(at, added);
        pages.addAll(at, rendered);
        notifyDataSetChanged();
        if (onAddListener != null && !added.isEmpty()) {
            onAddListener.onAdd(direction);
        }
        if (onFinishListener != null) {
            onFinishListener.onFinish();
        }
    }

    /**
     * Returns null when the frame file cannot be decoded, and addItems skips that template.
     */
    private static Bitmap render(CollageTemplate template) {
        Bitmap frame = BitmapFactory.decodeFile(template.frame.getPath());
        if (frame == null) {
            return null;
        }
        // The page takes the frame's pixel size, and slot fractions are scaled to it.
        Bitmap page = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(page);
        List<Long> ids = StatusManager.getInstance().getImageIds();
        // Photos are handed out round-robin: with 3 slots and 2 image ids, the slots get ids 0, 1,
        // 0. With no ids, only the frame is drawn.
        for (int i = 0; ids != null && !ids.isEmpty() && i < template.slots.size(); i++) {
            PhotoSession session = ViewEngine.getInstance().getSession(ids.get(i % ids.size()));
            Bitmap photo = session != null ? session.getBitmap() : null;
            // A missing session or bitmap leaves that slot empty, so the frame shows through.
            if (photo != null) {
                RectF slot = template.slots.get(i);
                // Slots hold fractions of the page. On a 1000×800 page, left 0.5 and bottom 0.25
                // become x 500 and y 200.
                RectF dst = new RectF(slot.left * page.getWidth(), slot.top * page.getHeight(), slot.right * page.getWidth(), slot.bottom * page.getHeight());
                canvas.drawBitmap(photo, centreCrop(photo, dst), dst, null);
            }
        }
        // The frame is drawn last so it covers the photo edges. Only its transparent areas show
        // the photos beneath.
        canvas.drawBitmap(frame, 0, 0, null);
        // The frame pixels are already copied into the page, so the decoded frame is no longer
        // needed.
        frame.recycle();
        return page;
    }

    /** The centred part of the photo with the slot's aspect ratio. */
    private static Rect centreCrop(Bitmap photo, RectF slot) {
        // Taking the larger ratio makes the photo cover the slot completely. For a 1000×500 photo
        // and a 200×200 slot, the scale is 0.4, the crop is 500×500 and it starts at x 250:
        // Rect(250, 0, 750, 500).
        float scale = Math.max(slot.width() / photo.getWidth(), slot.height() / photo.getHeight());
        int w = Math.round(slot.width() / scale);
        int h = Math.round(slot.height() / scale);
        int x = (photo.getWidth() - w) / 2;
        int y = (photo.getHeight() - h) / 2;
        return new Rect(x, y, x + w, y + h);
    }

    public CollageTemplate getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public Bitmap getBitmap(int position) {
        return position >= 0 && position < pages.size() ? pages.get(position) : null;
    }

    /** The page written as a PNG in the cache folder on the first call; null when it cannot be written. */
    public String getImagePath(int position) {
        Bitmap page = getBitmap(position);
        if (page == null || paths.containsKey(page)) {
            // Returns the path already written for this bitmap. It does not write the file again.
            return page == null ? null : paths.get(page);
        }
        // The name uses the position at the time of the first write and the template's key.
        File file = new File(context.getCacheDir(), "collage_" + position + "_" + items.get(position).key + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            page.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            // A failed write caches nothing, so the next call tries again.
            return null;
        }
        paths.put(page, file.getPath());
        return file.getPath();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Forces the ViewPager to rebuild every page on notifyDataSetChanged. This is needed
        // because Front insertion and release move or remove pages at existing positions.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView view = new ImageView(context);
        view.setImageBitmap(pages.get(position));
        container.addView(view);
        // The ImageView itself is the page key that isViewFromObject compares against.
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public void release() {
        // Pages are recycled, so any view still showing one must be dropped. The
        // notifyDataSetChanged below does this.
        for (Bitmap page : pages) {
            page.recycle();
        }
        pages.clear();
        paths.clear();
        items.clear();
        notifyDataSetChanged();
    }
}
