/*
 * Builds a vertical list of settings rows, each pairing a title string, a drawable icon and an
 * Intent, and starts that row's Intent when it is tapped. onCreate fills the menu array before
 * setupViews attaches the adapter. The adapter and the shared click listener both index into that
 * array by position. Each row stores its position as its view tag, so one listener can find the
 * MenuInfo it was tapped for.
 */
package com.prinetor.lakings;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class SettingsBoardActivity extends LAKBaseActivity
{
	/**
	 * Holds one row's title string resource, the Intent to launch and the drawable resource. The
	 * shorter constructors leave icon at 0 and intent null; binding then skips the icon, and a tap
	 * does nothing.
	 */
	class MenuInfo
	{
		int title;
		Intent intent;
		int icon;

		public MenuInfo(int title)
		{
			this.title = title;
		}

		public MenuInfo(int title, Intent intent)
		{
			this.title = title;
			this.intent = intent;
		}

		public MenuInfo(int title, Intent intent, int icon)
		{
			this.title = title;
			this.intent = intent;
			this.icon = icon;
		}
	}

	/**
	 * Filled once in onCreate. Its order fixes the row positions, and the positions stored as view
	 * tags index back into it.
	 */
	private MenuInfo[] menu;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Runs before super.onCreate, so the value is already in place when the base class's
		// creation code runs.
		setNavX(1);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.settings_board_activity);

		// Targets the same activity as the plain collection row; only the MODE extra differs, here
		// TRANSFER.
		Intent collectionTranfer = new Intent(this,
				CollectionActivity.class);
		collectionTranfer.putExtra(CollectionActivity.MODE,
				CollectionActivity.ViewMode.TRANSFER.value);

		Intent pendingActivity = new Intent(this,
				CollectionActivity.class);
		pendingActivity.putExtra(CollectionActivity.MODE,
				CollectionActivity.ViewMode.PENDING.value);

		// The order here is the on-screen order of the eight rows, and position lookups depend on
		// it. The privacy and terms rows build ACTION_VIEW intents from URL strings, so they open
		// outside this app.
		menu = new MenuInfo[]
				{new MenuInfo(R.string.account_settings, new Intent(this,
						SettingsActivity.class), R.drawable.art_icon_settings), new MenuInfo(R.string.my_collection, new Intent(
						this, CollectionActivity.class), R.drawable.art_collections), new MenuInfo(R.string.rewards,
						new Intent(this,
								RewardsActivity.class), R.drawable.art_special_offers), new MenuInfo(R.string.transfer_collection, collectionTranfer, R.drawable.art_collections_transfer),
				new MenuInfo(R.string.register_device, new Intent(this,
						RegisterDeviceActivity.class), R.drawable.art_register_device), new MenuInfo(R.string.privacy_policy,
						new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_url))), R.drawable.art_privacy), new MenuInfo(R.string.terms_conditions,
						new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.terms_url))), R.drawable.art_terms), new MenuInfo(R.string.feedback, new Intent(
						this, FeedbackActivity.class), R.drawable.feedback)};

		// Must follow the menu assignment, because the adapter reads menu.length and
		// menu[position] as soon as it is attached.
		setupViews();
	}

	private void setupViews()
	{
		setUpButtons(findViewById(android.R.id.content), getString(R.string.back_to_scanner), R.drawable.blypit_icon_back,
				new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						onBackPressed();
					}
				});

		this.list = findViewById(R.id.list);

		list.setLayoutManager(new LinearLayoutManager(this,
				LinearLayoutManager.VERTICAL, false));
		list.setAdapter(new SettingsAdapter());

	}

	private RecyclerView list;
	/**
	 * Built lazily in getItemClick and shared by every row.
	 */
	private View.OnClickListener itemClick;

	/**
	 * Returns the same listener instance for all rows, creating it on the first call. The listener
	 * reads the row position from the tapped view's tag. For example, tapping the third row (tag
	 * 2) looks up menu[2], the rewards entry, and starts RewardsActivity.
	 */
	public View.OnClickListener getItemClick()
	{
		if (itemClick == null)
		{
			itemClick = new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// The tag was set in onBindViewHolder; the cast unboxes the stored Integer.
					int pos = ((int) view.getTag());
					MenuInfo info = menu[pos];
					if (info.intent != null)
					{
						ImageView icon = (ImageView) view.findViewById(R.id.icon);
						final String iconName = getString(R.string.settings_icon_name);
						TextView title = (TextView) view.findViewById(R.id.title);
						final String titleName = getString(R.string.settings_title_name);
						startSettingsActivity(info);
					}
				}
			};
		}
		return itemClick;
	}

	class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.ViewHolder>
	{
		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			final View view = LayoutInflater.from(SettingsBoardActivity.this).inflate(R.layout.settings_button_item_layout, parent, false);
			return new ViewHolder(view);
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position)
		{
			MenuInfo info = menu[position];
			TextView title = holder.itemView.findViewById(R.id.title);
			title.setText(info.title);

			// Only positive resource ids are applied, so the zero default from the shorter
			// constructors is skipped.
			if (info.icon > 0)
			{
				ImageView icon = holder.itemView.findViewById(R.id.icon);
				icon.setImageResource(info.icon);
			}

			// The tag is reset on every bind, so a recycled row view reports its current position
			// rather than an old one.
			holder.itemView.setTag(position);
			holder.itemView.setOnClickListener(getItemClick());
		}

		@Override
		public int getItemCount()
		{
			return menu.length;
		}

		class ViewHolder extends RecyclerView.ViewHolder
		{
			public ViewHolder(View itemView)
			{
				super(itemView);
			}
		}
	}

	/**
	 * Starts with a scene transition only on API 21 or later, and only when at least one
	 * shared-element pair is passed. Otherwise it falls back to a plain startActivity.
	 */
	@SafeVarargs
	private final void startSettingsActivity(MenuInfo info, Pair<View, String>... pairs)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
				&& pairs.length > 0)
		{
			ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(
					this, pairs);
			startActivity(info.intent, options.toBundle());
		}
		else
		{
			startActivity(info.intent);
		}
	}
}
