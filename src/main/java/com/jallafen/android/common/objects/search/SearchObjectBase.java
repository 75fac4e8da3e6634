/*
 * Base for search results that AppObject builds from JSON, adding a term, a score and a tagged
 * time, each stored in a column. aliases and data carry no Column annotation and have no setter
 * here. Equality adds term, score and tagged time to the AppObject comparison, and hashCode mixes
 * the same fields so that equal objects hash alike.
 */
package com.jallafen.android.common.objects.search;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Ignore;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.objects.AppObject;

@SuppressWarnings("unused,MismatchedQueryAndUpdateOfCollection")
@Ignore
public abstract class SearchObjectBase extends AppObject {
    @Column
    protected long tagged_time;
    @Column
    protected String term;
    @Column
    protected long score;
    private String[] aliases;

    private JSONObject data;

    public SearchObjectBase() {
    }

    public SearchObjectBase(JSONObject object) {
        super(object);
    }

    public String getTerm() {
        return term;
    }

    public long getScore() {
        return score;
    }

    public String[] getAliases() {
        return aliases;
    }

    public long getTaggedTime() {
        return tagged_time;
    }

    public void setTaggedTime(long taggedTime) {
        this.tagged_time = taggedTime;
    }

    public JSONObject getData() {
        return data;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        SearchObjectBase that = (SearchObjectBase) o;

        if (score != that.score) return false;
        if (tagged_time != that.tagged_time) return false;
        return term != null ? term.equals(that.term) : that.term == null;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (term != null ? term.hashCode() : 0);
        // Each long is folded into an int by xoring its high 32 bits into the low ones, the same
        // mixing Long.hashCode uses.
        result = 31 * result + (int) (score ^ (score >>> 32));
        result = 31 * result + (int) (tagged_time ^ (tagged_time >>> 32));
        return result;
    }
}
