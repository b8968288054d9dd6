// Part of the ActiveAndroid stand-in (not served by any registry): runs the queries of
// query.From on a Model's table.
package com.activeandroid;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public final class ModelReader {
    public static void delete(Class<? extends Model> type, String where, String[] args) {
        Cache.database(type).delete(Cache.tableName(type), where, args);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Model> List<T> select(Class<? extends Model> type, String where, String[] args, String orderBy) {
        List<T> result = new ArrayList<>();
        Cursor cursor = Cache.database(type).query(Cache.tableName(type), null, where, args, null, null, orderBy);
        try {
            while (cursor.moveToNext()) {
                Model model = type.newInstance();
                model.load(cursor);
                result.add((T) model);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            cursor.close();
        }
        return result;
    }
}
