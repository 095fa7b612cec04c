/*
 * Maps one reflected entity field to SQLite in three ways: it derives the column definition used
 * in CREATE TABLE, writes the field's value into a statement parameter, and reads a cursor column
 * back into the field. Each of these switches on the simple name of the field's type, so a type
 * must appear in every switch to be both stored and loaded. The nested runtime-retained
 * annotations Primary and Required are read by the table builder and by the column definition.
 */
package com.prinetor.proexp.proexpsdk;

import android.database.Cursor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.util.Date;

public class DbField {

    private Field field;
    /**
     * Cached column definition, built on the first getSqlCreateName call and reused after that.
     */
    private String sqlCreateName;
    /**
     * Set only through setPrimary by the table builder. It is read when the PRIMARY KEY clause is
     * assembled.
     */
    private boolean primary;

    public DbField(Field field) {
        this.field = field;
    }

    public Field getField() {
        return field;
    }

    public boolean isPrimary() {
        return primary;
    }

    public String getName() {
        return field.getName();
    }

    /**
     * Builds "name TYPE" and appends " NOT NULL" for primitives or for fields marked Required. For
     * example, int count gives "count INTEGER NOT NULL" and String title gives "title TEXT".
     */
    String getSqlCreateName() {
        if (sqlCreateName == null) {
            String typeName = field.getType().getSimpleName();
            String dbtType;
            boolean nonNull = false;
            switch (typeName) {
                // Primitive cases set nonNull and then fall through into their boxed case to share
                // its column type, so boxed types stay nullable: Integer count gives "count
                // INTEGER".
                case "int":
                    nonNull = true;
                case "Integer":
                case "Boolean":
                    dbtType = "INTEGER";
                    break;
                case "long":
                    nonNull = true;
                case "Long":
                    dbtType = "INTEGER";
                    break;
                case "double":
                case "float":
                    nonNull = true;
                case "Double":
                case "Float":
                    dbtType = "FLOAT";
                    break;
                case "Date":
                    // in android we store dates as simple unix timestamps
                    dbtType = "INTEGER";
                    break;
                // Kept apart from Boolean, which is grouped with Integer above, because the
                // primitive must also be NOT NULL. The value is stored as 0 or 1.
                case "boolean":
                    dbtType = "INTEGER";
                    nonNull = true;
                    break;
                case "String":
                    dbtType = "TEXT";
                    break;
                default:
                    // unknown types keep their simple class name as column type
                    dbtType = typeName;
                    break;
            }

            // Required only adds NOT NULL to nullable types. For example, a Required String title
            // gives "title TEXT NOT NULL".
            if (!nonNull && field.getAnnotation(Required.class) != null) {
                nonNull = true;
            }
            sqlCreateName = field.getName() + " " + dbtType + (nonNull ? " NOT NULL" : "");
        }

        return sqlCreateName;
    }

    void setPrimary(boolean primary) {
        this.primary = primary;
    }

    /**
     * i is the statement parameter index chosen by the caller. Primitive fields are read with the
     * typed getters, and a float is widened through getDouble. Null boxed values become SQL NULL
     * through the manager's overloads. A type with no case here binds nothing.
     */
    public void bindFieldDataToStatement(DbStatementManager wstmt, Object entity, int i) throws IllegalAccessException {
        String typeName = field.getType().getSimpleName();
        Field field = getField();
        switch (typeName) {
            case "int":
                wstmt.bindLong(i, field.getInt(entity));
                break;
            case "long":
                wstmt.bindLong(i, field.getLong(entity));
                break;
            case "double":
            case "float":
                wstmt.bindDouble(i, field.getDouble(entity));
                break;
            case "Date":
                wstmt.bindDate(i, (Date) field.get(entity));
                break;
            case "Integer":
                wstmt.bindLong(i, (Integer) field.get(entity));
                break;
            case "Long":
                wstmt.bindLong(i, (Long) field.get(entity));
                break;
            case "Double":
            case "Float":
                Number number = (Number) field.get(entity);
                wstmt.bindDouble(i, number == null ? null : number.doubleValue());
                break;
            case "Boolean":
                Boolean v = (Boolean) field.get(entity);
                // Null stays null, true becomes 1 and false becomes 0, which matches the read
                // side, where any non-zero value is true.
                wstmt.bindLong(i, v == null ? null : v ? 1 : 0);
                break;
            case "boolean":
                wstmt.bindLong(i, field.getBoolean(entity) ? 1 : 0);
                break;
            case "String":
                wstmt.bindString(i, (String) field.get(entity));
                break;
        }
    }


    /**
     * An SQL NULL column sets the field to null. Otherwise the column is read with the getter for
     * the field's type. Any reflection failure is printed and then rethrown as a RuntimeException.
     */
    void setEntityDataFromCursor(Object entity, Cursor cursor, int cursorIndex) {
        Field field = getField();
        String typeName = field.getType().getSimpleName();
        try {
            if (cursor.isNull(cursorIndex)) {
                field.set(entity, null);
            } else {
                switch (typeName) {
                    case "int":
                        field.setInt(entity, cursor.getInt(cursorIndex));
                        break;
                    case "long":
                        field.setLong(entity, cursor.getLong(cursorIndex));
                        break;
                    case "float":
                        field.setFloat(entity, cursor.getFloat(cursorIndex));
                        break;
                    case "double":
                        field.setDouble(entity, cursor.getDouble(cursorIndex));
                        break;
                    case "boolean":
                        field.setBoolean(entity, cursor.getInt(cursorIndex) != 0);
                        break;
                    case "Integer":
                        field.set(entity, cursor.getInt(cursorIndex));
                        break;
                    case "Long":
                        field.set(entity, cursor.getLong(cursorIndex));
                        break;
                    case "Float":
                        field.set(entity, cursor.getFloat(cursorIndex));
                        break;
                    case "Double":
                        field.set(entity, cursor.getDouble(cursorIndex));
                        break;
                    case "Boolean":
                        field.set(entity, cursor.getInt(cursorIndex) != 0);
                        break;
                    case "Date":
                        // The column holds epoch milliseconds, as written by bindDate through
                        // Date.getTime.
                        field.set(entity, new Date(cursor.getLong(cursorIndex)));
                        break;
                    case "String":
                        field.set(entity, cursor.getString(cursorIndex));
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * The table builder marks an annotated field as a primary key whatever its name. Several
     * annotated fields form a composite key.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Primary {

    }

    /**
     * Adds NOT NULL to the column definition of a nullable field type.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Required {

    }

    @Retention(RetentionPolicy.RUNTIME)
    public @interface Ignore {

    }
}
