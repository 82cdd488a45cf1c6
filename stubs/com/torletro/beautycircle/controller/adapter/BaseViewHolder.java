package com.torletro.beautycircle.controller.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Stands in for outside code: the community SDK's base view holder of its lists.
 */
public abstract class BaseViewHolder extends RecyclerView.ViewHolder {
    protected BaseViewHolder(View itemView) {
        super(itemView);
    }
}
