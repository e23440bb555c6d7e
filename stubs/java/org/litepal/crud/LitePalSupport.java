/*
 * Stand-in for the LitePal ORM's model base class: save() inserts the object as a new row of its
 * class's table (see org.litepal.LitePal), with every value bound through ContentValues.
 */
package org.litepal.crud;

import android.content.ContentValues;

import org.litepal.LitePal;

import java.lang.reflect.Field;

public class LitePalSupport {

    /**
     * Inserts this object; true when the row was written.
     */
    public boolean save() {
        ContentValues values = new ContentValues();
        try {
            for (Field field : LitePal.columnFields(getClass())) {
                String name = field.getName();
                Class<?> type = field.getType();
                if (type == String.class) {
                    values.put(name, (String) field.get(this));
                } else if (type == int.class) {
                    values.put(name, field.getInt(this));
                } else if (type == long.class) {
                    values.put(name, field.getLong(this));
                } else if (type == boolean.class) {
                    values.put(name, field.getBoolean(this) ? 1 : 0);
                } else if (type == float.class) {
                    values.put(name, field.getFloat(this));
                } else {
                    values.put(name, field.getDouble(this));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("cannot read " + getClass().getName(), e);
        }
        // This always inserts a new row. Unlike LitePal, a second save() never updates the row
        // already saved.
        return LitePal.getDatabase(getClass()).insert(getClass().getSimpleName(), null, values) != -1;
    }
}
