package w.utility;

import android.support.v7.widget.LinearSnapHelper;

/** Stands in for the maker's widget library: snaps a horizontal product list to the nearest item. */
public class ProductRecyclerHelper extends LinearSnapHelper {
    public void attach(android.support.v7.widget.RecyclerView recyclerView) {
        attachToRecyclerView(recyclerView);
    }
}
