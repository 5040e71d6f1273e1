/*
 * Builds, once per DAO and by reflection, the list of fields carrying @Column and a CREATE TABLE
 * statement for the mapped class, then opens the named database in the app's private storage.
 * create, read, readAllAsc and delete all walk that same field list, so column names stay the same
 * between insert and select. read, readAllAsc and delete key on the field marked as primary key.
 * Rows come back through query, which makes one new instance per cursor row and sets each mapped
 * field from its column. DAOs given the same database name open it separately, and each creates
 * only its own table.
 */
package com.rendarel.android.sqlitesimple.library;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.rendarel.android.sqlitesimple.library.annotations.Column;
import com.rendarel.android.sqlitesimple.library.annotations.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Maps a class annotated with {@link Table} to a table of a SQLite database, with one column for
 * each of its fields annotated with {@link Column}. Several DAOs can share one database.
 *
 * @param <T> the mapped class, which needs a constructor without arguments
 */
public class SQLiteSimpleDAO<T> {

    private final Class<T> type;
    private final String table;
    private final List<Field> fields = new ArrayList<Field>();
    private Field primaryKey;
    private final SQLiteDatabase database;

    public SQLiteSimpleDAO(Class<T> type, Context context, String databaseName) {
        this.type = type;
        // The class must carry @Table, since getAnnotation returns null without it; an empty name
        // falls back to the simple class name, so Model maps to a table named Model.
        String name = type.getAnnotation(Table.class).name();
        table = name.isEmpty() ? type.getSimpleName() : name;
        StringBuilder columns = new StringBuilder();
        // getDeclaredFields sees only the fields declared by the class itself, not inherited ones;
        // fields keeps the order returned here, and create and query walk it in that order.
        for (Field field : type.getDeclaredFields()) {
            Column column = field.getAnnotation(Column.class);
            if (column == null) {
                continue;
            }
            // The model fields are private, so access is opened once here for the later get and
            // set calls.
            field.setAccessible(true);
            fields.add(field);
            // When the annotation's type is AUTO_ASSIGN, sqlType picks the SQL type from the Java
            // type: an int field such as id gives "id INTEGER", a byte[] gives BLOB, and a String
            // gives TEXT.
            columns.append(columns.length() == 0 ? "" : ", ").append(columnName(field)).append(' ')
                    .append(column.type().equals("AUTO_ASSIGN") ? sqlType(field.getType()) : column.type());
            if (column.isPrimaryKey()) {
                primaryKey = field;
                columns.append(" PRIMARY KEY");
            }
            if (column.isAutoincrement()) {
                columns.append(" AUTOINCREMENT");
            }
        }
        // MODE_PRIVATE keeps the database file to this app, and a null cursor factory means the
        // default cursor is used.
        database = context.openOrCreateDatabase(databaseName, Context.MODE_PRIVATE, null);
        // the database may already exist with the tables of other classes only
        database.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (" + columns + ")");
    }

    /**
     * Inserts the entity; an autoincrement column is left to SQLite.
     */
    public void create(T entity) throws SQLLiteException {
        StringBuilder columns = new StringBuilder();
        StringBuilder parameters = new StringBuilder();
        List<Object> values = new ArrayList<Object>();
        try {
            for (Field field : fields) {
                if (!field.getAnnotation(Column.class).isAutoincrement()) {
                    // values.isEmpty() serves as the first-column test, so the ", " separators
                    // start only after the first column that is bound.
                    columns.append(values.isEmpty() ? "" : ", ").append(columnName(field));
                    parameters.append(values.isEmpty() ? "?" : ", ?");
                    // Values are bound as parameters rather than spliced into the SQL, so a name
                    // that contains a quote is stored exactly as written.
                    values.add(field.get(entity));
                }
            }
            // A duplicate primary key makes execSQL throw SQLException, which reaches the caller
            // as SQLLiteException, as the DAO test checks.
            database.execSQL("INSERT INTO " + table + " (" + columns + ") VALUES (" + parameters + ")", values.toArray());
        } catch (SQLException | IllegalAccessException e) {
            throw new SQLLiteException(e);
        }
    }

    /**
     * @return the row of this primary key, or null when there is none
     */
    public T read(Object id) {
        // The id is bound as text; reading Model with the int 4 still finds the row because SQLite
        // applies the INTEGER column's affinity to the compared value. Only the first row is
        // returned.
        List<T> rows = query("SELECT * FROM " + table + " WHERE " + columnName(primaryKey) + " = ?", String.valueOf(id));
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * @return all the rows, in ascending order of the primary key
     */
    public List<T> readAllAsc() {
        return query("SELECT * FROM " + table + " ORDER BY " + columnName(primaryKey) + " ASC");
    }

    public void delete(Object id) {
        // Deleting an id that has no row changes nothing and raises nothing.
        database.delete(table, columnName(primaryKey) + " = ?", new String[]{String.valueOf(id)});
    }

    private List<T> query(String sql, String... parameters) {
        List<T> rows = new ArrayList<T>();
        // rawQuery binds each String parameter to one ?, in order; readAllAsc passes none.
        Cursor cursor = database.rawQuery(sql, parameters);
        try {
            while (cursor.moveToNext()) {
                // The mapped class needs a constructor without arguments; if it is absent or
                // throws, the error ends up as IllegalStateException.
                T row = type.getDeclaredConstructor().newInstance();
                for (Field field : fields) {
                    // getColumnIndexOrThrow throws IllegalArgumentException when a mapped column
                    // is absent from the result.
                    int index = cursor.getColumnIndexOrThrow(columnName(field));
                    // A NULL column leaves the field as the constructor set it, so a model stored
                    // without an image reads back with image null.
                    if (!cursor.isNull(index)) {
                        field.set(row, value(cursor, index, field.getType()));
                    }
                }
                rows.add(row);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            // The cursor is closed even when reflection fails partway through the rows.
            cursor.close();
        }
        return rows;
    }

    private static String columnName(Field field) {
        String name = field.getAnnotation(Column.class).name();
        return name.isEmpty() ? field.getName() : name;
    }

    /**
     * Only int or Integer and byte[] get their own SQL type; any other field type, long or boolean
     * included, is declared TEXT.
     */
    private static String sqlType(Class<?> type) {
        if (type == byte[].class) {
            return "BLOB";
        }
        return type == int.class || type == Integer.class ? "INTEGER" : "TEXT";
    }

    /**
     * Kept in step with sqlType: each type declared there is read back with the matching Cursor
     * getter.
     */
    private static Object value(Cursor cursor, int index, Class<?> type) {
        if (type == byte[].class) {
            return cursor.getBlob(index);
        }
        return type == int.class || type == Integer.class ? cursor.getInt(index) : cursor.getString(index);
    }
}
