/*
 * Handles the expiry reminder broadcast by fetching ready rewards that expire within the reminder
 * window and have not been reminded yet. It notifies about them in one message, marks them as
 * reminded, and schedules the next alarm once those marks are saved.
 */
package com.prinetor.proexp.proexpsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.prinetor.proexp.proexpsdk.utils.Interfaces;
import com.prinetor.proexp.proexpsdk.utils.Response;

import java.util.Collections;
import java.util.Date;

public class RewardExpirySchedulerReceiver  extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        // End of the window in milliseconds; with 60 reminder minutes it is now plus 3600000.
        long mins_in_date = new Date().getTime() + ProExpInstance.getRewardRemindMinutes() * 60 * 1000;
        ProExpInstance.RewardsQuery query = new ProExpInstance.RewardsQuery(ProExpInstance.Filter.READY);
        query.setSql("expiryReminderDate IS NULL AND expires<?", mins_in_date);
        ProExpInstance.fetchRewards(context, query, new Interfaces.ICallBack() {
            @Override
            public void onDone(Response resp) {
                if (!resp.ok()) {
                    ProExpApp.error(resp.getMessage());
                    return;
                }

                Reward[] rewards = (Reward[])resp.getData();

                if (rewards.length > 0) {
                    ProExpInstance.sendRewardsNotification(context, R.string.expiring_rewards_alert, rewards);
                }

                Date dtNow = new Date();
                // Setting the reminder date keeps these rewards out of the next run's query, which
                // matches only a null reminder date.
                for (Reward r: rewards) r.setExpiryReminderDate(dtNow);

                ProExpDataContext ctx = new ProExpDataContext(context);
                Collections.addAll(ctx.rewards, rewards);
                ctx.rewards.saveAsync(DbContext.SaveMode.UPSERT_INCLUDE_FIELDS, new String[] { "expiryReminderDate" }, new Interfaces.ICallBack() {
                    @Override
                    public void onDone(Response resp) {
                        // Scheduling runs after the save completes, even when no rewards were
                        // found, so the chain of alarms continues.
                        ProExpInstance.scheduleExpiryAlert(context);
                    }
                });
            }
        });
    }
}
