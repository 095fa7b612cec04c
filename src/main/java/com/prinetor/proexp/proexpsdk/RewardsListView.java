/*
 * A RecyclerView that shows a Reward array as a grid, one item view per reward. setRewards stores
 * the array and column count; the first call installs a GridLayoutManager and the adapter, and
 * later calls only notify the adapter. Every bound item is tagged with its position and shares one
 * click listener, which forwards the item view to the registered OnRewardItemClick.
 */
package com.prinetor.proexp.proexpsdk;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class RewardsListView extends RecyclerView {
    public interface OnRewardItemClick {
        void onClick(RewardsListView sender, View itemView);
    }

    private RewardsAdapter rewardsAdapter;
    private Reward[] rewards;
    private int rewardItemLayout;
    private OnRewardItemClick onRewardItemClick;
    private int colCount;
    /**
     * Bounds used by setColCount; getColCount applies only the lower one.
     */
    private static final int MIN_COL = 1;
    private static final int MAX_COLS = 20;

    /**
     * Keeps the current column count.
     */
    public void setRewards(Reward[] rewards) {
        setRewards(rewards, getColCount());
    }

    /**
     * Unlike setColCount, this stores colCount unclamped; getColCount turns zero or negative into
     * 1. The grid's span is fixed when the layout manager is created on the first call, and later
     * calls only refresh the data.
     */
    public void setRewards(Reward[] rewards, int colCount) {
        this.colCount = colCount;
        this.rewards = rewards;

        if (rewardsAdapter == null) {
            setLayoutManager(new GridLayoutManager(getContext(), getColCount()));
            rewardsAdapter = new RewardsAdapter();
            setAdapter(rewardsAdapter);
        }
        else {
            rewardsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Must be set before item views are created; 0 or less selects the default reward_item layout.
     */
    public void setRewardItemLayout(int rewardItemLayout) {
        this.rewardItemLayout = rewardItemLayout;
    }

    public void setOnRewardItemClick(OnRewardItemClick onRewardItemClick) {
        this.onRewardItemClick = onRewardItemClick;
    }

    public int getColCount() {
        return colCount > 0 ? colCount : MIN_COL;
    }

    /**
     * Clamped to 1..20, so 0 becomes 1 and 25 becomes 20.
     */
    public void setColCount(int colCount) {
        this.colCount = Math.min(Math.max(colCount, MIN_COL), MAX_COLS);
    }

    /**
     * One listener, created on first use, shared by all item views.
     */
    private View.OnClickListener itemView_Click() {
        if (_itemView_Click == null) {
            _itemView_Click = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onRewardItemClick != null) {
                        onRewardItemClick.onClick(RewardsListView.this, view);
                    }
                }
            };
        }

        return _itemView_Click;
    }
    private View.OnClickListener _itemView_Click;

    public RewardsListView(Context context) {
        super(context);
        loadViews(context);
    }

    public RewardsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadViews(context);
    }

    public RewardsListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadViews(context);
    }

    private void loadViews(Context context) {
    }

    public class RewardsAdapter extends RecyclerView.Adapter<RewardsAdapter.ViewHolder> {

        @NonNull
        @Override
        public RewardsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView adds the view itself; the layout's
            // root must be a ViewGroup.
            ViewGroup layout = (ViewGroup) LayoutInflater.from(parent.getContext())
                        .inflate(rewardItemLayout > 0 ? rewardItemLayout : R.layout.reward_item, parent, false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Transition names exist only from API 21.
                layout.setTransitionName("sharedRewardImage");
            }

            return new ViewHolder(layout);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
            Reward rw = rewards[position];

            // The click handler reads this position tag back to find the reward.
            holder.itemView.setTag(position);

            ImageView ivImage = (ImageView)holder.itemView.findViewById(R.id.image);
            TextView tvReward = (TextView)holder.itemView.findViewById(R.id.title);
            TextView tvRewardSub = (TextView)holder.itemView.findViewById(R.id.subject);

            tvReward.setText(rw.getName());
            ivImage.setContentDescription(rw.getName());

            holder.itemView.setTag(position);
            holder.itemView.setOnClickListener(itemView_Click());

            String statusText = ProExpInstance.getRewardStatusText(getContext(), rw);
            // A null status text hides the subject line.
            tvRewardSub.setVisibility(statusText == null ? View.GONE : View.VISIBLE);
            tvRewardSub.setText(statusText);

            // The image URL comes from the reward's content through toProExpUrl, and Picasso loads
            // it into the image view asynchronously.
            String imgUrl = ProExpInstance.toProExpUrl(RewardsListView.this.getContext(), rw.getContent());
            Picasso.with(RewardsListView.this.getContext()).load(imgUrl).into(ivImage);
        }

        @Override
        public int getItemCount() {
            // A null array shows as an empty list.
            return rewards == null ? 0 : rewards.length;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public ViewGroup linearLayout;

            public ViewHolder(ViewGroup linearLayout) {
                super(linearLayout);
                this.linearLayout = linearLayout;
            }
        }
    }
}
