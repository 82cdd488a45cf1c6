/*
 * Loads a list of look guids off the main thread, gives it to one shared
 * CallingHistorySavedLooksAdapter on the main thread and reports the count to the listener.
 * initialize, reload and addLookSection all run the same load, and each returned Single does
 * nothing until subscribed. Binding only attaches that adapter to the row's horizontal list, so
 * the row shows whatever the last finished load put in it.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.history;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractExpandableItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.ExpandableViewHolder;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The call history's first row: the looks saved in the calls, the guest's own when the history is
 * a guest's, else the beauty advisor's saved look info (a JSON array or a comma list of look guids).
 */
public final class SavedLookHeaderItem extends AbstractExpandableItem<SavedLookHeaderItem.ViewHolder, IFlexible> {

    /** Told the number of saved looks after each load. */
    public interface OnSavedLookCountListener {
        void onSavedLookCount(int count);
    }

    private final Activity activity;
    private final String savedLookInfo;
    private final List<String> guestSavedLooks;
    /**
     * One adapter for the item's lifetime, refilled by each load and attached again on each bind.
     */
    private final CallingHistorySavedLooksAdapter adapter = new CallingHistorySavedLooksAdapter();
    /**
     * May stay null; set it before subscribing to a load to hear that load's count.
     */
    private OnSavedLookCountListener countListener;

    public SavedLookHeaderItem(Activity activity, String savedLookInfo, List<String> guestSavedLooks) {
        this.activity = activity;
        this.savedLookInfo = savedLookInfo;
        this.guestSavedLooks = guestSavedLooks;
        setSelectable(false);
    }

    public void setOnSavedLookCountListener(OnSavedLookCountListener listener) {
        countListener = listener;
    }

    /** The first load of the looks. */
    public Single<CallingHistorySavedLooksAdapter> initialize() {
        return reload();
    }

    /** Reads the saved looks again into the list. */
    public Single<CallingHistorySavedLooksAdapter> reload() {
        // The parse runs on the io scheduler; setLooks and the listener run on the main thread
        // after observeOn. A JSONException from a malformed array reaches the subscriber as an
        // error, and the adapter and listener are then left as they were.
        return Single.fromCallable(this::loadLookGuids)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(guids -> {
                    adapter.setLooks(guids);
                    if (countListener != null) {
                        countListener.onSavedLookCount(guids.size());
                    }
                    return adapter;
                });
    }

    /** The section of the looks comes back (a refresh that keeps the saved looks). */
    public Single<CallingHistorySavedLooksAdapter> addLookSection() {
        return reload();
    }

    private List<String> loadLookGuids() throws JSONException {
        // A non-empty guest list wins and savedLookInfo is not read; guestSavedLooks must not be
        // null.
        if (!guestSavedLooks.isEmpty()) {
            return guestSavedLooks;
        }
        List<String> guids = new ArrayList<>();
        // Null or empty info gives an empty list, reported as count 0.
        if (TextUtils.isEmpty(savedLookInfo)) {
            return guids;
        }
        // Leading spaces only matter for choosing the form; JSONArray parses the whole string, so
        // " [\"a\",\"b\"]" gives a and b.
        if (savedLookInfo.trim().startsWith("[")) {
            JSONArray array = new JSONArray(savedLookInfo);
            for (int i = 0; i < array.length(); i++) {
                guids.add(array.getString(i));
            }
        } else {
            // Comma form: "a, b,,c" splits into "a", " b", "" and "c"; trimming and dropping the
            // blank leaves a, b and c.
            for (String guid : Arrays.asList(savedLookInfo.split(","))) {
                if (!guid.trim().isEmpty()) {
                    guids.add(guid.trim());
                }
            }
        }
        return guids;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.history_saved_looks_item;
    }

    @Override
    public ViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter<IFlexible> flexibleAdapter, ViewHolder holder, int position, List<Object> payloads) {
        // Set again on each bind, so every holder that shows this row scrolls sideways over the
        // same adapter.
        holder.list.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        holder.list.setAdapter(adapter);
    }

    /**
     * Identity equality, so the adapter never takes another header for this one.
     */
    @Override
    public boolean equals(Object obj) {
        return this == obj;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }

    static final class ViewHolder extends ExpandableViewHolder {
        final RecyclerView list;

        ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            list = view.findViewById(R.id.history_saved_looks_list);
        }
    }
}
