/*
 * An SQLiteOpenHelper that takes the database name, version and context from an IClient and hands
 * schema creation and upgrades back to it. The client must return usable values when the helper is
 * built, because the superclass constructor reads them then.
 */
package com.prinetor.proexp.proexpsdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class SQLiteHelper extends SQLiteOpenHelper {

    private IClient client;

    SQLiteHelper(IClient client) {
        super(client.getContext(), client.getName(), null, client.getVersion());
        this.client = client;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        client.createdb(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The old and new version numbers are not passed on, so the client's upgradedb handles the
        // whole upgrade itself.
        client.upgradedb(db);
    }

    public interface IClient {
        String getName();
        int getVersion();
        Context getContext();

        void createdb(SQLiteDatabase db);
        void upgradedb(SQLiteDatabase db);
    }
}
