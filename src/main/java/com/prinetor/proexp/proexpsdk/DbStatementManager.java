/*
 * Wraps one SQLiteStatement compiled from the given SQL so that callers can bind nullable Java
 * values. Each bind method turns null into SQL NULL and otherwise binds the value, with dates as
 * epoch milliseconds and booleans as 1 or 0. Values are bound by 1-based parameter index, execute
 * runs the statement, and clearBindings resets the parameters so the statement can be reused.
 */
package com.prinetor.proexp.proexpsdk;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.Date;

class DbStatementManager {
    private SQLiteStatement statement;

    DbStatementManager(SQLiteDatabase database, String sql) {
        this.statement = database.compileStatement(sql);
    }

    void execute() {
        statement.execute();
    }

    void clearBindings() {
        statement.clearBindings();
    }

    public void bindBlob(int i, byte[] bytes) {
        statement.bindBlob(i,bytes);
    }

    void bindDate(int i, Date value) {
        if (value == null) {
            statement.bindNull(i);
        }
        else {
            statement.bindLong(i,value.getTime());
        }
    }

    void bindLong(int i, Long value) {
        if (value == null) {
            statement.bindNull(i);
        }
        else {
            statement.bindLong(i,value);
        }
    }


    /**
     * Widens to Long, keeping null as null, and delegates so that null handling stays in one
     * place.
     */
    public void bindLong(int i, Integer value) {
        bindLong(i,value == null ? null : value.longValue());
    }

    public void bindString(int i, String value) {
        if (value == null) {
            statement.bindNull(i);
        }
        else {
            statement.bindString(i,value);
        }
    }

    public void bindDouble(int i, Double value) {
        if (value == null) {
            statement.bindNull(i);
        }
        else {
            statement.bindDouble(i,value);
        }
    }

    public void bindBoolean(int i, Boolean value) {
        if (value == null) {
            statement.bindNull(i);
        }
        else {
            statement.bindLong(i,value ? 1 : 0);
        }
    }

    public void bindNull(int i) {
        statement.bindNull(i);
    }
}
