/*
 * Shows one of four panels (loading, content, empty or error) according to the state of a
 * ScreenDataSourceAdapter. The adapter's delegate callbacks call updateMainUi, which waits 100 ms
 * for further callbacks before updateMainUiDebounced reads the adapter and picks a panel, so a
 * burst of updates causes a single redraw. Selections can be forwarded to a weakly held
 * SelectionDelegate. Arguments are always loaded, and on each resume showBack decides between the
 * back caret and the drawer indicator.
 */
package com.jallafen.android.common.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.lorretor.android.powerinflater.view.PIView;

import java.lang.ref.WeakReference;

public class ContentFragment extends AppFragment implements ScreenDataSourceAdapter.ScreenDataSourceDelegate,
        ScreenDataSourceAdapter.SelectionDelegate {
    private static final String TAG = "ContentFragment";

    protected ScreenDataSourceAdapter adapter;

    // Listener
    private WeakReference<ScreenDataSourceAdapter.SelectionDelegate> selectionDelegateRef;

    /**
     * Kept separate from the base handler, so clearing it in updateMainUi leaves other posts alone
     * and onDestroyOptionsMenu does not clear it.
     */
    protected Handler debouncer = new Handler();

    @PIView protected View loadingPanelView;

    @PIView protected View contentPanelView;

    @PIView protected View emptyPanelView;
    @PIView protected TextView emptyTextView;

    @PIView protected View errorPanelView;
    @PIView protected TextView errorTextView;

    //=====================================================================================================================================================================
    // Creation
    //=====================================================================================================================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate because the base reads the flag there to decide whether to
        // load arguments.
        setLoadArgs(true);

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The null checks allow layouts that leave out these text views.
        if (errorTextView != null) {
            errorTextView.setText(getString(R.string.generic_network_error));
        }

        if (emptyTextView != null) {
            emptyTextView.setText("");
        }
    }

    //=====================================================================================================================================================================
    // Life Cycle
    //=====================================================================================================================================================================

    @Override
    public void onResume() {
        super.onResume();

        // Applied on every resume so the drawer toggle matches this fragment's showBack whenever
        // it comes back to the front.
        if (showBack) {
            showBackCaret();
        } else {
            hideBackCaret();
        }

        getMainActivity().hideBottomBar();
    }

    //=====================================================================================================================================================================
    // ScreenDataSourceDelegate
    //=====================================================================================================================================================================

    @Override
    public void didStartRequest(ScreenDataSourceAdapter adapter, String requestId) {
        // The null check skips updates while no view is bound, such as before onCreateView or
        // after the view is destroyed.
        if (contentPanelView != null) {
            updateMainUi();
        }
    }

    @Override
    public void didResolveRequest(ScreenDataSourceAdapter adapter, String requestId) {
        if (contentPanelView != null) {
            updateMainUi();
        }
    }

    @Override
    public void didUpdateData(ScreenDataSourceAdapter adapter, String requestId) {
        if (contentPanelView != null) {
            updateMainUi();
        }
    }

    //=====================================================================================================================================================================
    // SelectionDelegate
    //=====================================================================================================================================================================

    @Override
    public void selected(String listName, String identifier, String role) {
        // By default the selection is only logged; subclasses override this to act on it.
        Log.i(TAG, listName + " " + identifier + " " + role);
    }

    //=====================================================================================================================================================================
    // Convenience
    //=====================================================================================================================================================================

    public ScreenDataSourceAdapter.SelectionDelegate getSelectionDelegate() {
        if (selectionDelegateRef == null) {
            return null;
        }
        return selectionDelegateRef.get();
    }

    /**
     * Held weakly so this fragment does not keep the delegate alive; once it is collected, get
     * returns null and notifications are dropped.
     */
    public void setSelectionDelegate(ScreenDataSourceAdapter.SelectionDelegate selectionDelegate) {
        selectionDelegateRef = new WeakReference<>(selectionDelegate);
    }

    /**
     * Does nothing when no delegate was set or when it has already been collected.
     */
    protected void notifySelectionDelegate(String listName, String identifier, String role) {
        if (selectionDelegateRef == null) {
            return;
        }

        ScreenDataSourceAdapter.SelectionDelegate selectionDelegate = selectionDelegateRef.get();
        if (selectionDelegate == null) {
            return;
        }

        selectionDelegate.selected(listName, identifier, role);
    }

    protected void updateMainUi() {
        // Each call cancels the pending update and schedules a new one 100 ms out; for callbacks
        // at 0, 30 and 60 ms, only one update runs, at 160 ms.
        debouncer.removeCallbacksAndMessages(null);
        debouncer.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateMainUiDebounced();
            }
        }, 100);
    }

    protected void updateMainUiDebounced() {
        // Checked again here because the view may be destroyed during the 100 ms delay.
        if (contentPanelView == null) {
            return;
        }

        // Without an adapter there is no state to show, so only the content panel is visible.
        if (adapter == null) {
            loadingPanelView.setVisibility(View.GONE);
            emptyPanelView.setVisibility(View.GONE);
            errorPanelView.setVisibility(View.GONE);
            contentPanelView.setVisibility(View.VISIBLE);
            return;
        }

        // Resulting precedence: loading first, then error, then empty, then content.
        boolean hasData = adapter.canShowData();
        boolean hasFailedRequests = adapter.hasFailedRequests();
        boolean isLoading = adapter.isLoading();

        // Determine the main view based on the state of our data source.
        boolean showErrorPanel = false;
        boolean showEmptyPanel = false;
        boolean showLoadingPanel = false;

        // Found an error somewhere.
        if (!hasData && hasFailedRequests) {
            // With no data, a failed request and loading still in progress, both the error and
            // loading flags are set, and loading wins below; once loading stops, the error panel
            // shows.
            showErrorPanel = true;
        }

        // No data, still loading, or worse...error.
        if (!hasData && (isLoading || hasFailedRequests)) {
            showLoadingPanel = isLoading;

            // No data, no errors, not loading. Thus nothing left to load.
        } else if (!hasData && !showErrorPanel) {
            // Reached only with no data, no failure and no loading in progress.
            showEmptyPanel = true;
        }

        // Determine the main view to display.
        View mainView = contentPanelView;
        if (showLoadingPanel) {
            mainView = loadingPanelView;
        } else if (showErrorPanel) {
            mainView = errorPanelView;
        } else if (showEmptyPanel) {
            mainView = emptyPanelView;
        }

        // Reset all views default state.
        loadingPanelView.setVisibility(View.GONE);
        // Hiding all four panels first leaves exactly one visible after the reveal; this relies on
        // the other panel fields being non-null whenever contentPanelView is.
        emptyPanelView.setVisibility(View.GONE);
        errorPanelView.setVisibility(View.GONE);
        contentPanelView.setVisibility(View.GONE);

        // Reveal the final main view.
        mainView.setVisibility(View.VISIBLE);
    }
}
