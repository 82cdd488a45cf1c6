package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.toolbar.makeupmenu;

import android.animation.Animator;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;

import eu.davidea.a.d;
import eu.davidea.flexibleadapter.a_2;
import eu.davidea.flexibleadapter.b.c;
import eu.davidea.flexibleadapter.b.f;

import java.util.List;

/**
 * Separator row that carries no data. Any two DividerItems are equal, and binding does nothing.
 */
public class DividerItem extends c {

    @Override
    public boolean equals(Object o) {
        return o instanceof DividerItem;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    public DividerItem.DividerViewHolder createViewHolder(View view, a_2 adapter) {
        return new DividerItem.DividerViewHolder(view, adapter);
    }

    public void bindViewHolder(a_2 adapter, DividerViewHolder holder, int position, List payloads) {
        // No Bind.
    }

    @Override
    public boolean a(f item) {
        // always false.
        return false;
    }

    @Override
    public int a() {
        return R.layout.makeup_menu_divider;
    }

    /**
     * Casts, so the holder must come from b() or createViewHolder.
     */
    @Override
    public void a(a_2 adapter, RecyclerView.x holder, int position, List payloads) {
        bindViewHolder(adapter, (DividerItem.DividerViewHolder) holder, position, payloads);
    }

    @Override
    public String toString() {
        return "Divider[" + super.toString() + "]";
    }

    @Override
    public RecyclerView.x b(View view, a_2 adapter) {
        return createViewHolder(view, adapter);
    }

    static final class DividerViewHolder extends d {
        DividerViewHolder(View view, a_2 adapter) {
            super(view, adapter);
        }

        @Override
        public void a(List<Animator> animators, int i,
                       boolean b) {
            eu.davidea.flexibleadapter.a.a_2.b(animators, itemView, 0f);
        }
    }
}
