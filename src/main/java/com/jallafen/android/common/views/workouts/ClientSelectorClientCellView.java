/*
 * Renders one client row in a selectable list: setData stores the row map through ItemView, then
 * fills the mnemonic view and name label from its "client" entry. Tapping the row button reads the
 * "tap" sub-map and forwards its action, type and value strings to the selection delegate held by
 * ItemView. The layout is inflated in setupUI, and the views it binds must exist before setData
 * runs.
 */
package com.jallafen.android.common.views.workouts;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.models.Client;
import com.jallafen.android.common.views.ItemView;
import com.jallafen.android.common.views.UserMnemonicView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.Map;

public class ClientSelectorClientCellView extends ItemView {
    private static final String TAG = ClientSelectorClientCellView.class.getSimpleName();

    @PIView UserMnemonicView userMnemonicView;
    @PIView private TextView nameLabelView;

    public ClientSelectorClientCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate) {
        super(context, selectionDelegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_client_selector_client_cell);
    }

    @PIMethod
    private void setupNameLabelView(TextView textView) {

    }

    @PIMethod
    private void setupCaretImageView(ImageView imageView) {
        imageView.setColorFilter(getResources().getColor(R.color.accessory_color));
    }

    @PIMethod
    private void setupItemButtonView(Button button) {
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both guards make a tap before setData, or on a row map without a "tap" entry, do
                // nothing instead of reaching the delegate; a key missing inside the map passes
                // null for that argument.
                if (data == null) return;
                Map<String, String> map;
                map = (Map<String, String>)data.get("tap");
                if (map == null) return;
                String action = map.get("action");
                String objectType = map.get("type");
                String value = map.get("value");
                notifySelectionDelegate(action, objectType, value);
            }
        });
    }

    @Override
    public void setData(Map data) {
        // super.setData must run first because updateUi reads the inherited data field rather than
        // the argument.
        super.setData(data);
        updateUi();
    }

    private void updateUi() {
        // The "client" entry must be present, since displayName is called on it without a null
        // check.
        Client client = (Client)data.get("client");
        userMnemonicView.setClient(client);
        nameLabelView.setText(client.displayName());
    }
}
