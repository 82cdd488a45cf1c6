/*
 * Binds one cell of a look grid. The constructor looks up the child views once, and the public
 * setters then change their visibility, images and text. Download display is driven by small state
 * objects whose constructors set the download icon, info and progress views as soon as they are
 * created. cameraState keeps the last such object so that setDownloadProgress can drop updates
 * outside the downloading state. The how-to layer, shopping-cart button and free-sample button are
 * kept mutually exclusive, because each setter hides the other two when it shows its own. The
 * hot-sale, favorite and how-to views are null-checked, so layouts without them still work.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.paging;

import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationLookHowToUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.unit.DefaultLookIconResolver;
import com.pf.common.AppContext;
import com.pf.common.utility.PermissionChecker;

public final class CameraLookItemViewHolder extends eu.davidea.viewholders.ExpandableViewHolder {
    // Marker for the current download state; each state applies its views when constructed.
    interface DownloadViewState {
    }

    private View effectItem;
    private View effectNone;
    private View effectDivider;
    private ImageView effectGridPhoto;
    private View effectNewIcon;
    private TextView effectThumbName;
    public View effectDeleteIcon;
    private View effectDownloadIcon;

    private View downloadProgressContainer;
    private ProgressBar downloadProgress;
    private View downloadInfoContainer;
    private ImageView lookHotSaleIcon;
    private ImageView lookFavoriteIcon;
    private View makeupHowToLayer;
    private View shoppingCartButton;
    private View freeSampleButton;
    private ImageView effectGridCheck;

    private final String itemTag = "CameraLookItemViewHolder";
    /**
     * Null until setDownloadState or resetToDownloading runs. While it is null, isDownloading
     * returns false and progress updates are ignored.
     */
    private DownloadViewState cameraState;

    /**
     * The photo gets center-crop scaling and the default look icon here, so a cell shows that icon
     * until something else sets the image.
     */
    public CameraLookItemViewHolder(View itemView, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
        super(itemView, adapter);
        effectItem = itemView.findViewById(R.id.effectItem);
        effectNone = itemView.findViewById(R.id.effectNone);
        effectDivider = itemView.findViewById(R.id.effectDivider);
        effectGridPhoto = (ImageView)itemView.findViewById(R.id.effectGridPhoto);
        effectGridPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
        effectGridPhoto.setImageResource(DefaultLookIconResolver.getDefaultIcon());
        effectNewIcon = itemView.findViewById(R.id.effectNewIcon);
        effectThumbName = (TextView)itemView.findViewById(R.id.effectThumbName);
        effectDeleteIcon = itemView.findViewById(R.id.effectDeleteIcon);
        effectDownloadIcon = itemView.findViewById(R.id.effectDownloadIcon);
        downloadProgressContainer = itemView.findViewById(R.id.downloadItemProgressContainer);
        downloadProgress = (ProgressBar)itemView.findViewById(R.id.downloadItemProgress);
        downloadInfoContainer = itemView.findViewById(R.id.downloadItemInfoContainer);
        lookHotSaleIcon = (ImageView)itemView.findViewById(R.id.lookHotSaleIcon);
        lookFavoriteIcon = (ImageView)itemView.findViewById(R.id.lookFavoriteIcon);
        makeupHowToLayer = itemView.findViewById(R.id.makeupHowToLayer);
        shoppingCartButton = itemView.findViewById(R.id.item_shopping_cart_button);
        freeSampleButton = itemView.findViewById(R.id.item_free_sample_button);
        effectGridCheck = (ImageView)itemView.findViewById(R.id.effectGridCheck);
    }

    /**
     * Sets the same views as CanDownloadState, but cameraState is left as it was.
     */
    public void showInPlaceDownloadable() {
        downloadProgressContainer.setVisibility(View.GONE);
        effectDownloadIcon.setBackgroundResource(R.drawable.btn_icon_inplace_download);
        effectDownloadIcon.setVisibility(View.VISIBLE);
        downloadInfoContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Lays out the downloading views without changing cameraState. The setDownloadProgress(0) call
     * therefore resets the bar only when a DownloadingState is already current.
     */
    public void showDownloading() {
        setDownloadProgress(0);
        effectDownloadIcon.setVisibility(View.INVISIBLE);
        downloadInfoContainer.setVisibility(View.INVISIBLE);
        downloadProgressContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Matches DownloadCompletedState's views, and also blanks and hides the hot-sale icon.
     * cameraState is not changed.
     */
    public void showDownloadCompleted() {
        effectDownloadIcon.setVisibility(View.INVISIBLE);
        downloadInfoContainer.setVisibility(View.VISIBLE);
        downloadProgressContainer.setVisibility(View.GONE);
        clearHotSaleIcon();
        setHotSaleVisible(false);
    }

    public void setNoneSelected(boolean noneSelected) {
        // INVISIBLE rather than GONE keeps the hidden view's space, so the cell keeps its size
        // when switching between the two.
        effectItem.setVisibility(noneSelected ? View.INVISIBLE : View.VISIBLE);
        effectNone.setVisibility(noneSelected ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * With true, the item and none views are hidden and the divider is shown. With false, the
     * divider is hidden and both effectItem and effectNone become visible; only setNoneSelected
     * sets those two to opposite states.
     */
    public void setDividerVisible(boolean dividerVisible) {
        effectItem.setVisibility(dividerVisible ? View.INVISIBLE : View.VISIBLE);
        effectNone.setVisibility(dividerVisible ? View.INVISIBLE : View.VISIBLE);
        effectDivider.setVisibility(dividerVisible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setThumbNameVisibility(int visibility) {
        this.effectThumbName.setVisibility(visibility);
    }

    public void setThumbName(CharSequence name) {
        effectThumbName.setText(name);
    }

    /**
     * Image loading is handed to the item's loadImage, which receives the photo view.
     */
    public void bindEffectItem(LookEffectItem lookEffectItem) {
        if (effectGridPhoto != null) {
            lookEffectItem.loadImage(effectGridPhoto);
        }
    }

    public void setPhotoTag(Object tag) {
        effectGridPhoto.setTag(R.id.effectGridPhoto, tag); // keyed: Glide owns the plain tag of the view it loads into
    }

    public void setNewIconVisible(boolean newIconVisible) {
        int visibility = newIconVisible ? View.VISIBLE : View.GONE;
        effectNewIcon.setVisibility(visibility);
    }

    /**
     * Updates are dropped unless a DownloadingState is current, and also when out of range. For
     * example, 150 or -1 is ignored, while 40 re-shows a hidden progress container and sets the
     * bar to 40.
     */
    public void setDownloadProgress(int prog) {
        if (!isDownloading()) {
            return;
        }
        if (prog < 0 || prog > 100) {
            return;
        }
        if (this.downloadProgressContainer.getVisibility() != View.VISIBLE) {
            this.downloadProgressContainer.setVisibility(View.VISIBLE);
        }
        this.downloadProgress.setProgress(prog);
    }

    /**
     * Constructing DownloadingState zeroes the bar and shows the progress container at once, so
     * later setDownloadProgress calls pass the isDownloading check.
     */
    public void resetToDownloading() {
        this.cameraState = new DownloadingState();
    }

    public boolean isDownloading() {
        return this.cameraState instanceof DownloadingState;
    }

    /**
     * Each case builds a new state whose constructor updates the views immediately. A value that
     * matches no case leaves both cameraState and the views unchanged.
     */
    public void setDownloadState(LookEffectItem.InPlaceDownloadState downloadState) {
        switch (downloadState) {
            case LOCKED:
                this.cameraState = new LockedState();
                break;
            case CAN_DOWNLOAD:
                this.cameraState = new CanDownloadState();
                break;
            case DOWNLOADING:
                this.cameraState = new DownloadingState();
                break;
            case DOWNLOAD_COMPLETED:
                this.cameraState = new DownloadCompletedState();
                break;
        }
    }

    public void clearHotSaleIcon() {
        if(lookHotSaleIcon != null) {
            // A transparent color resource blanks the image while leaving the view's visibility as
            // it is.
            lookHotSaleIcon.setImageResource(R.color.transparent);
        }
    }

    public void setHotSaleVisible(boolean visible) {
        if (lookHotSaleIcon == null) {
            return;
        }
        lookHotSaleIcon.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * A null uri falls back to the bundled ico_hot drawable, and a non-null uri is loaded as
     * given.
     */
    public void loadHotSaleIcon(Uri uri) {
        if (lookHotSaleIcon == null) {
            return;
        }
        // Loads only when the permission check passes for the activity behind this cell's context.
        // Otherwise the icon keeps its current image.
        if(PermissionChecker.check(AppContext.toActivity(this.getContentView().getContext())).pass()) {
            if(uri == null) {
                Glide.with(getContentView()).load(R.drawable.ico_hot).into(lookHotSaleIcon);
            } else {
                Glide.with(getContentView()).load(uri).into(lookHotSaleIcon);
            }
        }
    }

    void setFavoriteVisible(boolean visible) {
        if (lookFavoriteIcon == null) {
            return;
        }
        lookFavoriteIcon.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * This method only ever shows a button. Because each setter hides the other two, the last call
     * decides which one is visible. A type with no matching case changes nothing.
     */
    public void showButton(ConsultationLookHowToUnit.LookButtonType buttonType) {
        switch (buttonType) {
            case HOW_TO:
                setHowToVisible(true);
                break;
            case FREE_GIFT:
                setFreeSampleVisible(true);
                break;
            case SHOPPING_CART:
                setShoppingCartVisible(true);
                break;
        }
    }

    /**
     * If the layout lacks the how-to layer, this returns early and the other two buttons are not
     * hidden either. Otherwise the thumbnail name is swapped out for the how-to layer and swapped
     * back when it is hidden.
     */
    public void setHowToVisible(boolean visible) {
        if (makeupHowToLayer == null) {
            return;
        }

        if (visible) {
            makeupHowToLayer.setVisibility(View.VISIBLE);
            effectThumbName.setVisibility(View.GONE);
            // The false calls never call back with true, so the mutual hiding stops after one
            // level and cannot recurse.
            setShoppingCartVisible(false);
            setFreeSampleVisible(false);
        } else {
            makeupHowToLayer.setVisibility(View.GONE);
            effectThumbName.setVisibility(View.VISIBLE);
        }
    }

    public void setShoppingCartVisible(boolean visible) {
        if (visible) {
            shoppingCartButton.setVisibility(View.VISIBLE);
            // Hiding how-to here also makes the thumbnail name visible again.
            setHowToVisible(false);
            setFreeSampleVisible(false);
        } else {
            shoppingCartButton.setVisibility(View.GONE);
        }
    }

    public void setFreeSampleVisible(boolean visible) {
        if (visible) {
            freeSampleButton.setVisibility(View.VISIBLE);
            setHowToVisible(false);
            setShoppingCartVisible(false);
        } else {
            freeSampleButton.setVisibility(View.GONE);
        }
    }

    /**
     * In consultation mode the check image is left unchanged. Otherwise it gets the video variant
     * of the selected drawable.
     */
    public void showVideoThumbnailSelected() {
        if (QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode()) {
            return;
        }
        effectGridCheck.setImageResource(R.drawable.image_selector_camera_thumbnail_selected_video);
    }

    /**
     * Same consultation-mode guard as the video variant, but this sets the plain selected
     * drawable.
     */
    public void showThumbnailSelected() {
        if (QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode()) {
            return;
        }
        effectGridCheck.setImageResource(R.drawable.image_selector_camera_thumbnail_selected);
    }

    /**
     * Sets the same views as showDownloadCompleted but leaves the hot-sale icon alone.
     */
    class DownloadCompletedState implements DownloadViewState {
        DownloadCompletedState() {
            CameraLookItemViewHolder.this.effectDownloadIcon.setVisibility(View.INVISIBLE);
            CameraLookItemViewHolder.this.downloadInfoContainer.setVisibility(View.VISIBLE);
            CameraLookItemViewHolder.this.downloadProgressContainer.setVisibility(View.GONE);
        }
    }

    class DownloadingState implements DownloadViewState {
        DownloadingState() {
            // The bar is set directly rather than through setDownloadProgress. During construction
            // cameraState still holds the previous state, so that method's check could drop the
            // reset.
            CameraLookItemViewHolder.this.downloadProgress.setProgress(0);
            CameraLookItemViewHolder.this.effectDownloadIcon.setVisibility(View.INVISIBLE);
            CameraLookItemViewHolder.this.downloadInfoContainer.setVisibility(View.INVISIBLE);
            CameraLookItemViewHolder.this.downloadProgressContainer.setVisibility(View.VISIBLE);
        }
    }

    class LockedState implements DownloadViewState {
        LockedState() {
            // The download icon view is reused with a lock background instead of the in-place
            // download background.
            CameraLookItemViewHolder.this.effectDownloadIcon.setBackgroundResource(R.drawable.lock_icon);
            CameraLookItemViewHolder.this.effectDownloadIcon.setVisibility(View.VISIBLE);
            CameraLookItemViewHolder.this.downloadInfoContainer.setVisibility(View.VISIBLE);
            CameraLookItemViewHolder.this.downloadProgressContainer.setVisibility(View.GONE);
        }
    }

    class CanDownloadState implements DownloadViewState {
        CanDownloadState() {
            CameraLookItemViewHolder.this.downloadProgressContainer.setVisibility(View.GONE);
            CameraLookItemViewHolder.this.effectDownloadIcon.setBackgroundResource(R.drawable.btn_icon_inplace_download);
            CameraLookItemViewHolder.this.effectDownloadIcon.setVisibility(View.VISIBLE);
            CameraLookItemViewHolder.this.downloadInfoContainer.setVisibility(View.VISIBLE);
        }
    }
}
