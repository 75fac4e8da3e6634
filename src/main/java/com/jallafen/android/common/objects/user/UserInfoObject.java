/*
 * Carries a user's profile, counters, preferences and tokens as built from a JSON response, and is
 * Serializable so it can be passed or stored whole. fillJSON first registers a field handler for
 * auth_token and then runs FastJSONParser over the object. During parsing, the FieldParsible hook
 * parseField takes over the workout_plan_id key. Most values are read through getters, with a few
 * setters for fields the user can edit locally. getGuest yields a placeholder user set apart only
 * by its email, and getActivityIntent turns the id and the current day into a Bundle for a web
 * view request.
 */
package com.jallafen.android.common.objects.user;

import android.os.Bundle;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.requests.WebViewRequestHelper;
import com.jallafen.android.common.utils.DateUtils;
import com.lorretor.android.fastparser.FastJSONParser;
import com.lorretor.android.parser.ClassFieldMap;
import com.lorretor.android.parser.FieldHandler;
import com.lorretor.android.parser.FieldParsible;
import com.lorretor.android.parser.Setter;
import com.lorretor.android.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;

import org.joda.time.DateTime;

public class UserInfoObject implements Serializable, FieldParsible {

    /**
     * Every field other than email keeps its default, so a guest has id 0, premium 0 and null
     * names and tokens.
     */
    public static UserInfoObject getGuest(){
        UserInfoObject object = new UserInfoObject();
        object.email = "GUEST";
        return object;
    }

    private int current_frc_score;
    private int level;
    private int num_badges;
    private int num_completed_challenges;
    private int num_workouts;
    private int privacy_level;
    private int premium;
    private int rk_id;
    private int total_calories;

    private long battles_lost;
    private long battles_won;
    private long birthdate;
    private long created_at;
    private long follower_count;
    private long following_count;
    private long gym_id;
    private long id;

    private long points_until_next_level;
    private long rank;
    private long total_weight;
    private long trial_length;
    private long trial_start;
    private long updated_at;
    private long workout_plan_id;

    private double total_cardio;
    private double height;
    private double weight;
    private long last_badge_id;
    private String auth_token;
    private String email;
    private String fitness_grade;
    private String first_name;
    private String gender;
    private String gym_description;
    private String last_name;
    private String location;
    private String nickname;
    private String profile_image;
    private String rk_access_token;
    private String about_me;
    private double level_completion;
    private long points;
    private String time_zone;
    private String zip_code;
    private boolean uses_metric;
    private boolean receive_newsletter;
    /**
     * Stays null unless parsing supplies it; getBadges hands out this list itself.
     */
    private ArrayList<Integer> badges;

    public UserInfoObject(){
        super();
    }

    /**
     * Clears auth_token before parsing, so the auth_token handler has nothing to fall back on and
     * keeps only a non-empty token from json.
     */
    public UserInfoObject(JSONObject json){
        super();
        auth_token = null;
        fillJSON(json);
    }

    /**
     * Can be called again on an existing object to update it from a newer response; the handler is
     * registered before parse runs so that it is in place for the auth_token key.
     */
    public void fillJSON(JSONObject json) {

        ClassFieldMap.putHandler(UserInfoObject.class, "auth_token", new FieldHandler<Object, String>() {
            @Override
            public String handleData(Object obj) {
                // A nested object or an empty string keeps the token the object already holds, so
                // a response without a usable token does not wipe a stored one: a stored "abc"
                // survives an incoming "", while an incoming "xyz" replaces it.
                if (obj instanceof JSONObject) {
                    return auth_token;
                } else {
                    String authToken = obj.toString();
                    if (StringUtils.stringNullOrEmpty(authToken)) {
                        return auth_token;
                    } else {
                        return authToken;
                    }
                }
            }
        });

        FastJSONParser<UserInfoObject, JSONObject, JSONArray> parser = new FastJSONParser<>();
        parser.parse(this, json);
    }

    public int getCurrent_frc_score() {
        return current_frc_score;
    }

    public int getLevel() {
        return level;
    }

    public int getNum_badges() {
        return num_badges;
    }

    public int getNum_completed_challenges() {
        return num_completed_challenges;
    }

    public int getNum_workouts() {
        return num_workouts;
    }

    public int getPrivacy_level() {
        return privacy_level;
    }

    public int getPremium() {
        return premium;
    }

    public int getRk_id() {
        return rk_id;
    }

    public int getTotal_calories() {
        return total_calories;
    }

    public long getBattles_lost() {
        return battles_lost;
    }

    public long getBattles_won() {
        return battles_won;
    }

    public long getBirthdate() {
        return birthdate;
    }

    public long getCreated_at() {
        return created_at;
    }

    public long getFollower_count() {
        return follower_count;
    }

    public long getFollowing_count() {
        return following_count;
    }

    public long getGym_id() {
        return gym_id;
    }

    public long getId() {
        return id;
    }

    public long getPoints_until_next_level() {
        return points_until_next_level;
    }

    public long getRank() {
        return rank;
    }

    public long getTotal_weight() {
        return total_weight;
    }

    public long getTrial_length() {
        return trial_length;
    }

    public long getTrial_start() {
        return trial_start;
    }

    public long getUpdated_at() {
        return updated_at;
    }

    public long getWorkout_plan_id() {
        return workout_plan_id;
    }

    public double getTotal_cardio() {
        return total_cardio;
    }

    public String getAuth_token() {
        return auth_token;
    }

    public String getEmail() {
        return email;
    }

    public String getFirst_name() {
        return first_name;
    }

    public String getFitness_grade() {
        return fitness_grade;
    }

    public String getLast_name() {
        return last_name;
    }

    public String getGender() {
        return gender;
    }

    public String getNickname() {
        return nickname;
    }

    public String getProfile_image() {
        // Maps null to "", so callers can use the result without a null check.
        if(StringUtils.stringNullOrEmpty(profile_image)){
            return "";
        }
        return profile_image;
    }

    public String getGym_description() {
        return gym_description;
    }

    public String getRk_access_token() {
        return rk_access_token;
    }

    public String getTime_zone(){return time_zone;}

    public String getLocation() {
        return location;
    }

    public String getZip_code(){return zip_code;}

    public double getLevel_completion() {
        return level_completion;
    }

    public long getPoints(){return points;}

    public boolean isReceive_newsletter() {
        return receive_newsletter;
    }

    public boolean isUses_metric() {
        return uses_metric;
    }

    // convenience methods:
    public ArrayList<Integer> getBadges(){
        return badges;
    }

    public String getAboutMe() {
        return about_me;
    }

    /**
     * Only the value 1 counts as premium; setPremium stores true as 1 and false as 0 in the same
     * int field.
     */
    public boolean isPremium(){
        return premium == 1;
    }

    public void setUsesMetric(boolean usesMetric){
        uses_metric = usesMetric;
    }
    public void setPremium(boolean premium){
        this.premium = premium ? 1 : 0;
    }

    public double getHeight(){
        return height;
    }

    public double getWeight(){
        return weight;
    }

    /**
     * Retrieve the activity bundle for this user's id
     */
    public Bundle getActivityIntent() {
        final DateTime date = DateUtils.getLenientDay();
        // Zero-pads month and day to two digits and prints the year in full, giving
        // year-month-day, so month 3 and day 5 appear as "03" and "05".
        final String today = String.format("%02d-%02d-%02d", date.getYear(), date.getMonthOfYear(), date.getDayOfMonth());
        // Passes the numeric user id with the formatted day to the ACTIVITY request helper, which
        // builds the returned Bundle.
        return WebViewRequestHelper.ACTIVITY.getIntent(id, today);
    }

    @Override
    public boolean parseField(String key, Setter field, Object data) {

        boolean parsed = false;
        if(key.equals("workout_plan_id")){
            if(null == data || !(data instanceof Integer)) {
                workout_plan_id = 0;
            } else {
                workout_plan_id = ((Integer) data).intValue();
            }
            parsed = true;
        }

        return parsed;
    }

    public void setTimeZone(String timeZone) {
        this.time_zone = timeZone;
    }

    public void setPrivacyLevel(int privacyLevel) {
        this.privacy_level = privacyLevel;
    }

    public void setReceiveNewsletter(boolean receiveNewsletter) {
        this.receive_newsletter = receiveNewsletter;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setFirstName(String firstName) {
        this.first_name = firstName;
    }

    public void setLastName(String lastName) {
        this.last_name = lastName;
    }

    public void setNickName(String nickName) {
        this.nickname = nickName;
    }

    public void setBirthdate(long millis) {
        this.birthdate = millis;
    }

    public void setAboutMe(String aboutme){
        this.about_me = aboutme;
    }

    public void setZipcode(String zip) {
        this.zip_code = zip;
    }

    public void setRk_access_token(String rk_access_token) {
        this.rk_access_token = rk_access_token;
    }

    public void setRk_id(int rk_id) {
        this.rk_id = rk_id;
    }
}
