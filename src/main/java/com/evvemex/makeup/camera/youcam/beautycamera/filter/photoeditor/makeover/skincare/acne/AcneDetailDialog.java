/*
 * Shows one AcneRecord as three swipeable face results (left, front, right), together with grade
 * scores, the record time, a grade tip bubble and a delete action. onCreate binds the views, fills
 * the scores for the starting faceIndex and starts three Glide loads into frames. The image and
 * arrow buttons are set only after all three bitmaps have arrived. The prev and next buttons and
 * horizontal flings move faceIndex and rebind the scores. Delete first loads the day's records to
 * learn the server uid. Without a uid it wipes local files and saves a deleted record; with one it
 * deletes on the server when a network is available.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.acne;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.torletro.beautycircle.utility.AccountManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseSupport;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.AcneCameraCtrl;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.unit.AcneDaily;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.unit.SkinCareDaily;
import com.pf.common.AppContext;
import com.pf.common.utility.AsyncTaskHelper;
import com.pf.common.utility.ConnectionUtils;
import com.pf.common.utility.DateUtil;
import com.pf.common.utility.PromisedTask;

import java.io.File;
import java.util.Date;
import java.util.TreeMap;

import io.reactivex.functions.Consumer;
import w.dialogs.AlertDialog;
import w.dialogs.BaseDialog;

/**
 * Detail dialog for one acne record, showing the left, front and right face results.
 */
public class AcneDetailDialog extends BaseDialog implements DialogInterface.OnShowListener {

    private final AcneDaily.AcneRecord record;

    /**
     * Set true on both delete paths. On the remote path it is set as soon as the request is sent,
     * before the server answers.
     */
    private boolean changed;

    private View backButton;
    private View deleteButton;
    private View gradeTipAnchor;
    private View prevButton;
    private View nextButton;
    private TextView timeText;
    private TextView gradeText;
    private ImageView detailImage;

    private GestureDetector gestureDetector;

    private final View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new AlertDialog.Builder(getActivity())
                    .setDefaultStyle()
                    .setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {
                        @SuppressLint("CheckResult")
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Reloads the one-day period so the record's uid can come from the
                            // stored copy, looked up by the same date key.
                            AcneDaily.loadRecordsAsync(SkinCareDaily.Period.TITLE_1D).subscribe(new Consumer<TreeMap<Date, AcneDaily.AcneRecord>>() {

                                @Override
                                public void accept(TreeMap<Date, AcneDaily.AcneRecord> dateAcneRecordTreeMap) throws Exception {
                                    AcneDaily.AcneRecord remoteRecord = dateAcneRecordTreeMap.get(record.date);
                                    if (!dateAcneRecordTreeMap.isEmpty() && remoteRecord != null) {
                                        // Copies the stored uid onto this record, so a record
                                        // saved after it was opened is still deleted remotely.
                                        record.uid = remoteRecord.uid;
                                    }

                                    // deleteLocalImages must run before the path fields are
                                    // blanked because it reads them. The record itself is kept,
                                    // marked isDeleted, saved, reloaded and synced.
                                    if (TextUtils.isEmpty(record.uid)) {  // empty uid, just delete from local
                                        deleteLocalImages(record);

                                        record.frontFaceOriImg = "";
                                        record.frontFaceThumbnail = "";
                                        record.frontFaceResultImg = "";

                                        record.leftFaceOriImg = "";
                                        record.leftFaceThumbnail = "";
                                        record.leftFaceResultImg = "";

                                        record.rightFaceOriImg = "";
                                        record.rightFaceThumbnail = "";
                                        record.rightFaceResultImg = "";

                                        record.isDeleted = true;
                                        AcneDaily.saveRecord(record);

                                        AcneDaily.reload();
                                        AcneDaily.syncRecord(record);
                                        changed = true;
                                        dismiss();
                                    } else if (!ConnectionUtils.isNetworkAvailable(AppContext.get())) {
                                        new w.dialogs.AlertDialog.Builder(getActivity())
                                                .setDefaultStyle()
                                                .setPositiveButton(R.string.dialog_Ok, (DialogInterface.OnClickListener) null)
                                                .setMessage(R.string.network_not_available)
                                                .show();
                                    } else {  // non-empty uid, first delete from remote
                                        // deleteRemote dismisses the dialog only when the server
                                        // call succeeds.
                                        deleteRemote(record.uid);
                                        changed = true;
                                    }
                                }
                            });
                        }
                    })
                    .setNegativeButton(R.string.common_Cancel, null)
                    .setMessage(R.string.delete_acne_photo)
                    .show();
        }
    };

    private final AsyncTaskHelper clickGuard = new AsyncTaskHelper();

    /**
     * Indexed by AcneDaily.Score ordinals. Slot 0 is built with the second constructor argument
     * true, and the other slots with false.
     */
    private final AcneDaily.ScoreView[] gradeViews = new AcneDaily.ScoreView[4];

    /**
     * Slots are 0 left, 1 front, 2 right, filled out of order by the Glide callbacks. faceIndex
     * starts at the constructor value and is clamped to 0..2 by showPrevious and showNext.
     */
    private final Bitmap[] frames = new Bitmap[3];
    private int faceIndex = 1;

    private final Activity activity;
    private final BaseSupport host;

    /**
     * constructor
     *
     * @param activity  parent
     * @param host      hosting activity
     * @param record    using this record as UI content
     * @param faceIndex face shown first (0 left, 1 front, 2 right)
     */
    public AcneDetailDialog(Activity activity, BaseSupport host, AcneDaily.AcneRecord record, int faceIndex) {
        super(activity, R.layout.dialog_acne_detail);

        this.activity = activity;
        this.record = record;
        this.host = host;
        this.faceIndex = faceIndex;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        backButton = findViewById(R.id.backBtn);
        deleteButton = findViewById(R.id.deleteBtn);
        detailImage = (ImageView) findViewById(R.id.detail_image);
        // Consumes every touch on the image and feeds it to the gesture detector, which onCreate
        // creates before any touch can arrive.
        detailImage.setOnTouchListener((v, e) -> {
            gestureDetector.onTouchEvent(e);
            return true;
        });

        prevButton = findViewById(R.id.switchPrevious);
        nextButton = findViewById(R.id.switchNext);

        // Score view i wraps the view with id AcneCameraCtrl.scoreViewIds[i], so that array needs
        // at least four ids.
        for (int i = 0; i < gradeViews.length; i++) {
            gradeViews[i] = new AcneDaily.ScoreView(findViewById(AcneCameraCtrl.scoreViewIds[i]), i == 0);
        }
        gradeText = (TextView) findViewById(R.id.gradeTextSample);
        AcneCameraCtrl.setGradeLabel(gradeText);
        // Runs once: after the sample label's first layout, its text size is copied to all four
        // score views and the listener removes itself.
        gradeText.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                gradeText.removeOnLayoutChangeListener(this);
                float textSize = gradeText.getTextSize();
                for (AcneDaily.ScoreView gradeView : gradeViews) {
                    gradeView.setTextSize(textSize);
                }
            }
        });

        backButton.setOnClickListener(this::onBackClick);
        // Only the delete button goes through clickGuard. The other buttons use plain method
        // references.
        deleteButton.setOnClickListener(clickGuard.guard(deleteClickListener));
        prevButton.setOnClickListener(this::onPreviousClick);
        nextButton.setOnClickListener(this::onNextClick);
        timeText = (TextView) findViewById(R.id.acneDetailTime);
        // Formats the date and the time of the same record, joined by a single space.
        String date = DateUtil.formatDate(record.date) + " " + DateUtil.formatTime(this.record.date);
        timeText.setText(date);
        gradeTipAnchor = findViewById(R.id.gradeTip);
        gradeTipAnchor.setOnClickListener(this::showGradeTip);

        // Scores are bound before the images load, so they show while the bitmaps are still
        // loading.
        bindScores();
        gestureDetector = new GestureDetector(activity, gestureListener);
        loadFaceImage(0, record.leftFaceResultImg);
        loadFaceImage(1, record.frontFaceResultImg);
        loadFaceImage(2, record.rightFaceResultImg);
    }

    private void onBackClick(View view) {
        dismiss();
    }

    private void onPreviousClick(View view) {
        showPrevious();
    }

    private void onNextClick(View view) {
        showNext();
    }

    private void showGradeTip(View view) {
        int[] location = new int[2];
        gradeTipAnchor.getLocationInWindow(location);
        // Anchors the bubble at the horizontal centre and top edge of the tip view, in window
        // coordinates. For example, location (100, 600) with width 40 gives (120, 600).
        AcneGeaTipBubbleDialog tipDialog = new AcneGeaTipBubbleDialog(activity, location[0] + gradeTipAnchor.getWidth() / 2, location[1]);
        tipDialog.show();
    }

    private void bindScores() {
        // The GEA grade belongs to the whole record. The other three scores come from the face
        // chosen by faceIndex, and any other index leaves them unchanged.
        gradeViews[AcneDaily.Score.GEA.ordinal()].setScore(record.geaGrade);
        switch (faceIndex) {
            case 0:
                gradeViews[AcneDaily.Score.PIMPLE.ordinal()].setScore(record.leftFacePimple);
                gradeViews[AcneDaily.Score.BLACKHEAD.ordinal()].setScore(record.leftFaceBlackhead);
                gradeViews[AcneDaily.Score.PIGMENTEDMARK.ordinal()].setScore(record.leftFacePigmentedMark);
                break;
            case 1:
                gradeViews[AcneDaily.Score.PIMPLE.ordinal()].setScore(record.frontFacePimple);
                gradeViews[AcneDaily.Score.BLACKHEAD.ordinal()].setScore(record.frontFaceBlackhead);
                gradeViews[AcneDaily.Score.PIGMENTEDMARK.ordinal()].setScore(record.frontFacePigmentedMark);
                break;
            case 2:
                gradeViews[AcneDaily.Score.PIMPLE.ordinal()].setScore(record.rightFacePimple);
                gradeViews[AcneDaily.Score.BLACKHEAD.ordinal()].setScore(record.rightFaceBlackhead);
                gradeViews[AcneDaily.Score.PIGMENTEDMARK.ordinal()].setScore(record.rightFacePigmentedMark);
                break;
        }
    }

    @SuppressLint("CheckResult")
    private void loadFaceImage(final int index, final String url) {
        // Loads run asynchronously, and each stores its bitmap in its own slot. Nothing is
        // displayed until all three slots are non-null, so whichever load finishes last shows the
        // current face.
        Glide.with(activity).asBitmap().load(url).into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                frames[index] = resource;
                if (frames[0] == null || frames[1] == null || frames[2] == null) {
                    return;
                }
                detailImage.setImageBitmap(frames[faceIndex]);
                // Hides the previous arrow on the left face and the next arrow on the right face.
                switch (faceIndex) {
                    case 0:
                        prevButton.setVisibility(View.INVISIBLE);
                        nextButton.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        prevButton.setVisibility(View.VISIBLE);
                        nextButton.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        prevButton.setVisibility(View.VISIBLE);
                        nextButton.setVisibility(View.INVISIBLE);
                        break;
                }
            }
        });
    }

    private void deleteRemote(String uid) {
        // Deletes the server record of type "Acne" with the account token. On error the dialog
        // stays open.
        NetworkUser.deleteRecord(AccountManager.getAccountToken(), "Acne", uid).then(new PromisedTask.SimpleCallback<Void>() {
            @Override
            protected void onDone(Void aVoid) {
                dismiss();
            }

            @Override
            protected void onError(int errCode) {
                super.onError(errCode);
            }
        });
    }

    private void deleteLocalImages(AcneDaily.AcneRecord record) {
        if (record == null) {
            return;
        }
        deleteFile(record.frontFaceOriImg);
        deleteFile(record.leftFaceOriImg);
        deleteFile(record.rightFaceOriImg);
        deleteFile(record.frontFaceThumbnail);
        deleteFile(record.leftFaceThumbnail);
        deleteFile(record.rightFaceThumbnail);
    }

    private void deleteFile(String url) {
        // Treats each stored string as a local file path and deletes the file only if it exists.
        File file = new File(url);
        if (file.exists()) {
            file.delete();
        }
    }

    public boolean isChanged() {
        return changed;
    }

    public AcneDaily.AcneRecord getRecord() {
        return record;
    }

    private void showPrevious() {
        // Example: from 1 it moves to 0, rebinds, shows frames[0] and hides prev. From 0 it goes
        // to -1 and is clamped back to 0 with nothing redrawn.
        faceIndex--;
        if (faceIndex >= 0) {
            bindScores();
            nextButton.setVisibility(View.VISIBLE);
            detailImage.setImageBitmap(frames[faceIndex]);
        } else {
            faceIndex = 0;
        }
        if (faceIndex == 0) {
            prevButton.setVisibility(View.INVISIBLE);
        } else {
            prevButton.setVisibility(View.VISIBLE);
        }
    }

    private void showNext() {
        // Example: from 1 it moves to 2, shows frames[2] and hides next. From 2, bindScores runs
        // with 3, which changes only the GEA score, then the index is clamped back to 2.
        faceIndex++;
        bindScores();
        if (faceIndex < frames.length) {
            prevButton.setVisibility(View.VISIBLE);
            detailImage.setImageBitmap(frames[faceIndex]);
        } else {
            faceIndex = frames.length - 1;
        }
        if (faceIndex == (frames.length - 1)) {
            nextButton.setVisibility(View.INVISIBLE);
        } else {
            nextButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onShow(DialogInterface dialog) {
    }

    private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            // A negative horizontal velocity (a swipe toward the left) shows the next face, and a
            // positive one shows the previous. Zero velocity and vertical speed change nothing.
            if (velocityX < 0) {
                showNext();
            } else if (velocityX > 0) {
                showPrevious();
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            return false;
        }
    };
}
