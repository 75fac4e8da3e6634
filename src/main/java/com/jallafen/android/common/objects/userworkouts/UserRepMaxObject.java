/*
 * Holds a rep-max record: an exercise id, a rep count and a weight. It adds these three fields to
 * AppObject's equality and hashing. The JSON constructor hands all parsing to the superclass.
 */
package com.jallafen.android.common.objects.userworkouts;

import com.activeandroid.annotation.Ignore;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.objects.AppObject;

@Ignore
public class UserRepMaxObject extends AppObject {

    private long       exercise_id;
    private int        reps;
    private double     weight;

    public UserRepMaxObject() {

    }

    public UserRepMaxObject(JSONObject jsonObject) {
        super(jsonObject);
    }

    public long getExercise_id() {
        return exercise_id;
    }

    public void setExercise_id(long exercise_id) {
        this.exercise_id = exercise_id;
    }

    public int getReps() {
        return reps;
    }

    public void setReps(int reps) {
        this.reps = reps;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        UserRepMaxObject object = (UserRepMaxObject) o;

        if (exercise_id != object.exercise_id) return false;
        if (reps != object.reps) return false;
        // Double.compare is used instead of == so that NaN equals NaN and 0.0 differs from -0.0.
        // This matches the bit-based hash of weight below, so equal objects always hash alike.
        return Double.compare(object.weight, weight) == 0;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // XOR-ing the high 32 bits onto the low 32 bits folds the whole long into the int hash
        // instead of dropping its upper half.
        result = 31 * result + (int) (exercise_id ^ (exercise_id >>> 32));
        result = 31 * result + reps;
        long temp;
        temp = Double.doubleToLongBits(weight);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }
}
