// Stand-in for ActiveAndroid's Cache (not served by any registry): holds the context and the
// database, and creates each Model's table the first time it is used.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class Cache {
    private static Context sContext;
    private static SQLiteDatabase sDatabase;
    private static final Set<String> sTables = new HashSet<>();

    static void initialize(Context context) {
        if (sDatabase != null && sDatabase.isOpen()) sDatabase.close();
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        sDatabase = sContext.openOrCreateDatabase("Application.db", Context.MODE_PRIVATE, null);
        sTables.clear();
    }

    public static Context getContext() {
        return sContext;
    }

    /** The database, with the table of type created if it is not there yet. */
    static synchronized SQLiteDatabase database(Class<?> type) {
        String table = tableName(type);
        if (sTables.add(table)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table + " (Id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : columns(type)) {
                sql.append(", ").append(field.getAnnotation(Column.class).name()).append(' ').append(sqlType(field.getType()));
            }
            sDatabase.execSQL(sql.append(")").toString());
        }
        return sDatabase;
    }

    static String tableName(Class<?> type) {
        return type.getAnnotation(Table.class).name();
    }

    /** The @Column fields of type that SQLite can hold. */
    static List<Field> columns(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class) && sqlType(field.getType()) != null) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    static String sqlType(Class<?> type) {
        if (type == String.class) return "TEXT";
        if (type == Integer.class || type == int.class || type == Long.class || type == long.class
                || type == Short.class || type == short.class || type == Boolean.class || type == boolean.class) return "INTEGER";
        if (type == Double.class || type == double.class || type == Float.class || type == float.class) return "REAL";
        return null;
    }
}
