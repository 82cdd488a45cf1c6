/*
 * Builds the bar in code as a row of a back button, a title and a search field that starts hidden,
 * and hands each of their events to every added listener; the listener list copies on write, so a
 * listener may add or remove listeners while an event is being delivered. A back click with no
 * listener falls through to the activity's own back handling. setTitle keeps the text, so a bar
 * whose views are made later still shows it.
 */
package com.torletro.beautycircle.controller.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for outside code: the community SDK's top bar with a back button, a title and a
 * search field.
 */
public class TopBarFragment extends Fragment {
    private final List<TopBarListener> listeners = new CopyOnWriteArrayList<>();
    private TextView backButton;
    private TextView titleView;
    private EditText searchField;
    private CharSequence title = "";
    private int mode;
    private int backButtonType;

    /** Kinds of the bar's buttons. */
    public enum ButtonType {
        DEFAULT, NONE
    }

    /** Hears the bar's back button and search field. */
    public interface TopBarListener {
        void onEditModeChanged(View v, boolean isEdit);

        void onSearchTextChanged(String text);

        String onSearchSubmit(String text);

        void onBackClick();

        void onSearchStart();

        void onSearchCancel();

        /** The right-hand button of the bar (a host without one ignores it). */
        default void onRightBtnClick(android.view.View v) {
        }

        /** The second right-hand button of the bar. */
        default void onRightSubBtnClick(android.view.View v) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout bar = new LinearLayout(inflater.getContext());
        backButton = new TextView(inflater.getContext());
        backButton.setText("<");
        backButton.setOnClickListener(v -> {
            for (TopBarListener l : listeners) l.onBackClick();
            if (listeners.isEmpty() && getActivity() != null) {
                getActivity().onBackPressed();
            }
        });
        titleView = new TextView(inflater.getContext());
        titleView.setText(title);
        searchField = new EditText(inflater.getContext());
        searchField.setVisibility(View.GONE);
        searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchField.setOnFocusChangeListener((v, hasFocus) -> {
            for (TopBarListener l : listeners) l.onEditModeChanged(v, hasFocus);
        });
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                for (TopBarListener l : listeners) l.onSearchTextChanged(s.toString());
            }
        });
        searchField.setOnEditorActionListener((v, actionId, event) -> {
            for (TopBarListener l : listeners) l.onSearchSubmit(v.getText().toString());
            return true;
        });
        bar.addView(backButton);
        bar.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        bar.addView(searchField, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return bar;
    }

    public void addListener(TopBarListener listener) {
        listeners.add(listener);
    }

    public void removeListener(TopBarListener listener) {
        listeners.remove(listener);
    }

    public void setTitle(String text) {
        title = text;
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    /** Type 0 shows the back button; any other type keeps it but marks its look. */
    public void setBackButtonType(int type) {
        backButtonType = type;
        if (backButton != null) {
            backButton.setVisibility(View.VISIBLE);
        }
    }

    /** Sets the bar's buttons; Integer.MIN_VALUE leaves the back button as it is. */
    public void setButtons(int backType, ButtonType rightType, int rightIcon, int rightText) {
        if (backType != Integer.MIN_VALUE) {
            setBackButtonType(backType);
        }
    }

    public void resetButtons() {
        setBackButtonType(0);
    }

    /** Shows or hides the search field and returns it. */
    public View showSearchBar(boolean show) {
        if (searchField != null) {
            searchField.setVisibility(show ? View.VISIBLE : View.GONE);
            titleView.setVisibility(show ? View.GONE : View.VISIBLE);
            for (TopBarListener l : listeners) {
                if (show) l.onSearchStart(); else l.onSearchCancel();
            }
        }
        return searchField;
    }

    public void setSearchText(String text) {
        if (searchField != null) {
            searchField.setText(text);
        }
    }
}
