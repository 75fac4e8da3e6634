package com.jallafen.android.common.objects.userworkouts;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.models.Gym;
import com.jallafen.android.common.objects.search.GymObject;
import com.jallafen.android.common.objects.search.SearchObjectBase;

/**
 * A gym that can be tagged on a workout: a gym search result, or made from a stored or REST gym.
 * Two of them are the same gym when their ids match, whatever their term or score.
 */
public class GymSearchObject extends SearchObjectBase {

    public GymSearchObject() {
        super();
    }

    public GymSearchObject(JSONObject object) {
        super(object);
    }

    /**
     * Takes the gym's uid and its name as the text shown.
     */
    public GymSearchObject(GymObject gym) {
        this.id = gym.getUId();
        this.term = gym.getName();
    }

    public GymSearchObject(Gym gym) {
        // The numeric gym id is turned into text, so this equals a search result carrying the same
        // id.
        this.id = String.valueOf(gym.getGymId());
        this.term = gym.gymSummary();
    }

    /**
     * A gym known only by its text, with id 0 (no gym on the server).
     */
    public GymSearchObject(String term) {
        // Every gym made from text alone has id "0", so all of them are equal to one another.
        this.id = "0";
        this.term = term;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because getClass is compared, an instance of a subclass is never equal to a plain
        // GymSearchObject.
        if (o == null || getClass() != o.getClass()) return false;

        GymSearchObject that = (GymSearchObject) o;
        return id != null ? id.equals(that.id) : that.id == null;
    }

    @Override
    public int hashCode() {
        // The hash comes from the id alone, matching equals, so a HashSet keeps one entry per gym
        // id.
        return id != null ? id.hashCode() : 0;
    }
}
