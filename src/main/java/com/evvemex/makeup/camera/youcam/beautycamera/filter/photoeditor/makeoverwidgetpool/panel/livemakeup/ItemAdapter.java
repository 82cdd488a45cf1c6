package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.List;

/**
 * The live camera's colour list of one beauty mode: a "no colour" cell at position 0, then one
 * cell per palette of the mode, each shown in a {@link ColorSelectItemView}.
 */
public class ItemAdapter extends SelectableAdapter {
    final BeautyMode beautyMode;
    final List<String> itemKeys = new ArrayList<>();
    final List<YMKPrimitiveData.DetectedColor> colors = new ArrayList<>();
    /** A plain white mask; a cell tints it with its colour. */
    final Bitmap maskBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

    ItemAdapter(Context context, BeautyMode beautyMode) {
        super(context);
        this.beautyMode = beautyMode;
        maskBitmap.eraseColor(Color.WHITE);
        itemKeys.addAll(PanelDataCenter.getPaletteIds(beautyMode));
        colors.addAll(PanelDataCenter.loadColors(itemKeys));
    }

    /** The palette key of the cell; null for the "no colour" cell. */
    String getPrimitiveKey(int position) {
        return 0 < position && position <= itemKeys.size() ? itemKeys.get(position - 1) : null;
    }

    /** The colour of the cell; null for the "no colour" cell. */
    YMKPrimitiveData.DetectedColor getItemColor(int position) {
        return 0 < position && position <= colors.size() ? colors.get(position - 1) : null;
    }

    protected void bindItem(ColorSelectItemView view, int position) {
        view.setColor(getItemColor(position));
        view.loadTexture(context, getItemColor(position));
    }

    @Override
    public int getCount() {
        return colors.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        return getItemColor(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ColorSelectItemView view = convertView != null ? (ColorSelectItemView) convertView : new ColorSelectItemView(context);
        bindItem(view, position);
        view.setChecked(position == getSelectedIndex());
        return view;
    }
}
