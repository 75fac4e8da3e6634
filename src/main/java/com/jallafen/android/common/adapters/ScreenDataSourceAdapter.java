package com.jallafen.android.common.adapters;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.jallafen.android.common.views.ItemView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Data source of a list screen. A subclass requests its data, tracking each request by an int id
 * as loading, loaded or failed, and builds a view model in generateViewModelDebounced: a list of
 * sections, each a map with an optional "header" map and a "rows" list of row maps. A header or row
 * map names its ItemView class under "type"; the adapter creates that view and hands it the map.
 * Rows are numbered across all sections, and each section's header is its sticky header.
 */
public abstract class ScreenDataSourceAdapter extends BaseAdapter implements StickyListHeadersAdapter {
    private static final String TAG = "ScreenDataSourceAdapter";

    /**
     * Pause that folds a burst of generateViewModel calls into one rebuild. It is shorter than the
     * screens' own 100 ms panel refresh, so the panels see the rebuilt rows.
     */
    private static final int VIEW_MODEL_DEBOUNCE_MS = 20;

    public interface SelectionDelegate {
        void selected(String action, String type, String value);
    }

    public interface ScreenDataSourceDelegate {
        void didStartRequest(ScreenDataSourceAdapter adapter, String requestId);

        void didResolveRequest(ScreenDataSourceAdapter adapter, String requestId);

        void didUpdateData(ScreenDataSourceAdapter adapter, String requestId);
    }

    protected List<Map<String, Object>> sections;

    // Held weakly: the context is usually an activity and the delegates are fragments.
    private WeakReference<Context> contextRef;
    private WeakReference<ScreenDataSourceDelegate> delegateRef;
    private WeakReference<SelectionDelegate> selectionDelegateRef;

    /**
     * Each set is locked on itself. No call moves an id from one set to another: marking an id
     * loaded or failed leaves it loading until clearLoading is called.
     */
    private final Set<Integer> loading = new HashSet<Integer>();
    private final Set<Integer> loaded = new HashSet<Integer>();
    private final Set<Integer> failed = new HashSet<Integer>();

    // Requests resolve on any thread; the view model is always rebuilt on the main thread.
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One shared instance, so removeCallbacks can find and cancel the pending rebuild.
     */
    private final Runnable viewModelRunnable = new Runnable() {
        @Override
        public void run() {
            generateViewModelDebounced();
        }
    };

    public ScreenDataSourceAdapter(Context context, ScreenDataSourceDelegate delegate, SelectionDelegate selectionDelegate) {
        contextRef = new WeakReference<Context>(context);
        delegateRef = new WeakReference<ScreenDataSourceDelegate>(delegate);
        selectionDelegateRef = new WeakReference<SelectionDelegate>(selectionDelegate);
    }

    //==============================================================================================
    // Data
    //==============================================================================================

    public void requestData() {
    }

    /**
     * Rebuilds the view model after a short pause; calls within the pause give one rebuild.
     */
    public void generateViewModel() {
        // Works from any thread, because the rebuild is posted to the main handler. Calls at 0, 10
        // and 25 ms give a single rebuild at 45 ms.
        mainHandler.removeCallbacks(viewModelRunnable);
        mainHandler.postDelayed(viewModelRunnable, VIEW_MODEL_DEBOUNCE_MS);
    }

    protected void generateViewModelDebounced() {
        // Subclasses fill sections and then call this, so the list redraws from the new model.
        notifyDataSetChanged();
    }

    public Boolean canShowData() {
        // Null or empty sections make getCount 0, whatever the sections hold.
        return sections != null && !sections.isEmpty();
    }

    //==============================================================================================
    // Request state
    //==============================================================================================

    public boolean isLoading(int requestId) {
        synchronized (loading) {
            return loading.contains(requestId);
        }
    }

    public Boolean isLoading() {
        synchronized (loading) {
            return !loading.isEmpty();
        }
    }

    public void setLoading(int requestId) {
        synchronized (loading) {
            loading.add(requestId);
        }
    }

    public void clearLoading(int requestId) {
        synchronized (loading) {
            loading.remove(requestId);
        }
    }

    public void setLoaded(int requestId) {
        synchronized (loaded) {
            loaded.add(requestId);
        }
    }

    public void clearLoaded(int requestId) {
        synchronized (loaded) {
            loaded.remove(requestId);
        }
    }

    public void setFailed(int requestId) {
        synchronized (failed) {
            failed.add(requestId);
        }
    }

    public void clearFailed(int requestId) {
        synchronized (failed) {
            failed.remove(requestId);
        }
    }

    public boolean hasFailedRequests() {
        synchronized (failed) {
            return !failed.isEmpty();
        }
    }

    //==============================================================================================
    // Delegates
    //==============================================================================================

    protected void notifyDelegateRequestStarted(final String requestId) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // A delegate that has been collected misses the event without notice.
                ScreenDataSourceDelegate delegate = delegateRef.get();
                if (delegate != null) {
                    delegate.didStartRequest(ScreenDataSourceAdapter.this, requestId);
                }
            }
        });
    }

    protected void notifyDelegateRequestResolved(final String requestId) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                ScreenDataSourceDelegate delegate = delegateRef.get();
                if (delegate != null) {
                    delegate.didResolveRequest(ScreenDataSourceAdapter.this, requestId);
                }
            }
        });
    }

    protected void notifyDelegateDataUpdated(final String requestId) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                ScreenDataSourceDelegate delegate = delegateRef.get();
                if (delegate != null) {
                    delegate.didUpdateData(ScreenDataSourceAdapter.this, requestId);
                }
            }
        });
    }

    public SelectionDelegate getSelectionDelegate() {
        return selectionDelegateRef.get();
    }

    protected void notifySelectionDelegate(String action, String type, String value) {
        SelectionDelegate selectionDelegate = getSelectionDelegate();
        if (selectionDelegate != null) {
            selectionDelegate.selected(action, type, value);
        }
    }

    /**
     * Rows report their taps here when the subclass is itself their SelectionDelegate; what the
     * subclass does not handle goes on to the screen's delegate.
     */
    public void selected(String action, String type, String value) {
        notifySelectionDelegate(action, type, value);
    }

    private void runOnMainThread(Runnable runnable) {
        // On the main thread the delegate is called before this method returns. From other threads
        // the call is queued and comes later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    //==============================================================================================
    // Convenience
    //==============================================================================================

    public Context getContext() {
        return contextRef.get();
    }

    /**
     * Null once the context has been collected.
     */
    public String getString(int resId) {
        Context context = getContext();
        return context == null ? null : context.getString(resId);
    }

    /**
     * The section holding the row at a flat position, or -1 past the last row.
     */
    public int getSectionIndex(int position) {
        if (sections == null || position < 0) {
            return -1;
        }
        // Example, with sections of 2, 0 and 3 rows: position 2 is section 2, row 0, because the
        // empty section is skipped. Position 5 gives -1.
        int first = 0;
        for (int section = 0; section < sections.size(); section++) {
            int count = getRows(section).size();
            if (position < first + count) {
                return section;
            }
            first += count;
        }
        return -1;
    }

    /**
     * The index within its section of the row at a flat position, or -1 past the last row.
     */
    public int getRowIndex(int position) {
        int section = getSectionIndex(position);
        if (section < 0) {
            return -1;
        }
        int first = 0;
        for (int i = 0; i < section; i++) {
            first += getRows(i).size();
        }
        return position - first;
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> getRows(int section) {
        // A section without "rows" counts as empty. A "rows" value of another type throws here.
        List<Map<String, Object>> rows = (List<Map<String, Object>>) sections.get(section).get("rows");
        return rows == null ? Collections.<Map<String, Object>>emptyList() : rows;
    }

    //==============================================================================================
    // Adapter
    //==============================================================================================

    @Override
    public int getCount() {
        if (sections == null || !canShowData()) {
            return 0;
        }
        int count = 0;
        for (int section = 0; section < sections.size(); section++) {
            count += getRows(section).size();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        int section = getSectionIndex(position);
        if (section < 0) {
            return null;
        }
        return getRows(section).get(getRowIndex(position));
    }

    @Override
    public long getItemId(int position) {
        // These are positions, so after a rebuild the same id can name a different row.
        return position;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItemView((Map<String, Object>) getItem(position), convertView, parent);
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        int section = getSectionIndex(position);
        Map<String, Object> header = section < 0 ? null : (Map<String, Object>) sections.get(section).get("header");
        if (header == null) {
            // A section without a header gets an empty one, so its rows follow the previous
            // section's rows without a bar between them.
            if (convertView != null && !(convertView instanceof ItemView)) {
                return convertView;
            }
            return new View(parent.getContext());
        }
        return getItemView(header, convertView, parent);
    }

    @Override
    public long getHeaderId(int position) {
        // Rows of one section share an id, and so share one sticky header. Positions past the last
        // row give -1.
        return getSectionIndex(position);
    }

    /**
     * The view of a row or header map: the recycled view when it is of the map's "type", else a
     * new one made through the type's (Context, SelectionDelegate) constructor.
     */
    @SuppressWarnings("unchecked")
    private View getItemView(Map<String, Object> data, View convertView, ViewGroup parent) {
        Class<? extends ItemView> type = (Class<? extends ItemView>) data.get("type");
        ItemView view;
        // Only an exact class match is reused, so a recycled view of another type is never handed
        // this map.
        if (convertView != null && convertView.getClass() == type) {
            view = (ItemView) convertView;
        } else {
            view = createItemView(type, parent.getContext());
        }
        view.setData(data);
        return view;
    }

    private ItemView createItemView(Class<? extends ItemView> type, Context context) {
        // A subclass that is a SelectionDelegate hears its rows first.
        SelectionDelegate delegate = this instanceof SelectionDelegate ? (SelectionDelegate) this : getSelectionDelegate();
        try {
            // Every ItemView type needs a public (Context, SelectionDelegate) constructor, since
            // getConstructor finds public ones only.
            Constructor<? extends ItemView> constructor = type.getConstructor(Context.class, SelectionDelegate.class);
            // The adapter's own context comes first. The parent's context is used once that one
            // has been collected.
            return constructor.newInstance(getContext() != null ? getContext() : context, delegate);
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
            Log.e(TAG, "" + Log.getStackTraceString(e));
            // Logged and then rethrown, so a bad row type fails in getView and is not shown as a
            // blank row.
            throw new IllegalStateException("Cannot create row view " + type, e);
        }
    }
}
