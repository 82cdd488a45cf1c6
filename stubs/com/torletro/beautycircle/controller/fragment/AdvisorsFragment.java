package com.torletro.beautycircle.controller.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stands in for outside code: the community's list of beauty advisors. Advisors come from the
 * consultation server, which can't be reached here, so the page says there are none.
 */
public class AdvisorsFragment extends Fragment {
    /** The pages the list can be shown on. */
    public enum Page {
        ONE_ON_ONE_TAB(1);

        private final int value;

        Page(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public static AdvisorsFragment newInstance(int page) {
        AdvisorsFragment fragment = new AdvisorsFragment();
        Bundle args = new Bundle();
        args.putInt("Page", page);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(inflater.getContext());
        view.setGravity(Gravity.CENTER);
        view.setText("No advisors are available.");
        return view;
    }
}
