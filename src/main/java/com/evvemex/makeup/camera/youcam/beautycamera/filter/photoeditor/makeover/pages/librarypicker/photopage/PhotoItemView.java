/*
 * Shows one photo as a square grid cell. The cell inflates its layout into itself and looks up the
 * image, the zoom button and the selection icon. Callers show or hide the icon and the button, and
 * mark the cell selected. setItem swaps in the photo when the view is reused. Tapping the zoom
 * button opens the current item's album in the library fragment.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.librarypicker.photopage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.librarypicker.ItemView;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.librarypicker.LibraryItem;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.librarypicker.LibraryViewFragment;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.LibraryPickerActivity;

@SuppressLint("ViewConstructor")
public class PhotoItemView extends ItemView
{
    /**
     * Replaced by setItem. The zoom listener reads this field at click time, so it always acts on
     * the item shown now.
     */
    protected PhotoItem item;

    public LibraryItem info;

    protected final View rootView;

    protected View zoomButton;
    protected View selectIcon;

    public PhotoItemView(Context context, PhotoItem item)
    {
        super(context);
        this.item = item;

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Because the layout is inflated with this view as root, it is attached to this view, and
        // rootView is this view itself.
        rootView = inflater.inflate(R.layout.view_item_photo, this);

        imageView = (ImageView) rootView.findViewById(R.id.photoItemImage);
        zoomButton = rootView.findViewById(R.id.photoItemZoomBtn);
        // The layout may lack a zoom button or a select icon, which is why every use of either is
        // null-checked.
        if (zoomButton != null)
        {
            zoomButton.setOnClickListener(zoomClickListener);
        }
        selectIcon = rootView.findViewById(R.id.photoItemSelectIcon);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Makes the cell square by taking the offered width and using it, exactly, for both sides.
        // Example: a width spec of 360 px gives a 360×360 cell, whatever height the grid offers.
        final int size = View.MeasureSpec.getSize(widthMeasureSpec);
        final int newWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
        final int newHeightMeasureSpec = newWidthMeasureSpec;
        super.onMeasure(newWidthMeasureSpec, newHeightMeasureSpec);
    }

    @Override
    public PhotoItem getItem()
    {
        return item;
    }

    public void setItem(PhotoItem item)
    {
        // Resets the image before the new item is stored, so a reused cell does not keep showing
        // the previous photo's picture.
        showDefaultImage();
        this.item = item;
    }

    public void setSelectIconVisible(boolean visible)
    {
        // GONE rather than INVISIBLE, so a hidden icon also gives up its layout space.
        int visibility = visible ? View.VISIBLE : View.GONE;
        if (selectIcon != null)
        {
            selectIcon.setVisibility(visibility);
        }
    }

    public void setZoomVisible(boolean visible)
    {
        // Same rule as the select icon: hidden means GONE.
        int visibility = visible ? View.VISIBLE : View.GONE;
        if (zoomButton != null)
        {
            zoomButton.setVisibility(visibility);
        }
    }

    @Override
    public void setSelected(boolean selected)
    {
        // Selection shows only on the icon, through its selected state and an opacity of 1.0 or
        // 0.5. The view's own selected flag is not changed here.
        if (selectIcon != null)
        {
            selectIcon.setSelected(selected);
            selectIcon.setAlpha(selected ? 1.0f : 0.5f);
        }
    }

    View.OnClickListener zoomClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The context must be a LibraryPickerActivity. An item of no album (-1) does nothing.
            final LibraryPickerActivity activity = (LibraryPickerActivity) context;
            final long albumId = item.getAlbumId();
            if (albumId == -1) return;
            // Looks up the library fragment by its container id and asks it to open the item's
            // album at this item.
            final LibraryViewFragment libraryViewFragment = (LibraryViewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_library_view);
            libraryViewFragment.openAlbum(albumId
                    , item.getId()
                    , true);
        }
    };
}
