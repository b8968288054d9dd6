// Stand-in for ActiveAndroid's Model (not served by any registry): a row of its @Table, saved and
// deleted by its Id.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import java.lang.reflect.Field;

public abstract class Model {
    private Long mId;

    public final Long getId() {
        return mId;
    }

    public final Long save() {
        ContentValues values = new ContentValues();
        try {
            for (Field field : Cache.columns(getClass())) {
                String name = field.getAnnotation(com.activeandroid.annotation.Column.class).name();
                Object value = field.get(this);
                if (value == null) values.putNull(name);
                else if (value instanceof Boolean) values.put(name, ((Boolean) value) ? 1 : 0);
                else values.put(name, value.toString());
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        String table = Cache.tableName(getClass());
        if (mId == null) {
            mId = Cache.database(getClass()).insert(table, null, values);
        } else {
            Cache.database(getClass()).update(table, values, "Id = ?", new String[]{mId.toString()});
        }
        return mId;
    }

    public final void delete() {
        Cache.database(getClass()).delete(Cache.tableName(getClass()), "Id = ?", new String[]{String.valueOf(mId)});
    }

    /** Fills this instance from the cursor's current row. */
    final void load(Cursor cursor) throws IllegalAccessException {
        mId = cursor.getLong(cursor.getColumnIndex("Id"));
        for (Field field : Cache.columns(getClass())) {
            int index = cursor.getColumnIndex(field.getAnnotation(com.activeandroid.annotation.Column.class).name());
            Class<?> type = field.getType();
            if (index < 0 || cursor.isNull(index)) {
                if (!type.isPrimitive()) field.set(this, null);
            } else if (type == String.class) field.set(this, cursor.getString(index));
            else if (type == Integer.class || type == int.class) field.set(this, cursor.getInt(index));
            else if (type == Long.class || type == long.class) field.set(this, cursor.getLong(index));
            else if (type == Short.class || type == short.class) field.set(this, cursor.getShort(index));
            else if (type == Boolean.class || type == boolean.class) field.set(this, cursor.getInt(index) != 0);
            else if (type == Double.class || type == double.class) field.set(this, cursor.getDouble(index));
            else if (type == Float.class || type == float.class) field.set(this, cursor.getFloat(index));
        }
    }
}
