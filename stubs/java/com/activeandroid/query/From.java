// Stand-in for ActiveAndroid's From (not served by any registry): a SELECT or DELETE on one
// Model's table; where text goes to SQLite as written, with its ? values bound.
package com.activeandroid.query;


import com.activeandroid.Model;
import com.activeandroid.ModelReader;

import java.util.ArrayList;
import java.util.List;

public final class From {
    private final Class<? extends Model> mType;
    private final boolean mDelete;
    private final StringBuilder mWhere = new StringBuilder();
    private final List<String> mArgs = new ArrayList<>();
    private String mOrderBy;

    From(Class<? extends Model> type, boolean delete) {
        mType = type;
        mDelete = delete;
    }

    public From where(String clause) {
        if (mWhere.length() > 0) mWhere.append(" AND ");
        mWhere.append('(').append(clause).append(')');
        return this;
    }

    public From where(String clause, Object... args) {
        where(clause);
        for (Object arg : args) mArgs.add(String.valueOf(arg));
        return this;
    }

    public From orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    public <T extends Model> List<T> execute() {
        String where = mWhere.length() > 0 ? mWhere.toString() : null;
        String[] args = mArgs.toArray(new String[0]);
        if (mDelete) {
            ModelReader.delete(mType, where, args);
            return new ArrayList<>();
        }
        return ModelReader.select(mType, where, args, mOrderBy);
    }

    public <T extends Model> T executeSingle() {
        List<T> list = execute();
        return list.isEmpty() ? null : list.get(0);
    }
}
