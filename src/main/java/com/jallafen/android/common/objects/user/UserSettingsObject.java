/*
 * Holds a user's on/off preferences for notifications, emails and timer vibration, filled from
 * JSON by FastJSONParser when constructed. Every field is a boolean with a plain getter and
 * setter, so the settings can be changed locally after parsing. parseField is the FieldParsible
 * hook that turns integer flags in the JSON into booleans for any key.
 */
package com.jallafen.android.common.objects.user;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorretor.android.fastparser.FastJSONParser;
import com.lorretor.android.parser.FieldParsible;
import com.lorretor.android.parser.Setter;

import java.io.Serializable;

public class UserSettingsObject implements Serializable, FieldParsible{

    private boolean new_follower_notification;
    private boolean high_five_notification;
    private boolean comment_notification;
    private boolean upcoming_workout_notification;
    private boolean record_notification;
    private boolean reminder_notification;
    private boolean group_discussion_notification;
    private boolean battle_notification;
    private boolean weighttraining_staff_emails;
    private boolean push_notifications;
    private boolean vibrate_on_timer_expired;

    /**
     * Parsing runs straight from the only constructor; a setting the parser does not set keeps
     * Java's default, false.
     */
    public UserSettingsObject(JSONObject json){
        FastJSONParser<UserSettingsObject, JSONObject, JSONArray> parser = new FastJSONParser<>();
        parser.parse(this, json);
    }

    public boolean isNew_follower_notification() {
        return new_follower_notification;
    }

    public void setNew_follower_notification(boolean new_follower_notification) {
        this.new_follower_notification = new_follower_notification;
    }

    public boolean isHigh_five_notification() {
        return high_five_notification;
    }

    public void setHigh_five_notification(boolean high_five_notification) {
        this.high_five_notification = high_five_notification;
    }

    public boolean isComment_notification() {
        return comment_notification;
    }

    public void setComment_notification(boolean comment_notification) {
        this.comment_notification = comment_notification;
    }

    public boolean isUpcoming_workout_notification() {
        return upcoming_workout_notification;
    }

    public void setUpcoming_workout_notification(boolean upcoming_workout_notification) {
        this.upcoming_workout_notification = upcoming_workout_notification;
    }

    public boolean isRecord_notification() {
        return record_notification;
    }

    public void setRecord_notification(boolean record_notification) {
        this.record_notification = record_notification;
    }

    public boolean isReminder_notification() {
        return reminder_notification;
    }

    public void setReminder_notification(boolean reminder_notification) {
        this.reminder_notification = reminder_notification;
    }

    public boolean isGroup_discussion_notification() {
        return group_discussion_notification;
    }

    public void setGroup_discussion_notification(boolean group_discussion_notification) {
        this.group_discussion_notification = group_discussion_notification;
    }

    public boolean isBattle_notification() {
        return battle_notification;
    }

    public void setBattle_notification(boolean battle_notification) {
        this.battle_notification = battle_notification;
    }

    public boolean isWeighttraining_staff_emails() {
        return weighttraining_staff_emails;
    }

    public void setWeighttraining_staff_emails(boolean weighttraining_staff_emails) {
        this.weighttraining_staff_emails = weighttraining_staff_emails;
    }

    public boolean isPush_notifications() {
        return push_notifications;
    }

    public void setPush_notifications(boolean push_notifications) {
        this.push_notifications = push_notifications;
    }

    public boolean isVibrate_on_timer_expired(){
        return vibrate_on_timer_expired;
    }

    public void setVibrate_on_timer_expired(boolean vibrate){
        vibrate_on_timer_expired = vibrate;
    }

    /**
     * Any Integer value, whatever the key, is turned into a boolean and passed to the setter, so 1
     * becomes true and 0 becomes false. The int is narrowed to a byte first, so only its low eight
     * bits count: 256 gives byte 0 and therefore false. Returning true marks the key as handled;
     * other data types return false without touching the field.
     */
    @Override
    public boolean parseField(String key, Setter field, Object data) {
        // handle the 0/1's
        if(data instanceof Integer){
            field.set(((Integer)data).byteValue() != 0);
            return true;
        }
        return false;
    }
}
