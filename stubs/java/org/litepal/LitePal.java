/*
 * Stand-in for the LitePal ORM: a small replacement over android.database.sqlite. One database
 * (litepal.db), one table per model class named after its simple class name, with an id column
 * and one column per declared non-static field (String TEXT; int, long, boolean INTEGER; float,
 * double REAL). Tables are created on demand, so no litepal.xml is needed.
 */
package org.litepal;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class LitePal {

    private static final String DB_NAME = "litepal.db";
    private static final String ID_COLUMN = "id";

    private static Context sContext;
    private static SQLiteDatabase sDatabase;

    public static synchronized void initialize(Context context) {
        if (sDatabase != null) {
            sDatabase.close();
            sDatabase = null;
        }
        sContext = context;
    }

    /**
     * Every record of the class, in the order they were saved.
     */
    public static <T> List<T> findAll(Class<T> modelClass) {
        // There are no id arguments here, unlike LitePal's findAll(Class, long...), which can
        // limit the result to the given ids.
        SQLiteDatabase db = getDatabase(modelClass);
        List<Field> fields = columnFields(modelClass);
        List<T> result = new ArrayList<>();
        Cursor cursor = db.query(modelClass.getSimpleName(), null, null, null, null, null, ID_COLUMN);
        try {
            Constructor<T> constructor = modelClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            while (cursor.moveToNext()) {
                T item = constructor.newInstance();
                for (Field field : fields) {
                    int index = cursor.getColumnIndex(field.getName());
                    if (cursor.isNull(index)) {
                        continue;
                    }
                    Class<?> type = field.getType();
                    if (type == String.class) {
                        field.set(item, cursor.getString(index));
                    } else if (type == int.class) {
                        field.setInt(item, cursor.getInt(index));
                    } else if (type == long.class) {
                        field.setLong(item, cursor.getLong(index));
                    } else if (type == boolean.class) {
                        field.setBoolean(item, cursor.getInt(index) != 0);
                    } else if (type == float.class) {
                        field.setFloat(item, cursor.getFloat(index));
                    } else {
                        field.setDouble(item, cursor.getDouble(index));
                    }
                }
                result.add(item);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot build " + modelClass.getName(), e);
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * The database, with the table of the class created if it is missing (used by
     * LitePalSupport).
     */
    public static synchronized SQLiteDatabase getDatabase(Class<?> modelClass) {
        if (sDatabase == null) {
            sDatabase = sContext.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
        }
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append(modelClass.getSimpleName())
                .append(" (").append(ID_COLUMN).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : columnFields(modelClass)) {
            Class<?> type = field.getType();
            String columnType;
            if (type == String.class) {
                columnType = "TEXT";
            } else if (type == float.class || type == double.class) {
                columnType = "REAL";
            } else {
                columnType = "INTEGER";
            }
            sql.append(", ").append(field.getName()).append(' ').append(columnType);
        }
        sql.append(')');
        sDatabase.execSQL(sql.toString());
        return sDatabase;
    }

    /**
     * The declared non-static fields of the class that have a column type, made accessible
     * (used by LitePalSupport).
     */
    public static List<Field> columnFields(Class<?> modelClass) {
        List<Field> fields = new ArrayList<>();
        for (Field field : modelClass.getDeclaredFields()) {
            Class<?> type = field.getType();
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            // Fields of any other type get no column and are never stored, unlike LitePal, which
            // also maps types such as Date, short and char.
            if (type == String.class || type == int.class || type == long.class || type == boolean.class
                    || type == float.class || type == double.class) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }
}
