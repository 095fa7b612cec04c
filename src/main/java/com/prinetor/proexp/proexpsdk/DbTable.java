/*
 * Describes one entity table: the table name is the name of the reflected field it was built from,
 * and its columns come from the fields of itemType. The column list, the name array, the matching
 * "?" placeholder array and the CREATE TABLE script are each built lazily on first request and
 * cached. All of them derive from getFields, so they share its order and its choice of primary
 * key.
 */
package com.prinetor.proexp.proexpsdk;

import android.text.TextUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Locale;

class DbTable {

    Field field;
    Class<?> itemType;
    private String[] fieldNames;
    private String[] fieldInsertQs;
    private String createScript;
    private ArrayList<DbField> fields;

    public DbTable(Field field, Class<?> itemType) {
        this.field = field;
        this.itemType = itemType;
    }

    /**
     * Columns follow the order of DbContext.getEntityFields. Any field annotated Primary is a key.
     * If no key has been found yet, a field is also a key when its name matches "<table>id",
     * "<table>_id" or "id", ignoring case. If no key is found at all, an exception is thrown.
     */
    ArrayList<DbField> getFields() {
        if (fields == null) {
            fields = new ArrayList<>();

            boolean hasPrimary = false;
            for (Field f : DbContext.getEntityFields(itemType)) {
                // Lets DbField read and write private fields through reflection.
                if (!f.isAccessible()) {
                    f.setAccessible(true);
                }
                DbField dbf = new DbField(f);
                fields.add(dbf);
                if (f.getAnnotation(DbField.Primary.class) != null) {
                    dbf.setPrimary(true);
                    hasPrimary = true;
                    // Skips the name rule. An annotated field becomes a key even after an earlier
                    // name match, which can give a composite key.
                    continue;
                }
                // Only the first name match counts, and only while no key exists yet. For a table
                // "users", the first field named "UsersId", "users_id" or "ID" wins.
                if (!hasPrimary) {
                    if (dbf.getName().toLowerCase().equals((getName() + "id").toLowerCase())) {
                        dbf.setPrimary(true);
                        hasPrimary = true;
                    } else if (dbf.getName().toLowerCase().equals((getName() + "_id").toLowerCase())) {
                        dbf.setPrimary(true);
                        hasPrimary = true;
                    } else if (dbf.getName().toLowerCase().equals("id")) {
                        dbf.setPrimary(true);
                        hasPrimary = true;
                    }
                }
            }

            if (!hasPrimary) {
                throw new IllegalArgumentException(String.format(Locale.US, "Entity '%s' does not have a primary key", getName()));
            }
        }
        return fields;
    }

    public String getName() {
        return field.getName();
    }
    public String[] getFieldNames() {
        if (fieldNames == null) {
            buildFieldList();
        }
        return fieldNames;
    }

    /**
     * Fills both arrays in the same index order so that the column list and the placeholders line
     * up. For example, fields id, name and age give {"id","name","age"} and {"?","?","?"}.
     */
    private void buildFieldList() {
        ArrayList<DbField> fields = getFields();
        fieldNames = new String[getFields().size()];
        fieldInsertQs = new String[fieldNames.length];
        for (int i = 0; i < fields.size(); i++) {
            fieldNames[i] = fields.get(i).getName();
            fieldInsertQs[i] = "?";

        }
    }

    public String[] getFieldInsertQs() {
        if (fieldInsertQs == null) {
            buildFieldList();
        }
        return fieldInsertQs;
    }
    public String getCreateScript() {
        if (createScript == null) {
            ArrayList<String> ptks = new ArrayList<>();
            ArrayList<String> sqlFields = new ArrayList<>();
            for (DbField f : getFields()) {
                sqlFields.add(f.getSqlCreateName());
                if (f.isPrimary()) {
                    ptks.add(f.getName());
                }
            }
            if (ptks.size() == 0) {
                throw new IllegalStateException("Table " + getName() + " has no primary keys.");
            }
            // For a table "users" with int id and String name, the result is "CREATE TABLE IF NOT
            // EXISTS users (id INTEGER NOT NULL,name TEXT, PRIMARY KEY (id) );".
            createScript = String.format(Locale.US, "CREATE TABLE IF NOT EXISTS %s (%s, PRIMARY KEY (%s) );", getName(), TextUtils.join(",", sqlFields), TextUtils.join(",", ptks));
        }
        return createScript;
    }

}
