/*
 * Implements a palette swatch view that shows one makeup color as a plain color, a tinted mask
 * image, an optional gloss overlay, a texture image and a serial number label. The checked state
 * is stored as the view's selected state. For multi-color palettes, loadDrawables decodes two
 * texture bitmaps on a shared background thread pool and posts the result to the main thread as
 * the color view's background. The subscription is kept as a tag on the color view. On detach, a
 * load still in flight is disposed and its colors are saved, so onAttachedToWindow can start it
 * again.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.ResourcePaths;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.palette.drawable.ColorBitmapPair;
import com.google.common.base.Optional;
import com.pf.common.concurrent.NamedThreadFactory;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import w.TintableImageView;

public final class ColorSelectItemView extends FrameLayout implements Checkable {

    private TintableImageView maskView;

    private View colorView;
    private TextView serialNumberView;
    private ImageView textureView;
    private View glossMaskView;

    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Copy-on-write list, so readers holding the list returned by getMakeupColors can iterate it
     * while it is filled.
     */
    private final List<YMKPrimitiveData.DetectedColor> makeupColors = new CopyOnWriteArrayList<>();
    /**
     * Colors of the most recent loadDrawables call, kept so an interrupted load can be repeated.
     */
    private List<YMKPrimitiveData.DetectedColor> lastColors;
    /**
     * Colors to reload on the next attach; non-null only between a detach that cut a load short
     * and the following attach.
     */
    private List<YMKPrimitiveData.DetectedColor> pendingColors;

    public ColorSelectItemView(final Context context, final int layout) {
        super(context);
        initViews(context, layout);
    }

    public ColorSelectItemView(final Context context) {
        this(context, R.layout.color_select_items);
    }

    private void initViews(final Context context, int layout) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = Objects.requireNonNull(inflater).inflate(layout, this);

        maskView = view.findViewById(R.id.colorItemMask);
        colorView = view.findViewById(R.id.colorItemColor);
        serialNumberView = view.findViewById(R.id.colorItemSerialNumber);
        textureView = view.findViewById(R.id.colorItemColorTexture);
        // inflate with a root returns the root itself, so searching this view finds the same
        // children as searching view.
        glossMaskView = findViewById(R.id.colorGlossMask);
    }

    public void setImage(final Bitmap bitmap) {
        final Drawable drawable = new BitmapDrawable(Globals.getInstance().getResources(), bitmap);
        setImage(drawable);
    }

    private void setImage(final Drawable drawable){
        if (maskView != null) {
            maskView.setImageDrawable(drawable);
            maskView.refreshTint();
        }
    }

    /**
     * The label color is updated even for a null color, in which case it falls back to white.
     */
    public void setColor(final YMKPrimitiveData.DetectedColor detectedColor) {
        setTextColorByShadeColor(detectedColor);
        if (colorView != null && detectedColor != null) {
            colorView.setBackgroundColor(Color.rgb(detectedColor.getRed(),
                                    detectedColor.getGreen(),
                                    detectedColor.getBlue()));
        }
    }

    public final void setMaskBitmap(Bitmap bitmap, int colorInt) {
        if (maskView != null) {
            maskView.setImageBitmap(bitmap);
            maskView.setColorFilter(ColorStateList.valueOf(colorInt));
        }
    }

    public final void hideGloss() {
        if (glossMaskView != null) {
            glossMaskView.setVisibility(GONE);
        }
    }

    public final void showGloss(Bitmap bitmap) {
        if (glossMaskView != null) {
            glossMaskView.setBackground(new BitmapDrawable(glossMaskView.getContext().getResources(), bitmap));
            glossMaskView.setVisibility(VISIBLE);
        }
    }

    public void loadTexture(Context context, YMKPrimitiveData.DetectedColor detectedColor) {
        // Clears the previous bitmap first so a recycled view does not show an old texture while
        // Glide loads the new one.
        textureView.setImageBitmap(null);

        if (colorView != null && detectedColor != null) {
            Glide.with(context)
                .load(ResourcePaths.getTexturePath(detectedColor.getTextureDirectory(),
                        detectedColor.getTextureFileName()))
                .transition(new com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions().crossFade())
                .into(textureView);
        }
    }

    private void setTextColorByShadeColor(final YMKPrimitiveData.DetectedColor detectedColor) {
        if (serialNumberView == null) {
            return;
        }
        // Near-white shades get grey text so the label stays readable; for example (240, 235, 231)
        // passes all three checks and gets grey, while (229, 255, 255) fails the red check and
        // keeps white.
        int grey = Color.rgb(138, 138, 138);
        int textColorResId = Color.WHITE;
        if (detectedColor != null) {

            if (detectedColor.getRed() >= 230
                && detectedColor.getGreen() >= 230
                && detectedColor.getBlue() >= 230) {
                textColorResId = grey;
            }
        }

        serialNumberView.setTextColor(textColorResId);
    }

    /**
     * Checkable is mapped onto the selected state, so state_selected drawables in the layout also
     * reflect the checked state.
     */
    @Override
    public void setChecked(boolean checked) {
        setSelected(checked);
    }

    @Override
    public boolean isChecked() {
        return isSelected();
    }

    @Override
    public void toggle() {
        setSelected(!isSelected());
    }

    /**
     * Disposes the pending palette load, if any, using the subscription stored under the tag by
     * loadDrawables.
     */
    void cancelLoading() {
        final Object loadTask = colorView.getTag(R.id.LiveHairDyeSkuSetDrawableTask);
        if (loadTask != null) {
            ((Disposable) loadTask).dispose();
        }
    }

    void setMakeupColors(final Collection<YMKPrimitiveData.DetectedColor> colors) {
        // Only the first non-empty collection is kept; later calls are ignored until the list is
        // empty again.
        if (makeupColors.isEmpty()) {
            makeupColors.addAll(colors);
        }
    }

    List<YMKPrimitiveData.DetectedColor> getMakeupColors() {
        return makeupColors;
    }

    void loadDrawables(final List<YMKPrimitiveData.DetectedColor> colors) {
        // Drops any earlier subscription so an older, slower load cannot overwrite this one's
        // background.
        disposables.clear();
        lastColors = colors;
        pendingColors = null;
        // The FutureTask wrapper lets cancelTask interrupt the pool thread that is decoding
        // bitmaps.
        final FutureTask<Optional<ColorBitmapPair>> task = new FutureTask<>(new PaletteBitmapTask(colors));

        // An absent result is filtered out and leaves the background unchanged. doFinally cancels
        // the task on completion, error or dispose. Results and errors are handled on the main
        // thread.
        final Disposable disposable =
                Observable.fromCallable((Callable<Optional<ColorBitmapPair>>) () -> runTaskAndGet(task))
                        .subscribeOn(scheduler)
                        .filter((Predicate<Optional<ColorBitmapPair>>) Optional::isPresent)
                        .map(Optional::get)
                        .doFinally(() -> cancelTask(task))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe((Consumer<ColorBitmapPair>) colorView::setBackground,
                                (Consumer<Throwable>) error -> logFailure(task, error));

        // Stored on the view so cancelLoading and onDetachedFromWindow can reach the subscription.
        colorView.setTag(R.id.LiveHairDyeSkuSetDrawableTask, disposable);
        disposables.add(disposable);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Repeats a load that was cut short by the previous detach.
        if (pendingColors != null) {
            final List<YMKPrimitiveData.DetectedColor> colors = pendingColors;
            pendingColors = null;
            loadDrawables(colors);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        final Object loadTask = colorView.getTag(R.id.LiveHairDyeSkuSetDrawableTask);
        // A subscription that is not yet disposed is treated as still running, so its colors are
        // saved for reattachment before clear disposes it.
        if (loadTask != null && !((Disposable) loadTask).isDisposed()) {
            pendingColors = lastColors;
        }
        disposables.clear();
        super.onDetachedFromWindow();
    }

    // CAN'T block UI thread.
    private static Optional<ColorBitmapPair> runTaskAndGet(final FutureTask<Optional<ColorBitmapPair>> task)
            throws Exception {
        // Runs the task on the calling pool thread, so get does not wait. Exceptions thrown by the
        // callable come back from get wrapped in an ExecutionException and reach logFailure.
        task.run();

        if (task.isCancelled()) {
            return Optional.absent();
        }

        return task.get();
    }

    private static void cancelTask(final FutureTask<Optional<ColorBitmapPair>> task) throws Exception {
        // cancel(true) interrupts the thread if call is still running, which makes the next
        // checkInterrupted throw. It has no effect on a task that has already finished.
        task.cancel(true);
    }

    private static void logFailure(final FutureTask<Optional<ColorBitmapPair>> task, final Throwable error)
            throws Exception {
        // Failures caused by cancellation are expected on dispose and are not logged.
        if (!task.isCancelled()) {
            Log.e("LiveHairPaletteAdapter", "Prepare drawable failed", error);
        }
    }

    private static final class PaletteBitmapTask implements Callable<Optional<ColorBitmapPair>> {

        private final List<YMKPrimitiveData.DetectedColor> colors;

        PaletteBitmapTask(final List<YMKPrimitiveData.DetectedColor> colors) {
            this.colors = colors;
        }

        @Override
        public Optional<ColorBitmapPair> call() throws Exception {
            // Checked before and after each decode so a cancelled load stops between file reads
            // instead of decoding every bitmap.
            checkInterrupted();

            if (CollectionUtils2.isEmpty(colors)) {
                Log.d("LiveHairPaletteAdapter", "No color can be used.");
                return Optional.absent();
            }

            // Reads entry 0 as the shade texture and entry 1 as the highlight texture, so it
            // expects at least two colors.
            final Bitmap shadePixColor = BitmapFactory.decodeFile(
                    ResourcePaths.getTexturePath(colors.get(0).getTextureDirectory(),
                            colors.get(0).getTextureFileName()));
            checkInterrupted();

            final Bitmap highlightPixColor = BitmapFactory.decodeFile(
                    ResourcePaths.getTexturePath(colors.get(1).getTextureDirectory(),
                            colors.get(1).getTextureFileName()));
            checkInterrupted();

            return Optional.of(new ColorBitmapPair(shadePixColor, highlightPixColor));
        }

        private static void checkInterrupted() throws InterruptedException {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("Task might be canceled.");
            }
        }
    }

    /**
     * One static pool is shared by every instance, so palette loads from all swatches queue on the
     * same threads.
     */
    private static final Scheduler scheduler =
            Schedulers.from(
                    createExecutor()
            );

    private static Executor createExecutor() {
        // With 4 processors this gives 7 threads. Core and maximum sizes are equal and the queue
        // is unbounded, so extra tasks wait in the queue rather than adding threads.
        final int corePoolSize =
                Runtime.getRuntime().availableProcessors() * 2 - 1;
        final int maximumPoolSize = corePoolSize;
        final long keepAliveTime = 10;
        final TimeUnit unit = TimeUnit.SECONDS;
        final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>();
        final ThreadFactory threadFactory = new NamedThreadFactory() {
            @Override
            protected String getNamePrefix() {
                return "LiveHairDyeSkuSetDrawableExecutor#";
            }
        };

        final ThreadPoolExecutor executor = new ThreadPoolExecutor(corePoolSize,
                maximumPoolSize,
                keepAliveTime,
                unit,
                workQueue,
                threadFactory);
        // Lets even core threads exit after 10 idle seconds, so the pool keeps no threads once
        // loading stops.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

}
