package com.torletro.beautycircle.controller.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.beautycircle.controller.adapter.HoroscopeAdapter;

/**
 * Stands in for outside code: the community's daily horoscope card. Its horoscopes come from
 * the community server, which can't be reached here, so each load fails and runs the failure
 * callback.
 */
public class HoroscopeFragment extends Fragment {
    private final HoroscopeAdapter adapter = new HoroscopeAdapter();
    private ViewPager pager;
    private Runnable onShown;
    private Runnable onShownEmpty;
    private Runnable onFailed;
    private HoroscopeAdapter.Listener listener;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private boolean autoSlide = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pager = new ViewPager(inflater.getContext());
        pager.setAdapter(adapter);
        if (pageChangeListener != null) {
            pager.addOnPageChangeListener(pageChangeListener);
        }
        return pager;
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    /** onShown runs when horoscopes show, onShownEmpty when the card shows without any. */
    public void setShowCallbacks(Runnable onShown, Runnable onShownEmpty) {
        this.onShown = onShown;
        this.onShownEmpty = onShownEmpty;
    }

    public void setFailCallback(Runnable onFailed) {
        this.onFailed = onFailed;
    }

    public void setListener(HoroscopeAdapter.Listener listener) {
        this.listener = listener;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
        if (pager != null) {
            pager.addOnPageChangeListener(listener);
        }
    }

    /** Loads the horoscopes again; without the community server the load fails. */
    public void refresh() {
        if (onFailed != null) {
            onFailed.run();
        }
    }

    /** Runs onReady once the card has content; it never has here. */
    public void whenReady(Runnable onReady) {
        if (adapter.getCount() > 0 && onReady != null) {
            onReady.run();
        }
    }

    public void setAutoSlide(boolean autoSlide) {
        this.autoSlide = autoSlide;
    }

    /** The host list scrolled: the card stops sliding while it moves. */
    public void onHostScroll() {
        autoSlide = false;
    }

    public HoroscopeAdapter getAdapter() {
        return adapter;
    }
}
