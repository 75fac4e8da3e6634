/*
 * Holds one user notification, filled from a JSON object by FastJSONParser and stored through the
 * ActiveAndroid Model base, with each field marked as a column. The creation time doubles as the
 * key: it is the primary-key column, getId returns it as text, and compareTo orders by it so that
 * sorting puts the newest first. Equality and hashing cover every content field except user_id.
 * read is the only field with a setter.
 */
package com.jallafen.android.common.objects.user;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.PrimaryKey;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorretor.android.fastparser.FastJSONParser;

public class NotificationObject extends Model implements Comparable<NotificationObject> {

    /**
     * Returns the timestamp in decimal, so a time of 1500 gives "1500"; two notifications with the
     * same time share an id.
     */
    @Override
    public String getId() {
        return String.valueOf(time);
    }

    public NotificationObject(JSONObject json){
        super();

        FastJSONParser<NotificationObject, JSONObject, JSONArray> parser = new FastJSONParser<>();
        parser.parse(this, json);
    }

    public NotificationObject(){
        super();
    }

    @Column
    private String awardtext;

    @Column
    private boolean read;

    @Column
    @PrimaryKey
    private long time;

    @Column
    private String type;

    @Column
    private String userimage;

    @Column
    private String link;

    public String getAwardtext() {
        return awardtext;
    }

    @Column
    private String string;

    @Column
    private String display;

    @Column
    private String header;

    @Column
    private long user_id;

    @Column
    private int level;

    public boolean isRead() {
        return read;
    }

    public long getTime() {
        return time;
    }

    public int getLevel() {
        return level;
    }

    public String getType() {
        return type;
    }

    public String getUserimage() {
        if(userimage != null && !userimage.startsWith("http:")){
            return "http:" + userimage;
        }
        return userimage;
    }

    public String getLink() {
        return link;
    }

    public String getString() {
        return string;
    }

    public String getDisplay() {
        return display;
    }

    public String getHeader() {
        return header;
    }

    public long getUser_id() {
        return user_id;
    }

    /**
     * user_id is left out, so two notifications that differ only in user_id are equal; hashCode
     * uses the same fields, so equal objects hash alike.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        NotificationObject that = (NotificationObject) o;

        if (level != that.level)
            return false;
        if (read != that.read)
            return false;
        if (time != that.time)
            return false;
        if (awardtext != null ? !awardtext.equals(that.awardtext) : that.awardtext != null)
            return false;
        if (display != null ? !display.equals(that.display) : that.display != null)
            return false;
        if (header != null ? !header.equals(that.header) : that.header != null)
            return false;
        if (link != null ? !link.equals(that.link) : that.link != null)
            return false;
        if (string != null ? !string.equals(that.string) : that.string != null)
            return false;
        if (type != null ? !type.equals(that.type) : that.type != null)
            return false;
        if (userimage != null ? !userimage.equals(that.userimage) : that.userimage != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = awardtext != null ? awardtext.hashCode() : 0;
        result = 31 * result + (read ? 1 : 0);
        // Folds the 64-bit time into 32 bits by XORing its high and low halves, the same mix
        // Long.hashCode uses.
        result = 31 * result + (int) (time ^ (time >>> 32));
        result = 31 * result + level;
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (userimage != null ? userimage.hashCode() : 0);
        result = 31 * result + (link != null ? link.hashCode() : 0);
        result = 31 * result + (string != null ? string.hashCode() : 0);
        result = 31 * result + (display != null ? display.hashCode() : 0);
        result = 31 * result + (header != null ? header.hashCode() : 0);
        return result;
    }

    /**
     * read feeds equals and hashCode, so changing it on an object held in a hash-based set or map
     * leaves it filed under its old hash.
     */
    public void setRead(boolean read){
        this.read = read;
    }

    @Override
    public int compareTo(NotificationObject another) {
        // The operands are swapped to sort descending: with this.time 200 and another.time 100,
        // Long(100).compareTo(200) is negative, so the newer one comes first.
        return Long.valueOf(another.time).compareTo(time);
    }
}
