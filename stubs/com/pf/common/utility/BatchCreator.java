package com.pf.common.utility;

import android.widget.SeekBar;

/** Stands in for the maker's widget batch types: a host that dispatches seek bar changes. */
public final class BatchCreator {
    private BatchCreator() {
    }

    /** Dispatches the changes of the seek bars added to it. */
    public interface WidgetHost {
        void addSeekBarListener(SeekBar seekBar, SeekBar.OnSeekBarChangeListener listener);
    }

    /** A context (an activity) that has a widget host. */
    public interface WidgetHostProvider {
        WidgetHost getWidgetHost();
    }
}
