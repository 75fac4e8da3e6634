/*
 * Stores one plan objective as a database row with a name, an id and a sort order, and
 * PlanFilterObject lists its distinct names as objective filter options. Sorting goes by the order
 * field, while equality and hashing use only id and name.
 */
package com.jallafen.android.common.objects.plans;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.PrimaryKey;

import java.io.Serializable;

@SuppressWarnings("unused")
public class PlanObjectiveObject extends Model implements Comparable<PlanObjectiveObject>, Serializable {

    @Column
    @PrimaryKey
    private String name;

    @Column(name = "uid")
    @PrimaryKey
    private String id;

    @Column(name = "mOrder")
    private int order;

    @Override
    public String getId() {
        // The returned id pairs the uid with the name, matching the two fields marked as primary
        // key; for example, id o1 and name Strength give (o1,Strength).
        return "(" + id + "," + name + ")";
    }

    public PlanObjectiveObject(String objectiveId, String objectiveName, int order) {
        this.name = objectiveName;
        this.id = objectiveId;
        this.order = order;
    }

    public PlanObjectiveObject() {

    }

    public String getName() {
        return name;
    }

    public String getUid() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public int compareTo(PlanObjectiveObject o) {
        // Sorts ascending by order alone, so two objectives with the same order compare as 0 even
        // when equals returns false.
        Integer int1 = this.order;
        Integer int2 = o.order;
        return int1.compareTo(int2);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PlanObjectiveObject that = (PlanObjectiveObject) o;

        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        return name != null ? name.equals(that.name) : that.name == null;
    }

    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }
}
