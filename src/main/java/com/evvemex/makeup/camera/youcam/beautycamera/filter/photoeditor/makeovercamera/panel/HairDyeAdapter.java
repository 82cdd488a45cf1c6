package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel;

import android.view.MotionEvent;
import android.view.View;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;
import io.reactivex.disposables.Disposable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The look list of the live looks panel outside paging: look items that download in place, and
 * may be deleted in consultation mode.
 */
public class HairDyeAdapter extends FlexibleAdapter<IFlexible> {

    /** The panel that shows the list. */
    public interface Owner {
        boolean isAlternateLayout();
    }

    public interface Options {
        /** Looks count as downloaded: no download button is shown. */
        boolean isDownloadHidden();
    }

    public interface DeleteListener {
        void onDelete(int position);
    }

    public interface ItemTouchListener {
        boolean onTouch(View view, MotionEvent event, int position);
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    final Owner owner;
    private final Options options;
    final Set<String> downloadingGuids = new HashSet<>();
    private final Map<String, Disposable> downloads = new HashMap<>();
    DeleteListener deleteListener;
    ItemTouchListener itemTouchListener;
    ItemClickListener itemClickListener;
    private boolean deleteEnabled;
    private int selectedPosition = -1;

    public HairDyeAdapter(List<IFlexible> items, Owner owner, Options options) {
        super(items);
        this.owner = owner;
        this.options = options;
    }

    public Options getOptions() {
        return options;
    }

    public boolean isDeleteEnabled() {
        return deleteEnabled;
    }

    public void setDeleteEnabled(boolean deleteEnabled) {
        this.deleteEnabled = deleteEnabled;
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    /** A running download of a look: subscribed once per guid while it runs. */
    void addDownloadDisposable(Disposable disposable, String guid) {
        downloadingGuids.add(guid);
        Disposable old = downloads.put(guid, disposable);
        if (old != null) {
            old.dispose();
        }
    }

    void removeDownload(String guid) {
        downloadingGuids.remove(guid);
        downloads.remove(guid);
    }

    /** The row of the look, or -1 when it is not listed. */
    int findLookPosition(String guid) {
        for (int i = 0; i < getItemCount(); ++i) {
            IFlexible item = getItem(i);
            if (item instanceof LookEffectItem && guid.equals(((LookEffectItem) item).getGuid())) {
                return i;
            }
        }
        return -1;
    }

}
