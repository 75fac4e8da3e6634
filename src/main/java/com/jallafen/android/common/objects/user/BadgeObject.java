package com.jallafen.android.common.objects.user;

import com.activeandroid.annotation.Column;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.objects.AppObject;

/**
 * A badge a user can earn; UserInfoObject.getBadges holds the ids of the earned ones.
 */
public class BadgeObject extends AppObject {
    /**
     * With no column name given, the stored column takes the field's name, so renaming the field
     * changes the column.
     */
    @Column
    private String high_res_image_url;

    public BadgeObject() {
        super();
    }

    public BadgeObject(JSONObject object) {
        super(object);
    }

    public String getHighResImage_url() {
        return high_res_image_url;
    }
}
