package com.torletro.beautycircle.controller.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.reflect.TypeToken;
import com.pf.common.utility.PromisedTask;
import com.torletro.beautycircle.controller.adapter.HoroscopeAdapter;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.utility.doserver.DoNetworkManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for outside code: the community's daily horoscope card. Each load asks the community
 * server (DoNetworkManager's address) for "/community/horoscopes", the horoscope posts, shows them
 * a page each and runs the show callback (or the empty one); when the server can't be reached it
 * runs the failure callback. The card is ready once a load has ended either way.
 */
public class HoroscopeFragment extends Fragment {
    private final HoroscopeAdapter adapter = new HoroscopeAdapter();
    private final List<Runnable> readyTasks = new ArrayList<>();
    private ViewPager pager;
    private Runnable onShown;
    private Runnable onShownEmpty;
    private Runnable onFailed;
    private HoroscopeAdapter.Listener listener;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private boolean autoSlide = true;
    private boolean ready;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pager = new ViewPager(inflater.getContext());
        // A pager takes no height of its own; the card's pages are 160 dp high.
        pager.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160, inflater.getContext().getResources().getDisplayMetrics())));
        pager.setAdapter(adapter);
        pager.setVisibility(adapter.getCount() > 0 ? View.VISIBLE : View.GONE);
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
        adapter.setListener(listener);
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
        if (pager != null) {
            pager.addOnPageChangeListener(listener);
        }
    }

    /** Loads the horoscopes again from the community server. */
    public void refresh() {
        DoNetworkManager.<List<Post>>get("/community/horoscopes", new TypeToken<List<Post>>() { }.getType())
                .done(new PromisedTask.Callback<List<Post>>() {
                    @Override
                    protected void onDone(List<Post> horoscopes) {
                        adapter.setHoroscopes(horoscopes);
                        if (pager != null) {
                            pager.setVisibility(adapter.getCount() > 0 ? View.VISIBLE : View.GONE);
                        }
                        setReady();
                        Runnable callback = adapter.getCount() > 0 ? onShown : onShownEmpty;
                        if (callback != null) {
                            callback.run();
                        }
                    }

                    @Override
                    protected void onError(PromisedTask.TaskError error) {
                        setReady();
                        if (onFailed != null) {
                            onFailed.run();
                        }
                    }
                });
    }

    /** Runs onReady once a load of the card has ended (at once when one has). */
    public void whenReady(Runnable onReady) {
        if (onReady == null) {
            return;
        }
        if (ready) {
            onReady.run();
        } else {
            readyTasks.add(onReady);
        }
    }

    private void setReady() {
        ready = true;
        List<Runnable> tasks = new ArrayList<>(readyTasks);
        readyTasks.clear();
        for (Runnable task : tasks) {
            task.run();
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
