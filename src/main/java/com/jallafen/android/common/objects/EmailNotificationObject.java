package com.jallafen.android.common.objects;

/**
 * One e-mail notification switch: the settings key it is sent under, and whether it is on.
 */
public class EmailNotificationObject {
    /**
     * The key is fixed when the switch is made; only its on/off state can change afterwards.
     */
    private String key;
    private boolean selected;

    public EmailNotificationObject(String key, boolean selected) {
        this.key = key;
        this.selected = selected;
    }

    public String getKey() {
        return key;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
