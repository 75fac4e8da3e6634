/*
 * Stand-in for the ActiveAndroid fork the app was written against (no registry serves it): a query
 * on one model's table, run on the calling thread. The where clause takes its values as parameters.
 */
package com.activeandroid.query;

import com.activeandroid.Model;
import com.activeandroid.ModelTable;

import java.util.List;

public class Select {
    private Class<? extends Model> mModelClass;
    private String mWhere;
    private String[] mArgs;
    private String mOrderBy;

    public Select from(Class<? extends Model> modelClass) {
        mModelClass = modelClass;
        return this;
    }

    public Select where(String clause, Object... args) {
        mWhere = clause;
        mArgs = args.length == 0 ? null : ModelTable.toArgs(args);
        return this;
    }

    public Select orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    public <T extends Model> List<T> execute() {
        return run(null);
    }

    /**
     * The first row, or null when none matches.
     */
    public <T extends Model> T executeSingle() {
        List<T> models = run("1");
        return models.isEmpty() ? null : models.get(0);
    }

    private <T extends Model> List<T> run(String limit) {
        if (mModelClass == null) throw new IllegalStateException("Select needs from(Class)");
        return ModelTable.of(mModelClass).select(mWhere, mArgs, null, mOrderBy, limit);
    }
}
