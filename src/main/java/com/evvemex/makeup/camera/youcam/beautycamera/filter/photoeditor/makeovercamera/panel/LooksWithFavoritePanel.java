/*
 * Loads the favourite looks and the other live looks together and merges them, favourites first.
 * The provider it builds reports only this merged list to the base panel.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Single;

/**
 * The consultation mode's looks panel: the favourite looks first, then the other live looks.
 */
public class LooksWithFavoritePanel extends CameraPanelFragment {
    @Override
    protected AbstractLookPanel<LookEffectItem.BaseLookItem> createLookProvider() {
        final AbstractLookPanel<LookEffectItem.BaseLookItem> favorites = new FavoriteLookProvider(this, camera);
        final AbstractLookPanel<LookEffectItem.BaseLookItem> others = super.createLookProvider();
        return new AbstractLookPanel<LookEffectItem.BaseLookItem>(this, camera) {
            @Override
            public Single<List<LookEffectItem.BaseLookItem>> loadLooks() {
                // zip waits for both loads to finish; if either one fails, the merged list fails
                // as well.
                return Single.zip(favorites.loadLooks(), others.loadLooks(), (first, rest) -> {
                    List<LookEffectItem.BaseLookItem> items = new ArrayList<>(first);
                    for (LookEffectItem.BaseLookItem item : rest) {
                        // Duplicates are found with equals. A look that is in both lists keeps its
                        // favourite place, e.g. favourites [A, B] and others [B, C] give [A, B,
                        // C].
                        if (!items.contains(item)) {
                            items.add(item);
                        }
                    }
                    return items;
                });
            }
        };
    }
}
