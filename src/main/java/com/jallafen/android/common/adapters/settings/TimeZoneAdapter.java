package com.jallafen.android.common.adapters.settings;

import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.utils.ViewUtils;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.poweradapter.array.PowerArrayObjectViewAdapter;
import com.lorretor.android.widgets.TypefacedCheckBox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Single-choice list of the region time zones, ordered by their current offset from GMT. Each row
 * reads "(GMT+01:00) Europe/Oslo"; the selection is kept as the zone id.
 */
public class TimeZoneAdapter extends PowerArrayObjectViewAdapter<String, FrameLayout> implements OnItemClickListener {

    private static String[] sZoneIds;

    private String mSelected;

    public TimeZoneAdapter(String selectedZone) {
        this(allZoneIds(), selectedZone);
    }

    private TimeZoneAdapter(String[] zoneIds, String selectedZone) {
        super(FrameLayout.class, String.class);
        setObjects(zoneIds);
        setSelected(selectedZone);
    }

    /**
     * The chosen row's label, or the zone given at construction while nothing else was chosen.
     */
    public String getSelected() {
        if (mSelected == null) {
            return null;
        }
        // A known zone id is returned as its label; any other string comes back exactly as stored.
        return Arrays.asList(allZoneIds()).contains(mSelected) ? label(mSelected) : mSelected;
    }

    /**
     * Takes a zone id or a row label.
     */
    public void setSelected(String selected) {
        // Strips a leading label prefix, so a row label and a bare id both end up stored as the
        // id. For example, "(GMT+01:00) Europe/Oslo" becomes "Europe/Oslo". With no ")" present,
        // indexOf gives -1 and the whole string is kept, trimmed.
        mSelected = selected == null ? null : selected.substring(selected.indexOf(")") + 1).trim();
        notifyDataSetChanged();
    }

    /**
     * A new adapter over the rows whose label contains the query, ignoring case, holding the same
     * selection; an empty query gives every zone.
     */
    public TimeZoneAdapter filter(String query) {
        if (query == null || query.trim().length() == 0) {
            // Each result is a new adapter with its own selection, so a choice made on it does not
            // reach this one.
            return new TimeZoneAdapter(allZoneIds(), mSelected);
        }
        String needle = query.trim().toLowerCase(Locale.US);
        List<String> matches = new ArrayList<>();
        for (String id : allZoneIds()) {
            if (label(id).toLowerCase(Locale.US).contains(needle)) {
                matches.add(id);
            }
        }
        return new TimeZoneAdapter(matches.toArray(new String[matches.size()]), mSelected);
    }

    @Override
    public void setViewData(FrameLayout view, int position) {
        view.setBackgroundResource(android.R.color.white);
        final TypefacedCheckBox checkBox;
        // A recycled row already holds the check box from its first bind; only a fresh FrameLayout
        // gets one built.
        if (view.getChildCount() > 0) {
            checkBox = (TypefacedCheckBox) view.getChildAt(0);
        } else {
            checkBox = new TypefacedCheckBox(view.getContext());
            checkBox.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            // The list handles the taps, so the box must neither focus nor click.
            checkBox.setFocusable(false);
            checkBox.setClickable(false);
            checkBox.setTextColor(view.getResources().getColor(R.color.item_view_main_text));
            checkBox.setFontName(Application.getInstance().getString(R.string.font_roboto_light));
            final int dp = DeviceInfo.dip(10, view.getContext());
            ViewUtils.setPadding(checkBox, DeviceInfo.dip(20, view.getContext()), DeviceInfo.dip(40, view.getContext()), dp, dp, dp);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.leftMargin = dp;
            view.addView(checkBox, params);
        }
        String id = getItem(position);
        checkBox.setText(label(id));
        // Ids are compared exactly, so mSelected must be a bare id, which setSelected guarantees.
        checkBox.setChecked(id.equals(mSelected));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list may carry header rows before the adapter's first item.
        int index = position - (parent instanceof ListView ? ((ListView) parent).getHeaderViewsCount() : 0);
        // Taps on header or footer rows fall outside 0..getCount()-1 and are ignored.
        if (index >= 0 && index < getCount()) {
            setSelected(getItem(index));
        }
    }

    public static String label(String zoneId) {
        // The offset is taken at this moment, so daylight saving counts. It is reduced from
        // milliseconds to minutes. For example, -12600000 ms gives -210 min, which is printed as
        // "(GMT-03:30)": the sign comes first, then 210 / 60 = 3 and 210 % 60 = 30.
        int offset = TimeZone.getTimeZone(zoneId).getOffset(System.currentTimeMillis()) / 60000;
        return String.format(Locale.US, "(GMT%s%02d:%02d) %s", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60, zoneId);
    }

    /**
     * Region zones ("Area/City") and UTC, ordered by offset and then by id.
     */
    private static synchronized String[] allZoneIds() {
        // The list is built once per process and then cached. Its order follows the offsets at
        // first use and is not rebuilt later.
        if (sZoneIds == null) {
            List<String> ids = new ArrayList<>();
            for (String id : TimeZone.getAvailableIDs()) {
                if (id.equals("UTC") || (id.matches("(Africa|America|Antarctica|Asia|Atlantic|Australia|Europe|Indian|Pacific)/.+"))) {
                    ids.add(id);
                }
            }
            // One instant serves the whole sort, so every comparison sees the same offsets and the
            // ordering stays consistent.
            final long now = System.currentTimeMillis();
            ids.sort(new Comparator<String>() {
                @Override
                public int compare(String a, String b) {
                    int byOffset = Integer.compare(TimeZone.getTimeZone(a).getOffset(now), TimeZone.getTimeZone(b).getOffset(now));
                    return byOffset != 0 ? byOffset : a.compareTo(b);
                }
            });
            sZoneIds = ids.toArray(new String[ids.size()]);
        }
        return sZoneIds;
    }
}
