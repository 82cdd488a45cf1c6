/*
 * Drives one look thumbnail in the camera's look list: it binds the item's photo, name and badges,
 * and shows download progress. The download lifecycle is kept as a small state object in
 * lookState. Each state class sets the icon, info and progress views in its constructor, so
 * creating a state both records it and redraws the cell. The how-to layer, shopping-cart flag and
 * free-sample flag can't be shown together: showing one through its setter hides the other two.
 * The show* download methods only change views and leave lookState as it was.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel;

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

/**
 * Used to display and interact with a data item on a RecyclerView.
 */

public final class LookItemViewHolder extends eu.davidea.viewholders.FlexibleViewHolder
{
    /**
     * Null until setDownloadState or setDownloadingState runs. isDownloadingState reads it to
     * decide whether progress updates are taken.
     */
    private DownloadState lookState;
    private final String tag = "CameraLookItemViewHolder";
    private View effectItemView;
    private View effectNoneView;
    private ImageView photoView;
    private View newIconView;
    private TextView nameView;
    public View deleteIconView;
    private View downloadIconView;
    private View progressContainer;
    private ProgressBar progressBar;
    private View infoContainer;
    private ImageView hotSaleIcon;
    private ImageView favoriteIcon;
    private View howToLayer;
    private View shoppingCartFlag;
    private View freeSample;
    private ImageView checkIcon;

    public LookItemViewHolder(final View view, final eu.davidea.flexibleadapter.FlexibleAdapter adapter)
    {
        super(view, adapter);
        effectItemView = view.findViewById(R.id.effectItem);
        effectNoneView = view.findViewById(R.id.effectNone);
        photoView = (ImageView) view.findViewById(R.id.effectGridPhoto);
        // CENTER_CROP and the default icon are set here, so a recycled or unloaded cell shows the
        // placeholder until loadPhoto fills it.
        photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        photoView.setImageResource(DefaultLookIconResolver.getDefaultIcon());

        newIconView = view.findViewById(R.id.effectNewIcon);
        nameView = (TextView) view.findViewById(R.id.effectThumbName);
        deleteIconView = view.findViewById(R.id.effectDeleteIcon);
        downloadIconView = view.findViewById(R.id.effectDownloadIcon);
        progressContainer = view.findViewById(R.id.downloadItemProgressContainer);
        progressBar = (ProgressBar) view.findViewById(R.id.downloadItemProgress);
        infoContainer = view.findViewById(R.id.downloadItemInfoContainer);
        hotSaleIcon = (ImageView) view.findViewById(R.id.lookHotSaleIcon);
        favoriteIcon = (ImageView) view.findViewById(R.id.lookFavoriteIcon);
        howToLayer = view.findViewById(R.id.makeupHowToLayer);
        shoppingCartFlag = view.findViewById(R.id.item_shopping_cart_button);
        freeSample =  view.findViewById(R.id.item_free_sample_button);
        checkIcon = (ImageView) view.findViewById(R.id.effectGridCheck);

    }

    /**
     * Same view changes as DownloadableState, but lookState is not changed.
     */
    public void showDownloadButton()
    {
        progressContainer.setVisibility(View.GONE);
        downloadIconView.setBackgroundResource(R.drawable.btn_icon_inplace_download);
        downloadIconView.setVisibility(View.VISIBLE);
        infoContainer.setVisibility(View.VISIBLE);
    }

    public void showDownloading()
    {
        // Runs before the views switch over and is ignored unless lookState is already a
        // DownloadingState, so calling this alone may leave an old bar value.
        setDownloadProgress(0);
        downloadIconView.setVisibility(View.INVISIBLE);
        infoContainer.setVisibility(View.INVISIBLE);
        progressContainer.setVisibility(View.VISIBLE);
    }

    public void showDownloaded()
    {
        downloadIconView.setVisibility(View.INVISIBLE);
        infoContainer.setVisibility(View.VISIBLE);
        progressContainer.setVisibility(View.GONE);
        // A downloaded look drops its hot-sale badge: the image is cleared and then the view is
        // hidden.
        clearHotSale();
        setHotSaleVisible(false);
    }

    /**
     * Set the visibility state of the "none" effect.
     */
    public void setEffectNoneVisible(final boolean visible)
    {
        // INVISIBLE rather than GONE keeps both layers in the layout, so the cell size stays the
        // same when switching between the "none" item and a real look.
        effectItemView.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
        effectNoneView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setName(final CharSequence name)
    {
        nameView.setText(name);
    }

    public void loadPhoto(final LookEffectItem data)
    {
        // Skipped when the layout has no effectGridPhoto view.
        if (photoView != null)
        {
            data.loadThumbnail(photoView);
        }
    }

    public void setItemTag(final Object tag)
    {
        photoView.setTag(R.id.effectGridPhoto, tag); // keyed: Glide owns the plain tag of the view it loads into
    }

    /**
     * Set state of "New" icon.
     *
     * @param show If true, set to show the "New" icon
     */
    public void setNewIconVisible(final boolean show)
    {
        final int visibility;
        if (show)
        {
            visibility = View.VISIBLE;
        }
        else
        {
            visibility = View.GONE;
        }
        newIconView.setVisibility(visibility);
    }

    /**
     * Set state of the delete icon.
     *
     * @param show If true, set to show the delete icon
     */
    public void setDeleteIconVisible(final boolean show)
    {
        final int visibility;
        if (show)
        {
            visibility = View.VISIBLE;
        }
        else
        {
            visibility = View.GONE;
        }
        deleteIconView.setVisibility(visibility);
    }

    /**
     * Update the progress value of a downloading progress bar.
     * Shows the progress container if it is hidden; ignored unless in downloading state
     * or when the value is outside 0..100.
     *
     * @param progress Download progress
     */
    public void setDownloadProgress(final int progress)
    {
        // The progress bar only moves while the cell is in the downloading state. Progress events
        // that arrive after a state change are dropped.
        if (!isDownloadingState())
        {
            return;
        }

        if (progress < 0 || progress > 100)
        {
            return;
        }
        if (progressContainer.getVisibility() != View.VISIBLE)
        {
            progressContainer.setVisibility(View.VISIBLE);
        }
        progressBar.setProgress(progress);
    }

    public void setDownloadingState()
    {
        // Creating the state redraws the views for downloading.
        lookState = new DownloadingState();
    }

    public boolean isDownloadingState()
    {
        return lookState instanceof DownloadingState;
    }

    /**
     * Each case replaces lookState with a new state whose constructor redraws the views. An
     * unmatched value keeps the previous state and views. A null argument throws
     * NullPointerException from the enum switch.
     */
    public void setDownloadState(final LookEffectItem.InPlaceDownloadState downloadState)
    {
        switch (downloadState)
        {
            case LOCKED:
                lookState = new LockedState();
                break;
            case CAN_DOWNLOAD:
                lookState = new DownloadableState();
                break;
            case DOWNLOADING:
                // The constructor runs before lookState is assigned, so its setDownloadProgress(0)
                // sees the previous state.
                lookState = new DownloadingState();
                break;
            case DOWNLOAD_COMPLETED:
                lookState = new CompletedState();
                break;
            default:
                break;
        }
    }

    /**
     * hotSaleIcon and favoriteIcon are checked for null because not every layout using this holder
     * has them.
     */
    public void clearHotSale()
    {
        if (hotSaleIcon == null)
        {
            return;
        }
        // Replaces any loaded badge with a transparent drawable, so a recycled cell doesn't show
        // the last item's badge.
        hotSaleIcon.setImageResource(R.color.transparent);
    }

    public void setHotSaleVisible(final boolean visible)
    {
        if (hotSaleIcon == null)
        {
            return;
        }
        hotSaleIcon.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void loadHotSaleIcon(final Uri uri)
    {
        if (hotSaleIcon == null)
        {
            return;
        }
        // Nothing loads unless the permission check passes; the icon then keeps whatever it showed
        // before.
        if (PermissionChecker.check(AppContext.from(getContentView().getContext())).pass())
        {
            // A null uri falls back to the bundled hot-sale drawable. Otherwise the remote image
            // is loaded through Glide.
            if (uri == null)
            {
                Glide.with(getContentView())
                    .load(Integer.valueOf(R.drawable.icon_hotsale))
                    .into(hotSaleIcon);
            }
            else
            {
                Glide.with(getContentView())
                    .load(uri)
                    .into(hotSaleIcon);
            }
        }
    }

    void setFavoriteVisible(final boolean isVisible)
    {
        if (favoriteIcon != null)
        {
            favoriteIcon.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Only turns a flag on; NONE-like values fall to the default and leave all three flags as they
     * were.
     */
    public void showButtonType(final ConsultationLookHowToUnit.LookButtonType lookButtonType)
    {
        switch (lookButtonType)
        {
            case HOW_TO:
                setHowToVisible(true);
                break;
            case FREE_GIFT:
                setSampleVisible(true);
                break;
            case SHOPPING_CART:
                setCartVisible(true);
                break;
            default:
                break;
        }
    }

    public void setHowToVisible(final boolean isVisible)
    {
        // Without a how-to layer nothing changes, including the name label.
        if (howToLayer == null)
        {
            return;
        }

        if (isVisible)
        {
            howToLayer.setVisibility(View.VISIBLE);
            // The how-to layer takes the name label's place, and hiding the layer brings the label
            // back.
            nameView.setVisibility(View.GONE);
            // Passing false to the other setters doesn't call back into this one, so the
            // cross-calls stop after one level.
            setCartVisible(false);
            setSampleVisible(false);
        }
        else
        {
            howToLayer.setVisibility(View.GONE);
            nameView.setVisibility(View.VISIBLE);
        }

    }

    public void setCartVisible(boolean visible)
    {
        // Showing the cart hides how-to and sample. For example, if how-to is showing,
        // setCartVisible(true) calls setHowToVisible(false), which restores the name label.
        if(visible){
            shoppingCartFlag.setVisibility(View.VISIBLE);
            setHowToVisible(false);
            setSampleVisible(false);
        }else{
            shoppingCartFlag.setVisibility(View.GONE);
        }
    }

    public void setSampleVisible(boolean visible)
    {
        if(visible){
            freeSample.setVisibility(View.VISIBLE);
            setHowToVisible(false);
            setCartVisible(false);
        }else{
            freeSample.setVisibility(View.GONE);
        }
    }

    public void showSelectedVideoIcon()
    {
        // In consultation mode the check icon is left as it is.
        if(QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode())
        {
            return;
        }
        checkIcon.setImageResource(R.drawable.image_selector_camera_thumbnail_selected_video);
    }

    public void showSelectedIcon()
    {
        if(QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode())
        {
            return;
        }
        checkIcon.setImageResource(R.drawable.image_selector_camera_thumbnail_selected);
    }

    /**
     * The four state classes are inner classes, so each constructor writes straight to the
     * enclosing holder's views.
     */
    class LockedState implements DownloadState
    {
        LockedState()
        {
            downloadIconView.setBackgroundResource(R.drawable.lock_icon);
            downloadIconView.setVisibility(View.VISIBLE);
            infoContainer.setVisibility(View.VISIBLE);
            progressContainer.setVisibility(View.GONE);
        }
    }

    class DownloadableState implements DownloadState
    {
        DownloadableState()
        {
            progressContainer.setVisibility(View.GONE);
            downloadIconView.setBackgroundResource(R.drawable.btn_icon_inplace_download);
            downloadIconView.setVisibility(View.VISIBLE);
            infoContainer.setVisibility(View.VISIBLE);
        }
    }

    class DownloadingState implements DownloadState
    {
        DownloadingState()
        {
            setDownloadProgress(0);
            downloadIconView.setVisibility(View.INVISIBLE);
            infoContainer.setVisibility(View.INVISIBLE);
            progressContainer.setVisibility(View.VISIBLE);
        }
    }

    class CompletedState implements DownloadState
    {
        CompletedState()
        {
            downloadIconView.setVisibility(View.INVISIBLE);
            infoContainer.setVisibility(View.VISIBLE);
            progressContainer.setVisibility(View.GONE);
        }
    }

    /**
     * A marker type with no methods: the runtime class of lookState is the state, and only
     * DownloadingState is ever tested for.
     */
    interface DownloadState
    {
    }
}
