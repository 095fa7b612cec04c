/*
 * Local database context with one set that stores pending COA records; LAKingsApp makes a new
 * instance, with a Context, for each use.
 */
package com.prinetor.lakings;

import android.content.Context;

import com.prinetor.proexp.proexpsdk.DbContext;
import com.prinetor.proexp.proexpsdk.DbSet;

public class LAKingsDataContext extends DbContext {
    public DbSet<COA> pendingCoas = new DbSet<COA>(this);

    public LAKingsDataContext(Context context) {
        super(context);
    }

    @Override
    public int getVersion() {
        return 1;
    }
}
