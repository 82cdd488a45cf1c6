package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.AppContextHolder;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.YmkDatabase;

import java.util.List;

/** The patterns installed on the device that go with a palette (its pattern-palette links). */
public final class LocalPatternLookup {
    private LocalPatternLookup() {
    }

    /** The palette's patterns, the given (selected) pattern first when it is one of them. */
    public static List<String> findPatternGuids(String paletteGuid, String patternGuid) {
        List<String> guids = YmkDatabase.YmkColorQuery.getPatternGuidsByPalette(AppContextHolder.getReadableDatabase(), paletteGuid, null);
        if (guids.remove(patternGuid)) {
            guids.add(0, patternGuid);
        }
        return guids;
    }
}
