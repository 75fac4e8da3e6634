package com.jallafen.android.common.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.backend.BackendServer;

import org.robolectric.fakes.RoboMenu;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The rows of a list screen as the user reads them (the texts of each row's views, in order), a
 * tap on a row's button, and a POST to the stand-in as the signed-in user.
 */
public final class ListScreens {

    private ListScreens() {
    }

    /** The screen's listView, the list inside a sticky-headers list. */
    public static ListView list(Fragment screen) {
        // Before the screen has a view this gives null, and rowViews then gives an empty list.
        if (screen.getView() == null) {
            return null;
        }
        View list = screen.getView().findViewById(R.id.listView);
        // A sticky-headers list wraps a plain ListView. The inner one is what rows are made in.
        return list instanceof StickyListHeadersListView ? ((StickyListHeadersListView) list).getWrappedList() : (ListView) list;
    }

    private static ListAdapter adapter(Fragment screen) {
        View list = screen.getView().findViewById(R.id.listView);
        return list instanceof StickyListHeadersListView ? ((StickyListHeadersListView) list).getAdapter() : ((ListView) list).getAdapter();
    }

    /** The row views the screen's adapter makes, in order. */
    public static List<View> rowViews(Fragment screen) {
        List<View> views = new ArrayList<>();
        ListView list = list(screen);
        ListAdapter adapter = list == null ? null : adapter(screen);
        if (adapter == null) {
            return views;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes a fresh row for every item, including rows never laid out
            // on screen.
            views.add(adapter.getView(i, null, list));
        }
        return views;
    }

    /** Each row's shown texts joined by " | ", e.g. "Barbell Bench Press | strength / Intermediate". */
    public static List<String> rows(Fragment screen) {
        List<String> rows = new ArrayList<>();
        for (View row : rowViews(screen)) {
            rows.add(text(row));
        }
        return rows;
    }

    /** The first shown text of each row: the name of the exercise, group or plan. */
    public static List<String> names(Fragment screen) {
        List<String> names = new ArrayList<>();
        for (String row : rows(screen)) {
            // The bar is escaped because split takes a regex; only the first text is kept.
            names.add(row.split(" \\| ")[0]);
        }
        return names;
    }

    /** The text of the view with the given id in each row that has one. */
    public static List<String> texts(Fragment screen, int id) {
        List<String> texts = new ArrayList<>();
        for (View row : rowViews(screen)) {
            View view = row.findViewById(id);
            if (view instanceof TextView) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        return texts;
    }

    public static String text(View root) {
        List<String> texts = new ArrayList<>();
        for (TextView view : AppScreens.findAll(root, TextView.class)) {
            // Hidden and empty texts are skipped and button labels left out. The joined row
            // changes as views show or hide.
            if (view.getVisibility() == View.VISIBLE && view.getText().length() > 0 && !(view instanceof android.widget.Button)) {
                texts.add(view.getText().toString());
            }
        }
        return String.join(" | ", texts);
    }

    /** Taps the row whose first text is name, as its full-row button takes the tap. */
    public static void tap(Fragment screen, String name) {
        for (View row : rowViews(screen)) {
            // Matched on the first shown text, the same as names().
            if (text(row).split(" \\| ")[0].equals(name)) {
                View button = row.findViewById(R.id.itemButtonView);
                assertNotNull(name + " has no button", button);
                // The tap goes to the row's own button, not to the list's item click.
                button.performClick();
                AppScreens.idle();
                return;
            }
        }
        fail("no row " + name + " in " + rows(screen));
    }

    /** The title of the screen's action item, or null while the screen does not offer it. */
    public static String actionTitle(MainActivity main, int id) {
        RoboMenu menu = new RoboMenu(main);
        main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        MenuItem item = menu.findItem(id);
        return item == null ? null : item.getTitle().toString();
    }

    /** The stand-in's answer to a POST of a JSON body with the signed-in user's token. */
    public static String post(String path, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(BackendServer.API_BASE + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("API-TOKEN", UserInfoCache.getSharedInstance().getData().getAuth_token());
        // The body is written before getResponseCode, which is what sends the request.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
