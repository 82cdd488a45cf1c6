package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.torletro.uma.UMAUniqueID;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.masteraccess.Exporter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.editview.savemylook.collage.CollagePagerAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.BusySession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.CollageDownloader;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationJsCalls;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationShareImageUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.collageBasicView.CollageTemplateSource;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.pf.common.AppContext;
import com.pf.common.annotation.GsonModel;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.CompletableSubject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import w.dialogs.AlertDialog;

/**
 * Web viewer for the iBon page; hands the collage images to the page through the
 * "control" JavaScript interface.
 */
public class IbonWebViewActivity extends WebViewerExActivity {
    private static final String TAG = "IbonWebViewActivity";
    /**
     * Created in onCreate and read by the preparation chain, the JavaScript handlers and
     * onDestroy; its image paths are both read and overwritten by the crop step in renderCollage.
     */
    private CollagePagerAdapter collageAdapter;
    /**
     * Comes from the "HideTopBar" extra; when true, shouldOverrideUrl returns true for every URL.
     */
    private boolean hideTopBar;
    /**
     * When true, handleBackPress finishes the activity after blanking the page instead of falling
     * through to the parent.
     */
    private boolean finishOnBack;
    /**
     * Set only by the page's backToLauncher action, just before handleBackPress in the same
     * runnable; finishOnBack is checked first and takes precedence.
     */
    private boolean launcherRedirect;
    /**
     * Written in the success callback of createCollageFile, which runs on whatever thread
     * subscribes (such as the JavaScript bridge thread), and read in onDestroy on the main thread.
     * Only the last successful file is kept here.
     */
    private volatile File collageFile;
    /**
     * Every file handed out by createShareFile; onDestroy deletes each one with its folder.
     */
    private final List<File> shareFiles = new CopyOnWriteArrayList<>();
    /**
     * Singleton used here only to upload a share file and get back its Uri.
     */
    private final ConsultationShareImageUnit shareImageUnit = ConsultationShareImageUnit.getInstance();
    /**
     * Holds the cached result of loadCollageTemplates and is set before onCreate returns. Later
     * subscribers in handleSetAllCollage get the stored outcome without a second render. Because
     * the chain ends in onErrorComplete, it only ever completes.
     */
    private io.reactivex.Completable prepareCompletable;

    /**
     * Static, so it is shared by all instances; handleBackPress calls it at most once and then
     * clears it.
     */
    private static DialogInterface.OnDismissListener dismissListener;

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        android.content.Intent i = getIntent();
        if (i != null) {
            this.hideTopBar = i.getBooleanExtra("HideTopBar", false);
            this.finishOnBack = i.getBooleanExtra(getString(R.string.BACK_TARGET_FINISH), false);
        }
        if (this.webView != null) {
            // A fixed 100% text zoom keeps the system font scale from resizing the page text.
            this.webView.getSettings().setTextZoom(100);
        }
        this.collageAdapter = new CollagePagerAdapter(this);
        // Starts preparation right away so that prepareCompletable is assigned before any
        // JavaScript handler subscribes to it.
        prepareCollageImage();

        // Adjust-resize shrinks the window for the soft keyboard, so the page's input fields stay
        // visible.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onDestroy() {
        // Deletes the file last recorded in collageFile and every share file with its folder.
        this.collageAdapter.release();
        if (this.collageFile != null) {
            FileUtils2.delete(this.collageFile);
        }
        // Each share file sits in its own nanoTime folder from createShareFile. Deleting the
        // parent after the file removes that folder once it is empty.
        for (File file : this.shareFiles) {
            FileUtils2.delete(file);
            file.getParentFile().delete();
        }
        super.onDestroy();
    }

    /**
     * The stored listener is consumed by the next back press that leaves the page rather than
     * stepping back in web history, whichever instance handles it.
     */
    public static void setDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    @Override
    protected boolean handleBackPress() {
        // While the page has history, a back press only steps the page back and reports the press
        // as handled.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        // Clearing after the call means a later back press will not fire the same listener again.
        if (dismissListener != null) {
            dismissListener.onDismiss(null);
            dismissListener = null;
        }
        // Drops the cache, history and view, and loads about:blank, so the old page content is
        // gone before the activity leaves.
        if (webView != null) {
            webView.clearCache(true);
            webView.clearHistory();
            webView.clearView();
            webView.loadUrl("about:blank");
        }
        // Order matters: finishOnBack wins over launcherRedirect, and the parent's handling runs
        // only when neither is set.
        if (finishOnBack) {
            finish();
            return true;
        }
        if (launcherRedirect) {
            startActivity(new Intent(getApplicationContext(), LauncherActivity.class));
            finish();
            return true;
        }
        return super.handleBackPress();
    }

    @GsonModel
    private static final class CollageUrlsPayload {
        @GsonModel
        private static final class CollageImageUrl {
            private String url = "";
        }

        private List<CollageImageUrl> urls = new ArrayList<>();

        private static String buildUrlsJson(CollagePagerAdapter collageAdapter, com.google.gson.Gson gson) {
            List<CollageImageUrl> urls = collectImageUrls(collageAdapter);

            if (CollectionUtils2.isEmpty(urls)){
                return "";
            }

            CollageUrlsPayload payload = new CollageUrlsPayload();
            payload.urls = urls;
            return gson
                    .toJsonTree(payload)
                    .getAsJsonObject()
                    .get("urls")
                    .toString();
        }

        private static List<CollageImageUrl> collectImageUrls(CollagePagerAdapter collageAdapter) {
            List<CollageImageUrl> urls = new ArrayList<>();
            CollageImageUrl url;
            for (int i = 0; i < collageAdapter.getCount(); i++) {
                String path = collageAdapter.getImagePath(i);
                if (!TextUtils.isEmpty(path)) {
                    url = new CollageImageUrl();
                    url.url = "file://" + path;
                    urls.add(url);
                }
            }
            return urls;
        }
    }

    private void prepareCollageImage() {
        // The busy session is opened before the work and closed in doOnTerminate, so it ends on
        // either outcome. The work runs on the io scheduler and results arrive on the main thread.
        final BusySession busySession = this.support.openDefaultSession();
        // cache() makes the chain run only once, and this subscription is what starts it.
        prepareCompletable = loadCollageTemplates().cache();
        this.support.addDisposable(Completable.wrap(prepareCompletable)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnTerminate(new Action() {
                    @Override
                    public void run() throws Exception {
                        busySession.close();
                    }
                })
                .subscribe(io.reactivex.internal.functions.Functions.EMPTY_ACTION, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Only logs: loadCollageTemplates has already turned any failure into
                        // completion after showing its dialog.
                        Log.debug(TAG, "prepare image failed", throwable);
                    }
                }));
    }

    /**
     * Runs these steps in order: set the image ids, load the templates for the current collage
     * setting, then render them through the adapter. Any failure shows a dialog on the main thread
     * and is then swallowed.
     */
    private io.reactivex.Completable loadCollageTemplates() {
        return io.reactivex.Completable
                .fromRunnable(new Runnable() {
                    @Override
                    public void run() {
                        // Runs first, on the io thread chosen by prepareCollageImage's
                        // subscribeOn, before any template is loaded.
                        ImmutableList<Long> collageGuids = ImmutableList.of(-10L, -11L);
                        StatusManager.getInstance().setImageIds(collageGuids, null);
                    }
                })
                .andThen(CollageDownloader.loadCollageTemplates(PreferenceHelper.getCollageSetting()))
                .flatMapCompletable(new Function<List<CollageTemplateSource.CollageTemplate>, CompletableSource>() {
                    @Override
                    public CompletableSource apply(List<CollageTemplateSource.CollageTemplate> collageTemplates) throws Exception {
                        return renderCollage(collageTemplates);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // No dialog is shown unless the permission check passes.
                        if (!PermissionChecker.of(IbonWebViewActivity.this).pass()){
                            return;
                        }

                        new AlertDialog.Builder(IbonWebViewActivity.this)
                                .setDefaultStyle()
                                .setMessage(R.string.consultation_no_collage)
                                .setPositiveButton(R.string.dialog_Ok, PermissionChecker.wrap(PermissionChecker.of(IbonWebViewActivity.this), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Pressing OK leaves the page by the same path as a back
                                        // press.
                                        handleBackPress();
                                    }
                                }))
                                .show();
                    }
                })
                .onErrorComplete();
    }

    private final CollagePagerAdapter.AddDirection addDirection = CollagePagerAdapter.AddDirection.Front;

    /**
     * Bridges the adapter's finish callback into a Completable. The subject completes after every
     * page image has been decoded, cropped and written back in sequence. It errors when the
     * adapter has no pages or any save fails.
     */
    private CompletableSource renderCollage(List<CollageTemplateSource.CollageTemplate> templates) {
        final CompletableSubject subject = CompletableSubject.create();
        collageAdapter.setOnFinishListener(new CollagePagerAdapter.OnFinishListener() {
            @Override
            public void onFinish() {
                // Images are saved only when the permission check passes.
                if (!PermissionChecker.of(IbonWebViewActivity.this).pass()){
                    return;
                }
                final int total = collageAdapter.getCount();
                // Zero pages ends the subject with an error instead of completion.
                if (total > 0) {
                    List<CompletableSource> saveBitmaps = Lists.newArrayList();
                    for (int i = 0; i < collageAdapter.getCount(); i++) {
                        final String s = collageAdapter.getImagePath(i);
                        // Each page is decoded when its save is subscribed.
                        saveBitmaps.add(Single.fromCallable(new Callable<Bitmap>() {
                                    @Override
                                    public Bitmap call() {
                                        return BitmapFactory.decodeFile(s);
                                    }
                                })
                                .map(new Function<Bitmap, File>() {
                                    @Override
                                    public File apply(Bitmap bitmap) throws Exception {
                                        // Crop images wider than a 0.65 width/height ratio to that ratio, centred.
                                        Bitmap source = bitmap;
                                        if ((float) source.getWidth() / source.getHeight() > 0.65F) {
                                            // Example: a 1000x1000 image has ratio 1.0 > 0.65, so
                                            // the width becomes (int)(1000*0.65) = 650 and x =
                                            // (1000-650)/2 = 175, giving a centred 650x1000 slice.
                                            source = Bitmap.createBitmap(bitmap,
                                                    (bitmap.getWidth() - (int) (bitmap.getHeight() * 0.65F))/2,
                                                    0,
                                                    (int) (bitmap.getHeight() * 0.65F),
                                                    bitmap.getHeight());
                                        }
                                        // Writes back over the same path it was decoded from, so
                                        // the adapter's paths afterwards point at the cropped
                                        // images. A null path throws here and fails the whole
                                        // sequence.
                                        File file = new File(Objects.requireNonNull(s));
                                        Bitmaps.Writer.DEFAULT.write(source, file);
                                        return file;
                                    }
                                })
                                .ignoreElement());
                    }
                    // concat runs the saves one after another; the first failure stops the
                    // remaining saves and errors the subject.
                    Completable.concat(saveBitmaps)
                            .subscribe(new Action() {
                                @Override
                                public void run() throws Exception {
                                    subject.onComplete();
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Exception {
                                    subject.onError(throwable);
                                }
                            });
                } else {
                    subject.onError(new RuntimeException("collagePagerAdapter return empty collage"));
                }
            }
        });
        // The listener is registered before items are added, so a finish reported while adding is
        // still caught.
        collageAdapter.addItems(addDirection, templates);

        // Returned before it ends; it terminates only from the onFinish callback above.
        return subject;
    }

    @Override
    protected boolean shouldOverrideUrl(Uri uri) {
        // With hideTopBar set, every URL is reported as overridden; otherwise the parent decides.
        return this.hideTopBar || super.shouldOverrideUrl(uri);
    }

    @Override
    protected String getPageName() {
        return "SharePageWebViewActivity";
    }

    @Override
    protected void configureWebView(WebView webView) {
        super.configureWebView(webView);
        // Exposes ControlInterface to the page as window.control, so the page calls
        // control.action(name, paramsJson).
        webView.addJavascriptInterface(new ControlInterface(), "control");
    }

    @GsonModel
    private static final class TargetRequest {
        @com.google.gson.annotations.SerializedName("targetid")
        private String targetId = "";
    }

    @GsonModel
    private static final class PhotoShareRequest {
        @com.google.gson.annotations.SerializedName("targetid")
        private String targetId = "";

        @com.google.gson.annotations.SerializedName("photonumber")
        private int photoNumber;
    }

    private class ControlInterface {
        private final com.google.gson.Gson gson = new com.google.gson.GsonBuilder().disableHtmlEscaping().create();

        /**
         * Maps a collage index to the cached Single that writes that page. Repeat uploads of the
         * same index reuse one decode and write. Access goes through the synchronized methods
         * below.
         */
        private final SparseArray<Single<File>> pendingCollages = new SparseArray<>();

        @JavascriptInterface
        public void action(String actionName, String actionParams) {
            Log.debug(TAG, "action command " + actionName + " params " + actionParams);

            if ("setAllCollage".equalsIgnoreCase(actionName)) {
                handleSetAllCollage(actionParams);
            } else if ("backToCamera".equalsIgnoreCase(actionName)) {
                backToCamera();
            } else if ("backToLauncher".equalsIgnoreCase(actionName)) {
                backToLauncher();
            } else if ("ibonUpload".equalsIgnoreCase(actionName)) {
                handleIbonUpload(actionParams);
            }
        }

        private void handleSetAllCollage(final String params) {
            // Parsed before waiting, so the page's targetid is captured now and used once
            // preparation completes.
            final TargetRequest request = gson.fromJson(params, TargetRequest.class);

            IbonWebViewActivity.this.support.addDisposable(
                    prepareCompletable
                            .subscribe(new io.reactivex.functions.Action() {
                                @Override
                                public void run() throws Exception {
                                    final String json = CollageUrlsPayload.buildUrlsJson(collageAdapter, gson);
                                    // With no image paths, the collage call is skipped but the
                                    // unique-id call below is still sent.
                                    if (!TextUtils.isEmpty(json)) {
                                        evaluateJs(new Callable<com.torletro.beautycircle.utility.js.JsBridge.Script>() {
                                            @Override
                                            public com.torletro.beautycircle.utility.js.JsBridge.Script call() {
                                                return ConsultationJsCalls.createSetAllCollageCall(json, request.targetId);
                                            }
                                        });
                                    }
                                    evaluateJs(new Callable<com.torletro.beautycircle.utility.js.JsBridge.Script>() {
                                        @Override
                                        public com.torletro.beautycircle.utility.js.JsBridge.Script call() {
                                            return ConsultationJsCalls.createSetUniqueIdCall(UMAUniqueID.getId(IbonWebViewActivity.this));
                                        }
                                    });
                                }
                            }, io.reactivex.internal.functions.Functions.emptyConsumer()));
        }

        private void backToCamera() {
            // Posted to the main thread because handleBackPress calls WebView methods, which must
            // run on the UI thread.
            AppContext.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    handleBackPress();

                }
            });
        }

        private void backToLauncher() {
            AppContext.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // Set in the same main-thread runnable, just before handleBackPress reads it.
                    launcherRedirect = true;
                    handleBackPress();
                }
            });
        }

        private void handleIbonUpload(final String params) {
            final PhotoShareRequest request = gson.fromJson(params, PhotoShareRequest.class);
            // The call returns without uploading when the dialog lock reports locked for the 400
            // ms window.
            if (getDialogLock().isLocked(400L, TimeUnit.MILLISECONDS, null)) {
               return;
            }
            // A new share file is created for each call. If a cached Single already exists for
            // this index, it yields the file from its first run rather than this new one.
            IbonWebViewActivity.this.support.addDisposable(getOrCreateCollage(request.photoNumber, createShareFile())
                    .flatMap(new Function<File, SingleSource<Uri>>() {
                        @Override
                        public SingleSource<Uri> apply(File file) throws Exception {
                            return shareImageUnit.uploadImage(file);
                        }
                    })
                    .subscribe(new Consumer<Uri>() {
                        @Override
                        public void accept(final Uri uri) throws Exception {
                            evaluateJs(new Callable<com.torletro.beautycircle.utility.js.JsBridge.Script>() {
                                @Override
                                public com.torletro.beautycircle.utility.js.JsBridge.Script call() {
                                    // The page receives the uploaded image's Uri together with the
                                    // device's unique id.
                                    return ConsultationJsCalls.createIbonUploadCall(uri.toString(), UMAUniqueID.getId(IbonWebViewActivity.this));
                                }
                            });
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            throwable.printStackTrace();
                        }
                    }));
        }

        /**
         * Builds a path of the form <root>/consultation_share_image/<nanoTime>/look_detail.jpg.
         * The per-call folder lets the file name stay fixed. The file is recorded in shareFiles so
         * onDestroy removes it.
         */
        private File createShareFile() {
            String saveBasePath = DownloadFolderHelper.getRootFolderPath();
            String fileName = "look_detail.jpg";
            String folderName = String.format(Locale.US, "consultation_share_image/%d", System.nanoTime());
            File outputCollage = new File(saveBasePath, folderName + "/" + fileName);
            outputCollage.getParentFile().mkdirs();
            shareFiles.add(outputCollage);

            return outputCollage;
        }

        private synchronized void removePending(int collageIndex) {
            pendingCollages.remove(collageIndex);
        }

        /**
         * synchronized together with removePending, so the check and the append are atomic. Two
         * requests for the same index get the same Single.
         */
        private synchronized Single<File> getOrCreateCollage(final int collageIndex, final File defaultFile) {
            Single<File> future = pendingCollages.get(collageIndex);
            if (future != null) {
                return future;
            }

            future = createCollageFile(collageIndex, defaultFile);

            pendingCollages.append(collageIndex, future);
            return future;
        }

        private Single<File> createCollageFile(final int collageIndex, final File defaultFile) {
            // defer postpones the path lookup and decoding until subscription. A null decode
            // result makes Single.just throw, which also ends this Single with an error.
            return Single.defer(new Callable<SingleSource<File>>() {
                @Override
                public SingleSource<File> call() throws Exception {
                    String collagePath = collageAdapter.getImagePath(collageIndex);
                    if (TextUtils.isEmpty(collagePath)) {
                        return Single.error(new RuntimeException("collage image path is empty"));
                    }
                    return Single.just(BitmapFactory.decodeFile(collagePath))
                            .map(new Function<Bitmap, File>() {
                                @Override
                                public File apply(Bitmap bitmap) throws Exception {
                                    File outputCollage = defaultFile;
                                    // With no defaultFile, the image goes to the Exporter output
                                    // path after the output folder is checked; a folder failure
                                    // fails the Single.
                                    if (outputCollage == null) {
                                        String saveBasePath = Exporter.getOutputFolder();
                                        File full = new File(saveBasePath);
                                        if (!Exporter.checkOutputFolder(null, full)) {
                                            throw new RuntimeException("Create out put folder failed");
                                        }

                                        outputCollage = new File(Exporter.getOutputFilePath());
                                    }

                                    Bitmaps.Writer.DEFAULT.write(bitmap, outputCollage);

                                    return outputCollage;
                                }
                            });
                }

            })
                    .doOnSuccess(new Consumer<File>() {
                        @Override
                        public void accept(File file) throws Exception {
                            // Remembers the latest written file so onDestroy can delete it.
                            collageFile = file;
                        }
                    })
                    .doOnError(new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            // Drops the failed entry, so the next request for this index tries
                            // again instead of replaying the cached error.
                            removePending(collageIndex);
                        }
                    })
                    .cache();
        }
    }
}
