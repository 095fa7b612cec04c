/*
 * Declares a DbContext at version 31 that holds two DbSet collections, one of Reward and one of
 * RewardExperience, both bound to this context.
 */
package com.prinetor.proexp.proexpsdk;

import android.content.Context;

class ProExpDataContext extends DbContext {
    private static final int DB_VERSION = 31;
    @Override
    public int getVersion() {
        return DB_VERSION;
    }
    public DbSet<Reward> rewards = new DbSet<>(this);
    public DbSet<RewardExperience> rewardExps = new DbSet<>(this);
    public ProExpDataContext(Context context) {
        super(context);
    }

}
