/*
 * Shows the skin-care brands in a vertical list and the products of the selected brand in a
 * horizontal list, with a border view placed at a fixed vertical offset to mark the selection.
 * onCreate finds the views, sizes the paddings, builds the brand adapter, hooks up tap and scroll
 * handling, and selects the starting brand. A brand becomes selected either by a tap or by the row
 * that FinalViewSnapHelper leaves at its pivot when scrolling goes idle. Both paths run through
 * changeSelectedPosition, which shares selectedPosition, selectedBrand and isScrolling with the
 * scroll listener. A tap anywhere on the full page reports the brand to SkinCareDailyActivity and
 * dismisses the dialog.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.acne;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.SkinCareDailyActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.unit.BrandTally;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.unit.Product;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.unit.ProductMenuAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.unit.SkinCareBrand;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.unit.SkinCareBrandCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.unit.SkinCareDaily;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.unit.SkinDiaryBrandListingAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.VisibleItemTracker;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.pf.common.utility.AsyncTaskHelper;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.ColorUtils;
import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import w.dialogs.BaseDialog;

public final class SkinCareBrandListingDialog extends BaseDialog {
    private final AsyncTaskHelper helper = new AsyncTaskHelper();
    private final List<SkinCareBrand> brandList = new ArrayList();
    private final FinalViewSnapHelper snapHelper = new FinalViewSnapHelper();
    /**
     * One-dp dimension in pixels, subtracted from initialTranslation so the border and the snap
     * pivot sit that far above the product area.
     */
    private final int topInset;
    private final SkinCareBrandCenter brandCenter;
    private final SkinCareDaily.SkinRecord skinRecord;
    private final BrandSelectionListener selectionListener;
    private final Map<String, BrandTally> selectedBrandsMap;
    private final Map<String, BrandTally> selectedProductsMap;
    /**
     * Built in onCreate, so it is null before that; updateBrandSelections returns early while it
     * is null.
     */
    private VisibleItemTracker positionTracker;
    /**
     * Starts at -1, so the first non-negative position always counts as a change in
     * changeSelectedPosition.
     */
    private int selectedPosition;
    /**
     * Vertical pixel offset shared by the divider, the product list and the border; it also drives
     * topPadding and the snap pivot.
     */
    private int initialTranslation;
    private View selectedBrandBorder;
    private final int expandedHeight;
    /**
     * Written only by the layout listener in applyLayoutPadding.
     */
    private int extraOffset;
    private int topPadding;
    private int bottomPadding;
    private SkinDiaryBrandListingAdapter brandAdapter;
    private RecyclerView brandsRecyclerView;
    private RecyclerView productsRecyclerView;
    private SkinCareBrand selectedBrand;
    /**
     * True only while the user drags the brand list; while it is true, programmatic snapping is
     * skipped.
     */
    private boolean isScrolling;
    /**
     * Chooses the product filter and the border colour; applySelection can switch it to ALL for
     * the rest of the dialog's life.
     */
    private SkinCareDaily.Score selectedScore;
    private final View.OnClickListener confirmListener;

    /**
     * Only stores its inputs; views and adapters are not built until onCreate, so nothing here
     * touches the layout.
     */
    public SkinCareBrandListingDialog( Activity activity, Collection< SkinCareBrand > brands, SkinCareBrand selectedBrand, SkinCareBrandCenter brandCenter,
                                       final SkinCareDaily.Score score, SkinCareDaily.SkinRecord skinRecord, int initialTranslation,
                                       Map< String, BrandTally > selectedBrandsMap, Map< String, BrandTally > selectedProductsMap,
                                       BrandSelectionListener selectionListener ) {
        super( activity, R.layout.dialog_skin_care_brand_product_listing );
        this.topInset = ColorUtils.getDimensionPixelSize( R.dimen.t1dp );
        this.selectedPosition = -1;
        // Math.round on a double gives a long, hence the cast. With 210 px and 30 px for the two
        // dimensions: round(210 × 4.7) = 987, plus 30 × 5 = 150, gives 1137.
        this.expandedHeight = ( int ) ( Math.round( ColorUtils.getDimensionPixelSize( R.dimen.t70dp ) * 4.7 ) + ColorUtils.getDimensionPixelSize( R.dimen.t10dp ) * 5 );
        // The activity is cast to SkinCareDailyActivity, so the dialog must be shown from that
        // activity or the cast fails on tap. The brand is reported first, then the tracker is
        // reset, then the dialog closes.
        this.confirmListener = this.helper.wrap( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                ( ( SkinCareDailyActivity ) SkinCareBrandListingDialog.this.getActivity() ).onBrandSelected( SkinCareBrandListingDialog.this.selectedBrand );
                positionTracker.resetShownItems();
                SkinCareBrandListingDialog.this.dismiss();
            }
        } );
        // The brands are copied into this dialog's own list, so the caller's collection is not
        // changed by it.
        this.brandList.addAll( brands );
        this.setSelectedBrand( selectedBrand );
        this.initialTranslation = initialTranslation;
        this.brandCenter = brandCenter;
        this.skinRecord = skinRecord;
        this.selectedScore = score;
        this.selectionListener = selectionListener;
        this.selectedBrandsMap = selectedBrandsMap;
        this.selectedProductsMap = selectedProductsMap;
    }

    private void setSelectedBrand( SkinCareBrand brand ) {
        this.selectedBrand = brand;
    }

    // Counts every brand row that is currently visible in the list.
    private void updateBrandSelections() {
        if ( positionTracker == null ) {
            return;
        }
        // Only the positions this tracker hands back are tallied, and rows of any view type other
        // than BRAND are skipped.
        for ( Integer position : positionTracker.getNewlyVisiblePositions() ) {
            SkinDiaryBrandListingAdapter.ListItem item = this.brandAdapter.getItem( position );
            if ( item.getViewType() == SkinDiaryBrandListingAdapter.ViewType.BRAND ) {
                BrandTally.tally( this.selectedBrandsMap, item.getBrand() );
            }
        }

    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        // Views must be found before applyLayoutPadding, which translates the product list and the
        // border. topPadding is computed before the adapter is built, while bottomPadding is
        // filled in only when the layout listener fires.
        super.onCreate( savedInstanceState );
        this.brandsRecyclerView = ( RecyclerView ) this.findViewById( R.id.brandsRecyclerView );
        this.positionTracker = new VisibleItemTracker( this.brandsRecyclerView );
        this.productsRecyclerView = ( RecyclerView ) this.findViewById( R.id.productsRecyclerView );
        this.selectedBrandBorder = this.findViewById( R.id.skinCareSelectedBrandBorder );
        this.applyLayoutPadding();
        this.brandAdapter = new SkinDiaryBrandListingAdapter( this.getActivity(), this.brandList, new SkinDiaryBrandListingAdapter.LayoutMetrics(
                this.initialTranslation, this.topPadding, this.bottomPadding ), this.selectedScore );
        this.brandsRecyclerView.setLayoutManager( new LinearLayoutManager( this.getActivity(), LinearLayoutManager.VERTICAL, false ) );
        this.brandsRecyclerView.setAdapter( this.brandAdapter );
        this.setupBrandClickListener( this.brandAdapter );
        // This attaches the snap helper, which must happen before changeSelectedPosition below,
        // because that call snaps through the helper.
        this.setupBrandScrollListener();
        // Adapter positions run one ahead of brandList indices: a brand at index 2 is position 3,
        // and a brand that is not in the list gives -1 + 1 = 0.
        this.changeSelectedPosition( this.brandList.indexOf( this.selectedBrand ) + 1 );
        // The first product list uses the score as given, without the fallback to ALL that
        // applySelection applies.
        this.showProducts( this.getProductsForBrand( this.selectedBrand ) );
        this.findViewById( R.id.fullPage ).setOnClickListener( this.confirmListener );
    }

    private void applyLayoutPadding() {
        // With initialTranslation 1500 and expandedHeight 1137 this gives 363; any translation up
        // to 1137 gives 0.
        this.topPadding = this.initialTranslation > this.expandedHeight ? this.initialTranslation - this.expandedHeight : 0;
        this.findViewById( R.id.skinCareProductDivider ).setTranslationY( ( float ) this.initialTranslation );
        this.productsRecyclerView.setTranslationY( ( float ) this.initialTranslation );
        // The border's top edge sits topInset pixels above the divider and the product list.
        this.selectedBrandBorder.setTranslationY( ( float ) ( this.initialTranslation - this.topInset ) );
        this.updateBorderBackground();
        this.getView().addOnLayoutChangeListener( new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange( View listener,
                                        int leftx,
                                        int topx,
                                        int rightx,
                                        int bottomx,
                                        int leftOld,
                                        int topOld,
                                        int rightOld,
                                        int bottomOld ) {
                // Once the real height is known, pad the brand list so the first and last brands can reach the selection border.
                if ( bottomx > 0 ) {
                    // The listener removes itself on the first pass with a positive bottom, so the
                    // paddings are set once.
                    SkinCareBrandListingDialog.this.getView().removeOnLayoutChangeListener( this );
                    // The view height cancels out of bottomPadding. With initialTranslation 1500
                    // and expandedHeight 1137, topPadding is 363 and bottomPadding is 1500 − 363 −
                    // 1137 = 0 for any height.
                    int extraOffset = SkinCareBrandListingDialog.this.expandedHeight + ( bottomx - topx - SkinCareBrandListingDialog.this.initialTranslation );
                    SkinCareBrandListingDialog.this.extraOffset = extraOffset;
                    int externalItemOffset = bottomx - topx - SkinCareBrandListingDialog.this.topPadding - extraOffset;
                    SkinCareBrandListingDialog.this.bottomPadding = externalItemOffset;
                    SkinCareBrandListingDialog.this.brandsRecyclerView.setPadding( 0, SkinCareBrandListingDialog.this.topPadding, 0,
                            SkinCareBrandListingDialog.this.bottomPadding );
                    // Requests a layout pass so the new padding takes effect on the list.
                    SkinCareBrandListingDialog.this.brandsRecyclerView.requestLayout();
                }

            }
        } );
    }

    private void setupBrandScrollListener() {
        // Attaching also gives the helper the RecyclerView that scrollToPositionAndSnap needs.
        this.snapHelper.attachToRecyclerView( this.brandsRecyclerView );
        // The pivot is the centre of a 72-dp row whose top meets the border, using integer
        // halving. With translation 1500, inset 3 and a 216 px row, it is 1500 − 3 + 108 = 1605.
        this.snapHelper.setPivot( this.initialTranslation - this.topInset + ColorUtils.getDimensionPixelSize( R.dimen.t72dp ) / 2 );
        this.brandsRecyclerView.addOnScrollListener( new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged( RecyclerView recyclerView, int newState ) {
                // The row left at the pivot becomes the selection, and the
                // visible brands are tallied.
                if ( newState == RecyclerView.SCROLL_STATE_IDLE ) {
                    // The selection is applied before the tally, so the tally sees the layout as
                    // it stands after the scroll.
                    this.applySelection();
                    SkinCareBrandListingDialog.this.updateBrandSelections();
                }

                // Set after the idle handling, so isScrolling is true only while dragging.
                // Settling counts as not scrolling.
                SkinCareBrandListingDialog.this.isScrolling = newState == RecyclerView.SCROLL_STATE_DRAGGING;
            }

            // Selects the row at the pivot, loads its products, and notifies the listener. It does
            // nothing when no row is found.
            private void applySelection() {
                RecyclerView.ViewHolder holder = this.findSnapViewHolder();
                if ( holder != null ) {
                    int position = holder.getLayoutPosition();
                    SkinCareBrandListingDialog.this.changeSelectedPosition( position );
                    List< Product > products = SkinCareBrandListingDialog.this.getProductsForBrand( SkinCareBrandListingDialog.this.selectedBrand );
                    boolean fallbackAction = false;
                    // No products for the current score: switch to all scores.
                    if ( CollectionUtils2.isEmpty( ( Collection ) products ) ) {
                        fallbackAction = true;
                        SkinCareBrandListingDialog.this.selectedScore = SkinCareDaily.Score.ALL;
                        products = SkinCareBrandListingDialog.this.getProductsForBrand( SkinCareBrandListingDialog.this.selectedBrand );
                        // The adapter is refreshed with the new score so the brand rows match the
                        // score in use.
                        SkinCareBrandListingDialog.this.brandAdapter.updateBrands( SkinCareBrandListingDialog.this.brandList, SkinCareBrandListingDialog.this.selectedScore );
                        SkinCareBrandListingDialog.this.updateBorderBackground();
                    }

                    SkinCareBrandListingDialog.this.showProducts( products );
                    // selectionListener is called without a null check, so the constructor must
                    // receive a listener.
                    SkinCareBrandListingDialog.this.selectionListener.onBrandSelectionChanged( SkinCareBrandListingDialog.this.selectedBrand, fallbackAction );
                }

            }

            RecyclerView.ViewHolder findSnapViewHolder() {
                View centerView = SkinCareBrandListingDialog.this.snapHelper.findSnapView( SkinCareBrandListingDialog.this.brandsRecyclerView.getLayoutManager() );
                // findSnapView returns null when the layout manager has no children, and then no
                // holder is looked up.
                return centerView != null ? SkinCareBrandListingDialog.this.brandsRecyclerView.getChildViewHolder( centerView ) : null;
            }
        } );
    }

    /**
     * Each single score filters by its own product type and its own field of the record. ALL calls
     * recommendProducts with all four fields instead. A score outside these cases leaves the empty
     * list.
     */
    private List< Product > getProductsForBrand( SkinCareBrand brand ) {
        List< Product > out = Collections.emptyList();
        switch ( this.selectedScore ) {
            case SPOT:
                out = this.brandCenter.filterProducts( brand.getId(), Product.Type.SPOT, this.skinRecord.skinAge, this.skinRecord.spot );
                break;
            case WRINKLE:
                out = this.brandCenter.filterProducts( brand.getId(), Product.Type.WRINKLE, this.skinRecord.skinAge, this.skinRecord.wrinkle );
                break;
            case TEXTURE:
                out = this.brandCenter.filterProducts( brand.getId(), Product.Type.TEXTURE, this.skinRecord.skinAge, this.skinRecord.texture );
                break;
            case DARK_CIRCLE:
                out = this.brandCenter.filterProducts( brand.getId(), Product.Type.DARK_CIRCLE, this.skinRecord.skinAge, this.skinRecord.darkCircle );
                break;
            case ALL:
                out = this.brandCenter.recommendProducts( brand.getId(), this.skinRecord.skinAge, this.skinRecord.spot, this.skinRecord.wrinkle, this.skinRecord.texture,
                        this.skinRecord.darkCircle );
        }

        return out;
    }

    private void showProducts( List< Product > products ) {
        // A new adapter and layout manager are built on every call.
        final ProductMenuAdapter productAdapter = new ProductMenuAdapter( this.getActivity(), products, false, this.selectedScore, null, null );
        this.productsRecyclerView.setLayoutManager( new LinearLayoutManager( this.getActivity(), LinearLayoutManager.HORIZONTAL, false ) );
        this.productsRecyclerView.setAdapter( productAdapter );
    }

    private void setupBrandClickListener( SkinDiaryBrandListingAdapter adapter ) {
        // The listener is keyed by the BRAND view type's ordinal, so taps on rows of other types
        // do not reach it.
        adapter.setOnItemTriggerListener( SkinDiaryBrandListingAdapter.ViewType.BRAND.ordinal(), new ActionTriggers.OnItemTriggerListener() {
            @Override
            public boolean onTrigger( ActionTriggers.TriggerEvent event ) {
                // A tap takes the same path as a scroll selection, so it also snaps unless a drag
                // is in progress.
                SkinCareBrandListingDialog.this.changeSelectedPosition( event.getPosition() );
                return true;
            }
        } );
    }

    private void changeSelectedPosition( int position ) {
        Log.d( "SkinCareBrandListingDialog", "changeItemPosition, pos: " + position );
        // Negative positions and repeats of the current position are ignored. This keeps the snap
        // started here from re-selecting the same row when scrolling goes idle.
        if ( position >= 0 && position != this.selectedPosition ) {
            this.selectedPosition = position;
            this.brandAdapter.setSelectedPosition( position );
            // setSelectedPosition must run first, since getSelectedItem reads the position just
            // stored.
            SkinCareBrand brand = this.brandAdapter.getSelectedItem().getBrand();
            // This is a reference comparison. On the first call from onCreate, the row for the
            // constructor's brand matches it, so nothing is tallied.
            if ( this.selectedBrand != brand ) {
                BrandTally.tally( this.selectedProductsMap, brand );
            }

            this.setSelectedBrand( brand );
            this.snapToBrandPosition( position );
        }
    }

    private void snapToBrandPosition( final int position ) {
        // Skipped while dragging so a programmatic scroll does not fight the user's finger.
        // stopScroll cancels any fling that is still settling before the snap begins.
        if ( !this.isScrolling ) {
            this.brandsRecyclerView.stopScroll();
            this.snapHelper.scrollToPositionAndSnap( position );
        }
    }

    /**
     * Sets the border colour for the current score. It is called once in applyLayoutPadding and
     * again whenever applySelection falls back to ALL.
     */
    private void updateBorderBackground() {
        switch ( this.selectedScore ) {
            case SPOT:
                this.selectedBrandBorder.setBackgroundResource( R.drawable.skin_care_selected_brand_red_border );
                break;
            case WRINKLE:
                this.selectedBrandBorder.setBackgroundResource( R.drawable.skin_care_selected_brand_green_border );
                break;
            case TEXTURE:
                this.selectedBrandBorder.setBackgroundResource( R.drawable.skin_care_selected_brand_purple_border );
                break;
            case DARK_CIRCLE:
                this.selectedBrandBorder.setBackgroundResource( R.drawable.skin_care_selected_brand_yellow_border );
                break;
            case ALL:
                this.selectedBrandBorder.setBackgroundResource( R.drawable.skin_care_selected_brand_light_green_border );
        }

    }

    /**
     * Returns the map given to the constructor, which updateBrandSelections has been tallying
     * into.
     */
    public Map< String, BrandTally > getSelectedBrandsMap() {
        return this.selectedBrandsMap;
    }

    /**
     * Returns the constructor's map, tallied by changeSelectedPosition each time the selected
     * brand changes.
     */
    public Map< String, BrandTally > getSelectedProductsMap() {
        return this.selectedProductsMap;
    }

    public interface BrandSelectionListener {
        /**
         * fallbackToAll is true when this selection had no products for its score and the dialog
         * switched to ALL.
         */
        void onBrandSelectionChanged( SkinCareBrand brand, boolean fallbackToAll );
    }
}
