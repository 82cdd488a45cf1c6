/*
 * Decides whether a contour seek bar and a highlight seek bar should show, based on the current
 * sub type and the selected SKU items. The constructor wraps each non-null unit in its own
 * anonymous SeekBarHandler. update passes the same sub type and items to every handler, and each
 * handler works out shouldHide and sets its unit to VISIBLE or GONE. For sub types other than
 * CONTOUR and HIGHLIGHT, a bar hides when any assigned item is a contour (or highlight) SKU
 * according to BeautifierSession.skuManager. For CONTOUR and HIGHLIGHT the handler's own
 * matchesSubType decides instead.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku;

import android.view.View;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.beautifier.BeautifierSession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.SeekBarUnit;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.List;

class SeekBarGroup {
    /**
     * Holds zero, one or two handlers, contour first; a null unit adds no handler, so update and
     * setVisible simply never touch that bar.
     */
    private final List<SeekBarHandler> handlers = new ArrayList<>(2);

    SeekBarGroup(SeekBarUnit contourSeekBarUnit, SeekBarUnit highlightSeekBarUnit) {
        if (contourSeekBarUnit != null) {
            handlers.add(new SeekBarHandler(contourSeekBarUnit) {
                @Override
                boolean matchesItem(SkuUnit.SkuItem<?> item) {
                    // Asks the shared SKU manager whether this GUID and id form a contour SKU,
                    // passing whether the GUID is white-listed.
                    return BeautifierSession.skuManager.isContourSku(item.getSkuGuid(), item.getId(), SkuUnit.isSkuWhiteListed(item.getSkuGuid()));
                }

                @Override
                boolean matchesSubType(ItemSubType itemSubType, SkuUnit.SkuItem<?>... items) {
                    // Only the first Palette among the items is examined, because the loop returns
                    // on it; non-palette items are skipped, and with no palette the result is
                    // false, which keeps the bar visible.
                    for (SkuUnit.SkuItem<?> item : items) {
                        if (item instanceof SkuUnit.Palette) {
                            SkuUnit.Palette palette = (SkuUnit.Palette) item;
                            // A palette counts as single-colour if either its data's colour count
                            // or its colour list says 1; with sub type CONTOUR that hides the bar
                            // at once, while a HIGHLIGHT sub type or a multi-colour palette falls
                            // through to the SKU check.
                            if (palette.getData().getColorCount() == 1
                                    || palette.getColors().size() == 1
                                    ) {
                                if (itemSubType == ItemSubType.CONTOUR) {
                                    return true;
                                }
                            }
                            return matchesItem(palette);
                        }
                    }
                    return false;
                }
            });
        }

        if (highlightSeekBarUnit != null) {
            handlers.add(new SeekBarHandler(highlightSeekBarUnit) {
                @Override
                boolean matchesItem(SkuUnit.SkuItem<?> item) {
                    return BeautifierSession.skuManager.isHighlightSku(item.getSkuGuid(), item.getId(), SkuUnit.isSkuWhiteListed(item.getSkuGuid()));
                }

                @Override
                boolean matchesSubType(ItemSubType itemSubType, SkuUnit.SkuItem<?>... items) {
                    for (SkuUnit.SkuItem<?> item : items) {
                        if (item instanceof SkuUnit.Palette) {
                            SkuUnit.Palette palette = (SkuUnit.Palette) item;
                            if (palette.getData().getColorCount() == 1
                                    || palette.getColors().size() == 1
                                    ) {
                                if (itemSubType == ItemSubType.HIGHLIGHT) {
                                    return true;
                                }
                            }
                            // matchesFeature makes the same isHighlightSku call as matchesItem, so
                            // this branch gives the same answer as matchesItem would.
                            return matchesFeature(palette);
                        }
                    }
                    return false;
                }

                boolean matchesFeature(SkuUnit.SkuItem<?> item) {
                    return BeautifierSession.skuManager.isHighlightSku(item.getSkuGuid(), item.getId(), SkuUnit.isSkuWhiteListed(item.getSkuGuid()));
                }
            });
        }
    }

    /**
     * Each handler recomputes its own visibility from the same arguments; with an empty items
     * array and a sub type other than CONTOUR or HIGHLIGHT, nothing is hidden.
     */
    void update(ItemSubType itemSubType, SkuUnit.SkuItem<?>... items) {
        for (SeekBarHandler handler : handlers) {
            handler.update(itemSubType, items);
        }
    }

    /**
     * Forces every bar shown or hidden without looking at items; a later update call overrides
     * this.
     */
    void setVisible(boolean visible) {
        for (SeekBarHandler handler : handlers) {
            handler.setVisible(visible);
        }
    }

    private static abstract class SeekBarHandler {
        private final SeekBarUnit unit;

        SeekBarHandler(SeekBarUnit unit) {
            this.unit = unit;
        }

        void update(ItemSubType itemSubType, SkuUnit.SkuItem<?>... items) {
            // A true from shouldHide means GONE, so the bar gives up its layout space rather than
            // just becoming invisible.
            setVisible(!shouldHide(itemSubType, items));
        }

        void setVisible(boolean visible) {
            unit.setUnitVisibility(visible ? View.VISIBLE : View.GONE);
        }

        private boolean shouldHide(ItemSubType itemSubType, SkuUnit.SkuItem<?>... items) {
            // For example, with sub type CONTOUR this branch is skipped and matchesSubType
            // decides; for any other sub type only items that are assigned can hide the bar.
            if (itemSubType != ItemSubType.CONTOUR && itemSubType != ItemSubType.HIGHLIGHT) {
                for (SkuUnit.SkuItem<?> item : items) {
                    if (item.isAssigned()) {
                        if (matchesItem(item)) {
                            return true;
                        }
                    }
                }
                return false;
            }

            // hide seek bar if current selection is contour and there is only one palette
            return matchesSubType(itemSubType, items);
        }

        /**
         * Implemented per bar; called only when the sub type is CONTOUR or HIGHLIGHT, and true
         * hides the bar.
         */
        abstract boolean matchesSubType(ItemSubType itemSubType, SkuUnit.SkuItem<?>... items);

        /**
         * True when the given item is the kind of SKU this bar's effect belongs to.
         */
        abstract boolean matchesItem(SkuUnit.SkuItem<?> item);
    }
}
