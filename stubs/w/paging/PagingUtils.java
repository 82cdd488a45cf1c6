package w.paging;

import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stands in for the maker's widget library: pages a list of keys. Reading an item whose page is not
 * loaded yet asks the page loader for that page; the item provider turns keys into items.
 */
public class PagingUtils<K, T> {
    private static final int PAGE_SIZE = 20;

    private final List<K> keys;
    private final Set<Integer> loadedPages = new HashSet<>();
    private PageLoader<K> pageLoader;
    private ItemProvider<T> itemProvider;

    /** Loads the items of a page of keys. */
    public interface PageLoader<K> {
        void loadPage(List<K> keys);
    }

    /** Gives the item of a key, when it is loaded. */
    public interface ItemProvider<T> {
        Optional<T> getItem(Object key);
    }

    public PagingUtils(List<K> keys, PageLoader<K> pageLoader) {
        this.keys = new ArrayList<>(keys);
        this.pageLoader = pageLoader;
    }

    public void setPageLoader(PageLoader<K> pageLoader) {
        this.pageLoader = pageLoader;
    }

    public void setItemProvider(ItemProvider<T> itemProvider) {
        this.itemProvider = itemProvider;
    }

    public int size() {
        return keys.size();
    }

    public List<K> getKeys() {
        return keys;
    }

    public Optional<T> getItem(int position) {
        int page = position / PAGE_SIZE;
        if (loadedPages.add(page) && pageLoader != null) {
            pageLoader.loadPage(new ArrayList<>(keys.subList(page * PAGE_SIZE, Math.min(keys.size(), (page + 1) * PAGE_SIZE))));
        }
        return itemProvider != null ? itemProvider.getItem(keys.get(position)) : Optional.absent();
    }

    public boolean remove(K key) {
        boolean removed = keys.remove(key);
        if (removed) {
            loadedPages.clear();
        }
        return removed;
    }

    /** Forgets which pages are loaded, so they load again. */
    public void reset() {
        loadedPages.clear();
    }
}
