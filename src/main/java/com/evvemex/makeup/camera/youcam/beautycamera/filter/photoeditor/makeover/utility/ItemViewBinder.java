/*
 * Fills in two settings-row layouts: a switch row with a title and a toggle, and a clickable go-to
 * row. Both methods return null for a null view. bindSwitchItem returns the row itself, while
 * bindGotoItem returns the row's right-hand TextView so the caller can set its value text.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.pf.common.check.ActivityIntentSource;

public class ItemViewBinder {
    public static View bindSwitchItem(View itemView, int titleRes, CompoundButton.OnCheckedChangeListener listener, boolean checked) {
        if (itemView == null) {
            return null;
        }
        CompoundButton toggleButton = (CompoundButton) itemView.findViewById(R.id.item_switch);
        ActivityIntentSource.setup(toggleButton);
        // The checked state is set before the listener is attached, so this initial setChecked
        // does not fire the new listener.
        toggleButton.setChecked(checked);

        TextView text = (TextView) itemView.findViewById(R.id.bc_selector_left_text);
        if (text != null) {
            text.setText(titleRes);
        }

        if (listener != null) {
            toggleButton.setOnCheckedChangeListener(listener);
        }

        return itemView;
    }

    public static TextView bindGotoItem(View itemView, int titleRes, View.OnClickListener listener) {
        if (itemView == null) {
            return null;
        }

        if (listener != null) {
            itemView.setOnClickListener(listener);
        } else {
            View triangleImage = itemView.findViewById(R.id.bc_goto_image);
            triangleImage.setVisibility(View.INVISIBLE);
        }

        TextView title = (TextView) itemView.findViewById(R.id.bc_goto_left_text);
        title.setText(titleRes);

        TextView content = (TextView) itemView.findViewById(R.id.bc_goto_right_text);

        return content;
    }
}
