package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ColorAdapter;

/**
 * Foundation panel of a one-brand consultation in shade finder mode: the skin toner panel whose
 * shades carry their label and the best-match mark of the shade finder.
 */
public class ShadeFinderPanel extends ConsultationModeSkinTonerPanel {

    @Override
    protected ColorAdapter<?, ?> createPaletteAdapter() {
        return new OneBrandPaletteAdapter.ShadeFinderPaletteAdapter(getActivity());
    }
}
