/*
 * Maps a subclass's DbSet<T> fields onto SQLite tables by reflection and moves entity objects
 * between those sets and the database. getTableList builds one DbTable per DbSet field, cached per
 * class in a static map. fetch, save and delete each open a database through createHelper, walk
 * that table list, and close the database when done. The first createHelper call on an instance
 * runs checkAutoMigration, which compares each table's create script with those stored in the
 * __Migration table for getVersion() and rebuilds every table when they differ. The async variants
 * run the same work in an AsyncTask, so the main-thread guard is not hit.
 */
package com.prinetor.proexp.proexpsdk;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.TextUtils;

import com.prinetor.proexp.proexpsdk.utils.Interfaces;
import com.prinetor.proexp.proexpsdk.utils.Response;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Subclasses supply getVersion and declare their tables as fields typed exactly DbSet with a
 * concrete type argument; fetch instantiates that type with newInstance, so it needs an accessible
 * no-argument constructor.
 */
public abstract class DbContext implements SQLiteHelper.IClient {
    private static final String LOGTAG = DbContext.class.getSimpleName();
    /**
     * Preference key prefix; the full key is this plus '_' and getName(), so a context named shop
     * stores under MIGRATION_DATE_shop.
     */
    private static final String MIGRATION_DATE = "MIGRATION_DATE";
    /**
     * Bookkeeping table holding one creator script per (versionId, tableName); the same string
     * literal is also the lock object in checkAutoMigration.
     */
    private static final String MIGRATION_TABLE = "__Migration";
    /**
     * Create scripts in getTableList order, built once by getCreatorScripts.
     */
    private String[] creatorScripts;
    /**
     * Table lists keyed by getTableName(), so all instances of one subclass share one list;
     * created lazily by getTableMap.
     */
    private static HashMap<String, ArrayList<DbTable>> tableMap;
    private String tableName;
    private final Context context;
    private String name;
    /**
     * LIMIT used by fetch when a query info gives no positive topCount.
     */
    private static final int MAX_RETURN = 1000;
    /**
     * When false, createHelper throws if called on the main looper's thread.
     */
    private boolean allowDbOpsOnMain;
    /**
     * Created once per instance by createHelper; its creation is what triggers checkAutoMigration.
     */
    private SQLiteHelper dbHelper;
    private boolean autoMigrate = true;
    /**
     * Cached migration time in epoch milliseconds; null until read from preferences or set by
     * updateLastMigrate.
     */
    private Long lastMigrate;
    private HashMap<String, ArrayList> tracker;


    /**
     * Selects the statement save builds: REPLACE gives INSERT OR REPLACE, IGNORE gives INSERT OR
     * IGNORE, and the two UPSERT modes build an INSERT OR REPLACE from a SELECT joined to the
     * existing row, falling back to IGNORE or REPLACE when no merge fields are given.
     */
    public enum SaveMode {
        REPLACE,
        UPSERT_EXCLUDE_FIELDS, //Do not update fields included
        UPSERT_INCLUDE_FIELDS, //only update fields included
        IGNORE
    }


    public DbContext(Context context) {
        this.context = context;
    }

    /**
     * Get the last time the db has been migrated
     */
    public long getLastMigrate() {
        // Read from preferences once and cached; it is 0 when never stored, so a context that
        // never migrated compares as older than any positive last update.
        if (lastMigrate == null) {
            lastMigrate = ProExpInstance.getPrefs(getContext()).getLong(MIGRATION_DATE + '_' + getName(), 0L);
        }

        return lastMigrate;
    }

    /**
     * Reloads every DbSet with all rows of its table, with no WHERE, ORDER BY or LIMIT.
     */
    public void fetch() {
        fetch(null, null);
    }

    /**
     * With a source, only the table backing that set is read; with a null source the same
     * queryInfo filter is applied to every table.
     */
    public void fetch(DbSet<?> source, DbSet.DbQueryInfo queryInfo) {

        SQLiteDatabase db = null;
        Cursor c = null;


        // Throws IllegalStateException on the main thread unless allowed; the database is closed
        // in finally, so each call opens it afresh.
        db = createHelper().getReadableDatabase();
        try {

            for (DbTable dbTable : getTableList()) {
                String sql = null;
                DbSet dbSet = (DbSet) getFieldValue(dbTable.field, this);

                if (source != null && source != dbSet) {
                    continue;
                }

                // The set is emptied and committed before reading, so a query returning no rows
                // leaves it empty.
                dbSet.clear();
                dbSet.commit();


                Integer top = null;
                String where = null;
                String order = null;
                Object[] arg = new Object[0];

                if (queryInfo != null) {


                    where = queryInfo.getWhere();
                    arg = queryInfo.getArgs();
                    order = queryInfo.getOrder();
                    // Example: a topCount of 0 or null gives LIMIT 1000, while a topCount of 25
                    // gives LIMIT 25.
                    if (queryInfo.topCount == null || queryInfo.topCount < 1) {
                        top = MAX_RETURN;
                    } else {
                        top = queryInfo.topCount;
                    }
                } else {
                    order = null;
                    where = null;
                }
                // Example: where "age>?" and order "name" give SELECT id, name, age FROM people
                // WHERE age>? ORDER BY name LIMIT 1000; the where and order text is spliced in as
                // is, and only the args are bound.
                sql = String.format(Locale.US, "SELECT %s FROM %s %s %s %s",
                        TextUtils.join(", ", dbTable.getFieldNames()),
                        dbTable.getName(),
                        where != null ? "WHERE " + where : "",
                        order != null ? "ORDER BY " + order : "",
                        top != null ? "LIMIT " + top : "");

                // Arguments are turned into text with toString and null is kept as null; no
                // Boolean or Date conversion is done here, unlike execSQL.
                final String[] strs = new String[arg.length];
                for (int i = 0; i < strs.length; i += 1) {
                    if (arg[i] != null) {
                        strs[i] = arg[i].toString();
                    }
                }

                // rawQuery refuses a null argument, so the arguments are bound here, a null as NULL.
                c = db.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
                    @Override
                    public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String table, SQLiteQuery query) {
                        for (int i = 0; i < strs.length; i += 1) {
                            if (strs[i] == null) query.bindNull(i + 1); else query.bindString(i + 1, strs[i]);
                        }
                        return new SQLiteCursor(driver, table, query);
                    }
                }, sql, null, null);

                // Each row creates a fresh entity; column i of the SELECT list, built from
                // getFieldNames, is read by the i-th entry of getFields, so both must give fields
                // in the same order.
                if (c.moveToFirst()) {
                    do {
                        Object obj;
                        try {
                            // newInstance needs an accessible no-argument constructor; any failure
                            // becomes a RuntimeException naming the type.
                            obj = dbTable.itemType.newInstance();
                        } catch (Exception e) {
                            throw new RuntimeException("Unable to instantiate type: " + dbTable.itemType.getName());
                        }

                        ArrayList<DbField> items = dbTable.getFields();
                        for (int i = 0; i < items.size(); i += 1) {
                            items.get(i).setEntityDataFromCursor(obj, c, i);
                        }

                        dbSet.add(obj);

                    } while (c.moveToNext());
                }

                // Closed per table so the next table's cursor can reuse c; the finally block
                // covers a cursor left open by an exception.
                c.close();
            }
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }

            if (db.isOpen()) {
                db.close();
            }
        }
    }

    /**
     * Reads a DbSet field of this context by reflection, turning IllegalAccessException into an
     * unchecked error.
     */
    private Object getFieldValue(Field field, Object forObj) {
        try {
            return field.get(forObj);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Unable to obtain value of field: " + field.getName());
        }
    }

    /**
     * Saves every set off the main thread; the callback, if any, runs after save returns, through
     * onPostExecute on the main thread.
     */
    public void saveAsync(final SaveMode saveMode, final Interfaces.ICallBack callBack) {
        saveAsync(saveMode, null, callBack);
    }

    void saveAsync(final SaveMode saveMode, final DbSet<?> dbSet,
                   final Interfaces.ICallBack callBack) {
        saveAsync(saveMode, dbSet, null, callBack);
    }

    /**
     * mergeFields only matters for the UPSERT modes; see save for how a null or empty array
     * changes the mode.
     */
    void saveAsync(final SaveMode saveMode,
                   final DbSet<?> dbSet,
                   final String[] mergeFields,
                   final Interfaces.ICallBack callBack) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                save(saveMode, dbSet, mergeFields);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (callBack != null) {
                    callBack.onDone(Response.getIsOk());
                }
            }
        }.execute();
    }

    /**
     * Runs delete in the background, then calls the callback, if any, once it finishes.
     */
    void deleteAsync(final DbSet<?> dbSet,
                     final DbSet.DbQueryInfo queryInfo,
                     final Interfaces.ICallBack callBack) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                delete(dbSet, queryInfo);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (callBack != null) {
                    callBack.onDone(Response.getIsOk());
                }
            }
        }.execute();
    }

    /**
     * Deletes rows of the source's table, or of every table when source is null; a null queryInfo
     * deletes all rows. The backing set is emptied whatever the filter, so after a filtered delete
     * it holds none of the remaining rows until fetch runs again.
     */
    public void delete(DbSet source, DbSet.DbQueryInfo queryInfo) {
        SQLiteDatabase db;


        db = createHelper().getReadableDatabase();
        try {

            for (DbTable dbTable : getTableList()) {
                DbSet dbSet = (DbSet) getFieldValue(dbTable.field, this);
                String sql = null, where = null;
                Object[] arg = new Object[0];

                if (source != null && source != dbSet) {
                    continue;
                }

                dbSet.clear();
                dbSet.commit();


                if (queryInfo != null) {
                    where = queryInfo.getWhere();
                    // Args go to execSQL as given, without resolveArgsDbValue, and the same where
                    // is used for every table when source is null.
                    arg = queryInfo.getArgs();
                }

                sql = String.format(Locale.US, "DELETE FROM %s %s",
                        dbTable.getName(),
                        where != null ? "WHERE " + where : "");

                db.execSQL(sql, arg);
            }
        } finally {
            if (db.isOpen()) {
                db.close();
            }
        }
    }


    /**
     * Get the scripts to create the db and all its tables
     */
    public String[] getCreatorScripts() {
        // Built once in getTableList order and cached; the same array is returned each time, so
        // the in-place sort in checkAutoMigration also leaves the cache in text order.
        if (this.creatorScripts == null) {
            int i;
            ArrayList<DbTable> items = getTableList();
            this.creatorScripts = new String[items.size()];

            for (i = 0; i < items.size(); i += 1) {
                creatorScripts[i] = items.get(i).getCreateScript();
            }
        }

        return this.creatorScripts;
    }

    public void setAllowDbOpsOnMain(boolean allow) {
        this.allowDbOpsOnMain = allow;
    }

    /**
     * Runs the query in the background and reads every row of the result
     */
    public void dumpAsync(final String query, final String... args) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                dump(query, args);
                return null;
            }
        }.execute();

    }

    /**
     * Runs the given query and steps through every row, closing the cursor and database in
     * finally; like the other calls it is refused on the main thread unless allowed.
     */
    public void dump(String query, String... args) {
        SQLiteDatabase db = createHelper().getReadableDatabase();
        Cursor c = db.rawQuery(query, args);
        try {
            String[] cols = c.getColumnNames();
            String[] record;

            if (c.moveToFirst()) {
                do {
                    record = new String[c.getColumnNames().length];
                    for (int i = 0; i < cols.length; i += 1) {

                        record[i] = cols[i] + ":" + c.getString(i);
                    }
                } while (c.moveToNext());
            }
        } finally {
            c.close();
            db.close();
        }
    }

    /**
     * Writes every set with INSERT OR REPLACE.
     */
    public void save() {
        save(SaveMode.REPLACE);
    }

    public void save(SaveMode saveMode) {
        save(saveMode, null, null);
    }

    /**
     * Writes all rows in one transaction, so a failure in any table rolls back every table's
     * writes; setTransactionSuccessful is reached only when all statements ran.
     */
    void save(SaveMode saveMode, DbSet<?> source, String[] mergeFields) {
        SQLiteHelper dbHelper = createHelper();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();

        try {
            for (DbTable table : getTableList()) {
                DbStatementManager sQ;

                String sql = null;

                DbSet dSet;
                // UPSERT_EXCLUDE_FIELDS with no fields acts as IGNORE, keeping existing rows
                // whole, and UPSERT_INCLUDE_FIELDS with no fields acts as REPLACE. The
                // reassignment carries over to later tables, which would reach the same result
                // anyway since mergeFields does not change.
                if (saveMode == SaveMode.UPSERT_EXCLUDE_FIELDS) {
                    if (mergeFields == null || mergeFields.length == 0) {
                        saveMode = SaveMode.IGNORE;
                    }
                } else if (saveMode == SaveMode.UPSERT_INCLUDE_FIELDS) {
                    if (mergeFields == null || mergeFields.length == 0) {
                        saveMode = SaveMode.REPLACE;
                    }
                }

                if (saveMode == SaveMode.UPSERT_EXCLUDE_FIELDS
                        || saveMode == SaveMode.UPSERT_INCLUDE_FIELDS) {
                    // The new values enter as a one-row SELECT of named placeholders, LEFT JOINed
                    // to the existing row on the primary key columns; a field picked with ifnull
                    // keeps the stored value unless it is NULL, while a vals field always takes
                    // the new one.
                    List<String> mergeList = Arrays.asList(mergeFields);
                    List<String> params = new ArrayList<>();
                    List<String> joins = new ArrayList<>();
                    List<String> updates = new ArrayList<>();

                    for (DbField field : table.getFields()) {
                        if (field.isPrimary()) {
                            joins.add(String.format(Locale.US, "db.%s=vals.%s", field.getName(), field.getName()));
                        }

                        // Placeholders are added in getFields order, the same order used when
                        // binding at i + 1 below.
                        params.add("? " + field.getName());

                        //For exclude we will update everything except the exclude fields. Which are acquired via the db record.
                        if (saveMode == SaveMode.UPSERT_EXCLUDE_FIELDS) {
                            if (mergeList.contains(field.getName())) {
                                //we will grab from the db or new record
                                updates.add(String.format(Locale.US, "ifnull(db.%s,vals.%<s) %<s", field.getName()));
                            } else {
                                //we will grab from new record
                                updates.add("vals." + field.getName());
                            }
                        } else {
                            // Example for UPSERT_INCLUDE_FIELDS with fields id (primary), name and
                            // count, and mergeFields {name}: the SELECT list is
                            // ifnull(db.id,vals.id) id, vals.name, ifnull(db.count,vals.count)
                            // count, so an existing row gets the new name but keeps its count, and
                            // a new row takes all its values from vals.
                            if (mergeList.contains(field.getName())) {
                                updates.add("vals." + field.getName());
                            } else {
                                updates.add(String.format(Locale.US, "ifnull(db.%s,vals.%<s) %<s", field.getName()));
                            }
                        }
                    }

                    // The column list and the SELECT list both follow field order, so insertion is
                    // positional; with no matching row the db columns are NULL and every ifnull
                    // falls back to the new value.
                    sql = "INSERT or REPLACE INTO " + table.getName() + "\n\t(" +
                            TextUtils.join(",", table.getFieldNames()) + ")" +
                            "\nSELECT \n\t" + TextUtils.join(", ", updates) + "\n" +
                            "FROM (\n\t  " +
                            "SELECT " + TextUtils.join(",", params) + "\n) as vals \n" +
                            "\nLEFT JOIN " + table.getName() + " db" +
                            " ON " + TextUtils.join(" AND ", joins);

                } else {
                    // getFieldInsertQs supplies one placeholder per field, bound in the loop
                    // below.
                    sql = saveMode == SaveMode.IGNORE ? "INSERT OR IGNORE" : "INSERT OR REPLACE";
                    sql += " INTO " + table.getName() +
                            "(" + TextUtils.join(",", table.getFieldNames()) + ") VALUES (" +
                            TextUtils.join(",", table.getFieldInsertQs()) + ") ";

                }

                // One compiled statement per table, reused for every entity by clearing its
                // bindings.
                sQ = new DbStatementManager(db, sql);

                try {
                    dSet = (DbSet) table.field.get(this);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException("Unable to access entity field for table: " + table.field.getName());
                }


                // With a source, rows of other tables are skipped one by one here, so only the
                // source's table is written.
                for (Object eb : dSet) {
                    if (source != null && source != dSet) {
                        continue;
                    }

                    sQ.clearBindings();

                    ArrayList<DbField> fields = table.getFields();

                    for (int i = 0; i < fields.size(); i += 1) {
                        DbField field = fields.get(i);
                        try {
                            // SQLite parameters are 1-based, so field i binds to parameter i + 1.
                            field.bindFieldDataToStatement(sQ, eb, i + 1);

                        } catch (IllegalAccessException e) {
                            throw new RuntimeException(String.format(Locale.US,
                                    "Cannot access field: %s.%s", table.getName(), field.getName()));
                        }

                    }

                    sQ.execute();

                }
            }

            db.setTransactionSuccessful();
        } finally {

            // endTransaction without setTransactionSuccessful rolls back; the database is then
            // closed in every case.
            if (db.inTransaction()) {
                db.endTransaction();
            }

            db.close();
        }
    }

    /**
     * Key into tableMap; it is the fully qualified class name, so distinct subclasses never share
     * a table list.
     */
    public String getTableName() {
        if (tableName == null) {
            tableName = this.getClass().getName();
        }

        return tableName;
    }

    private static HashMap<String, ArrayList<DbTable>> getTableMap() {
        if (tableMap == null) {
            tableMap = new HashMap<>();
        }

        return tableMap;
    }

    /**
     * The thread is checked on every call, but the helper is built only on the first call, so
     * migration is checked once per instance.
     */
    private SQLiteHelper createHelper() {
        if (!allowDbOpsOnMain && Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("DB_OPS_ON_MAIN_THREAD");
        }

        if (dbHelper == null) {
            dbHelper = new SQLiteHelper(DbContext.this);
            checkAutoMigration(dbHelper);
        }

        return dbHelper;
    }

    /**
     * Rebuilds the schema when the stored creators for the current version differ from the current
     * ones, then records the migration time.
     */
    private void checkAutoMigration(SQLiteHelper sqLiteHelper) {
        SQLiteDatabase db = null;
        Cursor c = null;

        if (!willMigrate()) {
            return;
        }

        // Locks on a string constant shared by every DbContext in the process and rechecks
        // willMigrate, since another thread may have migrated while this one waited.
        synchronized (MIGRATION_TABLE) {
            if (!willMigrate()) {
                return;
            }


            db = sqLiteHelper.getReadableDatabase();
            try {

                // Stored creators for getVersion() come back sorted by text.
                c = db.rawQuery("SELECT creator FROM " + MIGRATION_TABLE + " " +
                        "WHERE versionId=? " +
                        "ORDER BY creator", new String[]{Integer.toString(getVersion())});

                ArrayList<String> items = new ArrayList<>();

                if (c.moveToFirst()) {
                    do {
                        items.add(c.getString(0));
                    } while (c.moveToNext());
                }


                String[] creators = getCreatorScripts();


                // A different count means tables were added or removed, and any text change in a
                // script means its schema changed; either calls upgradedb, which drops all data.
                // Example: two stored scripts against three current ones triggers a rebuild at
                // once.
                if (creators.length == items.size()) {
                    //Stored creators are ordered by text, so sort ours the same way
                    Arrays.sort(creators);

                    for (int i = 0; i < creators.length; i += 1) {
                        if (!creators[i].equals(items.get(i))) {

                            //Creator differs from the one stored for this version, rebuild the db
                            upgradedb(db);
                            break;
                        }
                    }

                } else {
                    upgradedb(db);
                }
            } finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                }

                if (db != null && db.isOpen()) {
                    db.close();
                }
            }

            // Recorded even when nothing was rebuilt, so the check is skipped until ProExpInstance
            // reports a newer last update.
            updateLastMigrate();
        }
    }

    private boolean willMigrate() {
        // Example: a lastMigrate of 0 and a last update of 5000 gives true, so the context
        // migrates.
        return autoMigrate && getLastMigrate() < ProExpInstance.getLastUpdate(getContext());
    }

    /**
     * getLastMigrate caches its value using the name in effect at its first call, so set the name
     * before any database call.
     */
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Context getContext() {
        return this.context;
    }

    @Override
    public String getName() {
        // Falls back to the fully qualified class name when no name was set.
        if (this.name == null) {
            return this.getClass().getName();
        }

        return this.name;
    }

    /**
     * Make a async property modification sql call
     */
    public void execSQLAsync(final String sql, final Runnable callBack, final Object... args) {

        // callBack runs after execSQL finishes and receives no result.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPostExecute(Void aVoid) {
                if (callBack != null) {
                    callBack.run();
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                execSQL(sql, args);
                return null;
            }
        }.execute();
    }

    /**
     * Modify one objects value to that of a db value
     */
    public static Object resolveObjectDbValue(Object obj) {

        // Example: true becomes 1, false becomes 0, and a Date becomes its epoch milliseconds as a
        // Long; other values, null included, pass through unchanged.
        if (obj == null) {
            return null;
        }

        if (obj instanceof Boolean) {
            obj = ((Boolean) obj) ? 1 : 0;
        } else if (obj instanceof Date) {

            obj = ((Date) obj).getTime();
        }

        return obj;
    }

    public void execSQL(String sql, Object... arg) {

        // Converts arguments in place, so the caller's array ends up holding the converted values.
        arg = resolveArgsDbValue(arg);

        SQLiteDatabase db = this.createHelper().getWritableDatabase();
        try {

            db.execSQL(sql, arg);
        } finally {
            db.close();
        }
    }

    /**
     * Overwrites each element of the given array and returns that same array; a null array is
     * returned as null.
     */
    public static Object[] resolveArgsDbValue(Object[] arg) {
        if (arg != null) {
            for (int i = 0; i < arg.length; i += 1) {
                arg[i] = resolveObjectDbValue(arg[i]);
            }
        }
        return arg;
    }

    public ArrayList<DbTable> getTableList() {

        // Built once per subclass; the empty list is stored in the map before it is filled.
        ArrayList<DbTable> items = getTableMap().get(getTableName());

        if (items == null) {
            items = new ArrayList<>();
            tableMap.put(this.getTableName(), items);

            for (Field field : getEntityFields(this.getClass())) {
                // Only fields typed exactly DbSet count, and the type argument must be a class,
                // since it is cast to Class to become the table's entity type. Example: a field
                // DbSet<Item> items gives a DbTable for Item.
                if (field.getType().equals(DbSet.class)) {

                    Class<?> cls = (Class) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
                    items.add(new DbTable(field, cls));
                }
            }
        }

        return items;
    }

    /**
     * Get the list of fields that can be used in a proexp entity
     * <p>
     * Ignored, final and non-identifier named fields are skipped
     */
    static ArrayList<Field> getEntityFields(Class<?> cls) {
        //Limit the superclass recursion depth
        return getEntityFields(cls, 100);
    }

    /**
     * Collects superclass fields first, stopping before Object, then this class's own, so
     * inherited columns come before declared ones.
     */
    private static ArrayList<Field> getEntityFields(Class<?> cls, int maxRecurse) {

        // Each superclass level lowers the budget that starts at 100, ending an overly deep
        // hierarchy with an error.
        if (maxRecurse < 0) {
            throw new StackOverflowError("Maximum recursions exceeded.");
        }
        ArrayList<Field> items = new ArrayList<>();

        String fieldName;
        Field[] fields;
        Class<?> superCls;

        superCls = cls.getSuperclass();

        if (superCls != null && !superCls.equals(Object.class)) {

            for (Field superField : getEntityFields(superCls, maxRecurse - 1)) {
                items.add(superField);
            }
        }


        fields = cls.getDeclaredFields();

        for (Field field : fields) {
            //Ignore items
            if (field.getAnnotation(DbField.Ignore.class) != null) {
                continue;
            }

            // OR-ing FINAL into the modifiers leaves them unchanged only when FINAL is already
            // set, so final fields, constants included, are skipped; static fields that are not
            // final are kept.
            if (field.getType() == null || field.getType().getSimpleName() == null || (field.getModifiers() | Modifier.FINAL) == field.getModifiers()) {
                continue;
            }

            fieldName = field.getName();
            // Names with characters outside letters, digits and underscore, such as this$0, are
            // dropped, as is serialVersionUID.
            if (!fieldName.matches("^[a-zA-Z0-9_]*$")
                    || "serialVersionUID".equals(fieldName)) {
                //Ignore items
                continue;
            }
            items.add(field);
        }

        return items;

    }


    @Override
    public void upgradedb(SQLiteDatabase db) {
        // Drops the bookkeeping table and every entity table, losing stored rows, then recreates
        // all of them with the current scripts and version.
        db.execSQL("DROP TABLE IF EXISTS " + MIGRATION_TABLE);

        for (DbTable table : getTableList()) {
            db.execSQL("DROP TABLE IF EXISTS " + table.getName());
        }

        createTables(db);
        updateLastMigrate();
    }

    /**
     * Stores the current time both in the cache field and in preferences under MIGRATION_DATE_
     * plus getName().
     */
    private void updateLastMigrate() {
        //Update the migration date
        this.lastMigrate = new Date().getTime();

        ProExpInstance.getPrefs(this.getContext()).edit().putLong(MIGRATION_DATE + '_' + getName(), lastMigrate).apply();
    }

    @Override
    public void createdb(SQLiteDatabase db) {
        // Builds the same schema as upgradedb without dropping anything first.
        createTables(db);
    }

    private void createTables(SQLiteDatabase db) {
        String createScript;

        //Create the bookkeeping for this context
        createScript = "CREATE TABLE IF NOT EXISTS "
                + MIGRATION_TABLE + "("

                + "versionId INT NOT NULL, "
                + "tableName TEXT, "
                + "creator TEXT, "
                + "PRIMARY KEY(versionId, tableName)"
                + ");";


        // IF NOT EXISTS lets this run on a database that already has the bookkeeping table.
        db.execSQL(createScript);

        for (DbTable table : getTableList()) {
            createScript = table.getCreateScript();

            db.execSQL(createScript);

            // Records the exact script run for each table under getVersion(), for
            // checkAutoMigration to compare against later; the (versionId, tableName) key makes a
            // rerun replace the row rather than duplicate it.
            db.execSQL("INSERT OR REPLACE INTO " + MIGRATION_TABLE + "(versionId, tableName, creator)"
                            + "VALUES(?,?,?)"
                    , new Object[]{getVersion(), table.getName(), createScript});
        }
    }

    /**
     * Version tagged on each stored creator; checkAutoMigration reads only creators stored for
     * this value, so changing it rebuilds every table when the context has tables.
     */
    @Override
    public abstract int getVersion();
}
