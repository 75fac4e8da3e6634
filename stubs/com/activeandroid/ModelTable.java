/*
 * Stand-in for the ActiveAndroid fork the app was written against (no registry serves it): the table
 * of one Model class, made from its @Column fields (superclasses' first), and the reads, writes and
 * deletes of its rows. Values always travel as parameters; lists are stored as JSON text.
 */
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Ignore;
import com.activeandroid.annotation.IndexedKey;
import com.activeandroid.annotation.PrimaryKey;
import com.activeandroid.util.AALog;
import com.alibaba.fastjson.JSON;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ModelTable {
    private static final Map<Class<?>, ModelTable> sTables = new ConcurrentHashMap<>();

    private final Class<? extends Model> mModelClass;
    private final String mName;
    private final boolean mIgnored;
    private final List<Field> mFields = new ArrayList<>();
    private final List<String> mColumns = new ArrayList<>();
    private final List<String> mKeyColumns = new ArrayList<>();
    private final List<String> mIndexedColumns = new ArrayList<>();

    private ModelTable(Class<? extends Model> modelClass) {
        mModelClass = modelClass;
        mName = modelClass.getSimpleName();
        mIgnored = modelClass.isAnnotationPresent(Ignore.class);

        List<Class<?>> hierarchy = new ArrayList<>();
        for (Class<?> c = modelClass; c != null && c != Model.class; c = c.getSuperclass()) {
            hierarchy.add(0, c);
        }
        for (Class<?> c : hierarchy) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column == null || Modifier.isStatic(field.getModifiers())) continue;
                String name = column.name().isEmpty() ? field.getName() : column.name();
                if (mColumns.contains(name)) {
                    throw new IllegalArgumentException(modelClass.getName() + " has two columns named " + name);
                }
                sqlType(field.getType());
                field.setAccessible(true);
                mFields.add(field);
                mColumns.add(name);
                if (field.isAnnotationPresent(PrimaryKey.class)) mKeyColumns.add(name);
                if (field.isAnnotationPresent(IndexedKey.class)) mIndexedColumns.add(name);
            }
        }
    }

    public static ModelTable of(Class<? extends Model> modelClass) {
        ModelTable table = sTables.get(modelClass);
        if (table == null) {
            table = new ModelTable(modelClass);
            sTables.put(modelClass, table);
        }
        return table;
    }

    public String getName() {
        return mName;
    }

    public List<String> getKeyColumns() {
        return mKeyColumns;
    }

    /**
     * Stores the models in one transaction; a model whose key is already stored replaces that row.
     * Models of an @Ignore class are skipped.
     */
    public static void saveAll(Collection<? extends Model> models) {
        // Tables are made before the transaction: making one inside it would wait for DatabaseHelper's lock while
        // holding the connection that another thread, making a table under that lock, waits for.
        for (Model model : models) {
            if (model != null && !of(model.getClass()).mIgnored) DatabaseHelper.open(of(model.getClass()));
        }
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        db.beginTransaction();
        try {
            for (Model model : models) {
                if (model == null) continue;
                ModelTable table = of(model.getClass());
                if (table.mIgnored) {
                    AALog.d("Not saved, " + table.mName + " has no table");
                    continue;
                }
                db.insertWithOnConflict(table.mName, null, table.toValues(model),
                        SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public <T extends Model> List<T> select(String where, String[] args, String groupBy, String orderBy, String limit) {
        List<T> models = new ArrayList<>();
        if (mIgnored) return models;
        if (groupBy != null) checkColumn(groupBy);
        Cursor cursor = DatabaseHelper.open(this).query(mName, null, where, args, groupBy, null, orderBy, limit);
        try {
            while (cursor.moveToNext()) {
                T model = newModel();
                load(model, cursor);
                models.add(model);
            }
        } finally {
            cursor.close();
        }
        return models;
    }

    /**
     * The first row whose columns equal the values, pairwise; null if there is none.
     */
    public <T extends Model> T findFirst(String[] columns, Object[] values) {
        if (columns.length == 0 || columns.length != values.length) {
            throw new IllegalArgumentException(values.length + " values for " + columns.length + " columns of " + mName);
        }
        StringBuilder where = new StringBuilder();
        for (String column : columns) {
            checkColumn(column);
            if (where.length() > 0) where.append(" AND ");
            where.append('"').append(column).append("\" = ?");
        }
        List<T> models = select(where.toString(), toArgs(values), null, null, "1");
        return models.isEmpty() ? null : models.get(0);
    }

    public int deleteAll() {
        if (mIgnored) return 0;
        return DatabaseHelper.open(this).delete(mName, null, null);
    }

    public static String[] toArgs(Object[] values) {
        String[] args = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            Object value = values[i];
            if (value instanceof Boolean) args[i] = (Boolean) value ? "1" : "0";
            else args[i] = String.valueOf(value);
        }
        return args;
    }

    void create(SQLiteDatabase db) {
        if (mIgnored) return;
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(mName).append("\" (");
        for (int i = 0; i < mFields.size(); i++) {
            if (i > 0) sql.append(", ");
            sql.append('"').append(mColumns.get(i)).append("\" ").append(sqlType(mFields.get(i).getType()));
        }
        if (!mKeyColumns.isEmpty()) {
            sql.append(", PRIMARY KEY (");
            for (int i = 0; i < mKeyColumns.size(); i++) {
                if (i > 0) sql.append(", ");
                sql.append('"').append(mKeyColumns.get(i)).append('"');
            }
            sql.append(')');
        }
        db.execSQL(sql.append(')').toString());

        // A table stored by an older version of the model gets the columns added since.
        Set<String> stored = new HashSet<>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(\"" + mName + "\")", null);
        try {
            while (cursor.moveToNext()) stored.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
        } finally {
            cursor.close();
        }
        for (int i = 0; i < mFields.size(); i++) {
            if (!stored.contains(mColumns.get(i))) {
                db.execSQL("ALTER TABLE \"" + mName + "\" ADD COLUMN \"" + mColumns.get(i) + "\" "
                        + sqlType(mFields.get(i).getType()));
            }
        }
        for (String column : mIndexedColumns) {
            db.execSQL("CREATE INDEX IF NOT EXISTS \"" + mName + "_" + column + "\" ON \"" + mName + "\" (\"" + column + "\")");
        }
    }

    void load(Model model, Cursor cursor) {
        try {
            for (int i = 0; i < mFields.size(); i++) {
                int index = cursor.getColumnIndex(mColumns.get(i));
                if (index < 0) continue;
                Field field = mFields.get(i);
                Class<?> type = field.getType();
                if (cursor.isNull(index)) {
                    if (!type.isPrimitive()) field.set(model, null);
                } else if (type == int.class || type == Integer.class) {
                    field.set(model, cursor.getInt(index));
                } else if (type == long.class || type == Long.class) {
                    field.set(model, cursor.getLong(index));
                } else if (type == short.class || type == Short.class) {
                    field.set(model, cursor.getShort(index));
                } else if (type == byte.class || type == Byte.class) {
                    field.set(model, (byte) cursor.getInt(index));
                } else if (type == boolean.class || type == Boolean.class) {
                    field.set(model, cursor.getLong(index) != 0);
                } else if (type == float.class || type == Float.class) {
                    field.set(model, cursor.getFloat(index));
                } else if (type == double.class || type == Double.class) {
                    field.set(model, cursor.getDouble(index));
                } else if (type == String.class) {
                    field.set(model, cursor.getString(index));
                } else {
                    field.set(model, new ArrayList<>(JSON.parseArray(cursor.getString(index), elementType(field))));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private ContentValues toValues(Model model) {
        ContentValues values = new ContentValues();
        try {
            for (int i = 0; i < mFields.size(); i++) {
                String column = mColumns.get(i);
                Object value = mFields.get(i).get(model);
                if (value == null) values.putNull(column);
                else if (value instanceof Boolean) values.put(column, (Boolean) value);
                else if (value instanceof Float || value instanceof Double) values.put(column, ((Number) value).doubleValue());
                else if (value instanceof Number) values.put(column, ((Number) value).longValue());
                else if (value instanceof Collection) values.put(column, JSON.toJSONString(value));
                else values.put(column, value.toString());
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    @SuppressWarnings("unchecked")
    private <T extends Model> T newModel() {
        try {
            Constructor<? extends Model> constructor = mModelClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            return (T) constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(mModelClass.getName() + " needs a constructor without arguments", e);
        }
    }

    private void checkColumn(String column) {
        if (!mColumns.contains(column)) {
            throw new IllegalArgumentException(mName + " has no column " + column);
        }
    }

    private static Class<?> elementType(Field field) {
        Type type = field.getGenericType();
        if (type instanceof ParameterizedType) {
            Type element = ((ParameterizedType) type).getActualTypeArguments()[0];
            if (element instanceof Class) return (Class<?>) element;
        }
        return Object.class;
    }

    private static String sqlType(Class<?> type) {
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == short.class || type == Short.class || type == byte.class || type == Byte.class
                || type == boolean.class || type == Boolean.class) {
            return "INTEGER";
        }
        if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
            return "REAL";
        }
        if (type == String.class || (Collection.class.isAssignableFrom(type) && type.isAssignableFrom(ArrayList.class))) {
            return "TEXT";
        }
        throw new IllegalArgumentException("No column type for " + type.getName());
    }
}
