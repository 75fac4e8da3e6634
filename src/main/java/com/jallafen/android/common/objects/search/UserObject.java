/*
 * A user search result holding a slug and an image path, filled either from a JSON search hit
 * through parseField or from a UserInfoObject. The image is stored with its http: prefix removed,
 * and getImage adds the prefix back. Equality and hashing extend the base fields with slug and
 * image.
 */
package com.jallafen.android.common.objects.search;

import com.activeandroid.annotation.Column;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.objects.user.UserInfoObject;
import com.lorretor.android.parser.FieldParsible;
import com.lorretor.android.parser.Setter;
import com.lorretor.android.util.FZLog;
import com.lorretor.android.util.StringUtils;

public class UserObject extends SearchObjectBase implements FieldParsible {

    @Column
    private String slug;
    @Column
    private String image;

    public UserObject() {
        super();
    }

    public UserObject(JSONObject jsonObject) {
        super(jsonObject);
    }

    public UserObject(UserInfoObject userInfoObject) {
        slug = userInfoObject.getNickname();
        // Removing http: keeps only the part after the scheme, which getImage prefixes again when
        // it is read.
        image = userInfoObject.getProfile_image().replace("http:", "");
        this.id = String.valueOf(userInfoObject.getId());
    }

    @Override
    public boolean parseField(String key, Setter setter, Object value) {
        boolean result = false;

        if (key.equals("data")) {
            if (value instanceof JSONObject) {
                try {
                    JSONObject userValue = ((JSONObject) value).getJSONObject("json");

                    this.slug = userValue.getString("slug");
                    this.image = userValue.getString("image");
                } catch (Throwable e) {
                    FZLog.d("UserObject", e.getMessage());
                }

                result = true;
            }
        }

        return result;
    }

    public String getSlug() {
        return slug;
    }

    public String getImage() {
        // A null or empty image gives just http:; otherwise thumb becomes profile before the
        // prefix is added, so a stored path ending in thumb.png comes back ending in profile.png
        // with http: in front.
        if (StringUtils.stringNotNullOrEmpty(this.image)) {
            String replace = this.image.replace("thumb", "profile");
            return "http:" + replace;
        } else {
            return "http:";
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        UserObject that = (UserObject) o;

        if (image != null ? !image.equals(that.image) : that.image != null) return false;
        return slug != null ? slug.equals(that.slug) : that.slug == null;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (slug != null ? slug.hashCode() : 0);
        result = 31 * result + (image != null ? image.hashCode() : 0);
        return result;
    }
}
