package com.prinetor.proexp.proexpsdk;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class BaseFragment extends Fragment
{
	private int navX = 0;
	private int navY = 0;
	private boolean reloading;
	protected ProExpDialogFragment dialogBox;
	protected ViewGroup rootView;

	@Override
	@Nullable
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable final Bundle savedInstanceState)
	{
		rootView = (ViewGroup) inflater.inflate(getLayoutId(), container, false);
		onRootViewCreated(rootView, savedInstanceState);
		// Posting defers onRootViewAdded until after the view is attached and laid out, so sizes
		// are available there.
		rootView.post(new Runnable()
		{
			@Override
			public void run()
			{
				onRootViewAdded(rootView, savedInstanceState);
			}
		});
		return rootView;
	}

	/*** @return int resid for the layout.
	 */
	protected abstract int getLayoutId();

	/**
	 * Called by {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)} after the rootview is created.
	 * This method is invoked so that views can be bound to the root view.
	 *
	 * @param rootView           the root view
	 * @param savedInstanceState the saved instance state
	 */
	protected void onRootViewCreated(ViewGroup rootView, @Nullable Bundle savedInstanceState)
	{
	}

	/**
	 * <p>Called immediately after {@link #onRootViewCreated(ViewGroup, Bundle)} is called. It gets
	 * invoked in a {@link Runnable} via {@link View#post(Runnable)}</p>
	 *
	 * @param rootView           the root view
	 * @param savedInstanceState the saved instance state
	 */
	protected void onRootViewAdded(ViewGroup rootView, @Nullable Bundle savedInstanceState)
	{
		// do nothing
	}

	/*** Tells whether the transition animations should be applied on resume */
	protected boolean transition()
	{
		return true;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// handle the transition animation needed
		execTransitions();
	}

	protected int getNavX()
	{
		return navX;
	}

	protected int getNavY()
	{
		return navY;
	}

	/*** Used to set the error msg in a snackbar */
	protected void setError(String error)
	{
		setError(error, null, null);
	}

	/*** Used to set the error for a resource msg */
	protected void setError(int msg)
	{
		setError(msg, null);
	}

	protected void setError(int msg, View.OnClickListener clickListener)
	{
		setError(getString(msg), getString(R.string.try_again), clickListener);
	}

	protected void setError(String error, View.OnClickListener clickListener)
	{
		setError(error, getString(R.string.try_again), clickListener);
	}

	/**
	 * Sets and error onto the root view
	 *
	 * @param error         error to show
	 * @param btnText       button text to show
	 * @param clickListener action to take once they click the button
	 */
	protected void setError(String error, String btnText, View.OnClickListener clickListener)
	{
		if (rootView != null)
		{
			// Without an action the snackbar times out; with one it stays until the user acts or
			// it is replaced.
			Snackbar snackbar = Snackbar.make(rootView, error, clickListener == null ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_INDEFINITE);
			if (clickListener != null)
			{
				snackbar.setAction(btnText, clickListener);
			}
			snackbar.show();
		}
	}

	/*** Check that checks the permissions that are missing */
	protected String[] getMissingPerms(String... perms)
	{
		// With no activity every permission is reported missing, since none can be checked.
		if (getActivity() == null)
		{
			return perms;
		}
		List<String> list = new ArrayList<>();
		for (String perm : perms)
		{
			if (ContextCompat.checkSelfPermission(getActivity(), perm) != PackageManager.PERMISSION_GRANTED)
			{
				list.add(perm);
			}
		}
		// Returns null, not an empty array, when all are granted; callers test for null.
		return list.size() > 0 ? list.toArray(new String[0]) : null;
	}

	/***
	 * Sends out requests for the permissions in the parameter that are not already accepted.
	 * You must implement code in {@link #onRequestPermissionsResult(int, String[], int[])}
	 */
	public boolean requestAllPerms(int reqCode, String[] required, String[] optional)
	{
		// Optional permissions are requested only when some required one is missing; if all
		// required are granted, nothing is asked.
		String[] missingPerms = getMissingPerms(required);
		if (missingPerms == null)
		{
			return true;
		}
		else
		{
			List<String> perms = new ArrayList<>();
			Collections.addAll(perms, missingPerms);

			if (optional != null)
			{
				Collections.addAll(perms, optional);
			}
			requestPermissions(perms.toArray(new String[0]), reqCode);
			return false;
		}
	}

	protected void startActivityWithClipReveal(Intent intent, View view)
	{
		if (Build.VERSION.SDK_INT >= 21)
		{
			// Reveal starts from the view's centre and grows to its full width and height.
			ActivityOptionsCompat options = ActivityOptionsCompat
					.makeClipRevealAnimation(view, view.getWidth() / 2, view.getHeight() / 2,
							view.getWidth(), view.getHeight());

			startActivity(intent, options.toBundle());
		}
		else
		{
			startActivity(intent);
		}
	}

	@SafeVarargs
	protected final void startActivityWithSharedElements(Intent intent, Pair<View, String>... pairs)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(
					this.getActivity(), pairs);
			startActivity(intent, options.toBundle());
		}
		else
		{
			startActivity(intent);
		}
	}

	@SafeVarargs
	protected final void startActivityForResultWithSharedElements(Intent intent,
																  int requestCode, Pair<View, String>... pairs)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(
					this.getActivity(), pairs);
			startActivityForResult(intent, requestCode, options.toBundle());
		}
		else
		{
			startActivityForResult(intent, requestCode);
		}
	}

	protected void dismissDialog()
	{
		if (dialogBox != null && dialogBox.getDialog() != null && dialogBox.getDialog().isShowing())
		{
			dialogBox.dismiss();
		}
	}

	/***
	 * Used to finish the activity after an error dialog is shown. Preferably this should be used for
	 * indicating a serious error within the app.
	 */
	protected final void exitAfterDialog(int respCode, int errorResId)
	{
		exitAfterDialog(respCode, getString(errorResId));
	}

	protected ProExpDialogFragment getDialogBox()
	{
		if (dialogBox == null)
		{
			dialogBox = new ProExpDialogFragment().setButtons(ProExpDialogFragment.ButtonType.OK);
		}
		return dialogBox;
	}

	protected final void exitAfterDialog(int respCode, String error)
	{
		// A dialog fragment can only be shown safely while resumed; otherwise a toast is shown and
		// the activity finishes at once.
		if (isResumed())
		{
			getDialogBox().setText(getString(R.string.error), error)
					.setCanCancel(false).setOKText(getString(R.string.ok))
					.setDialogListener(new ProExpDialogFragment.DialogListener()
					{
						@Override
						public void onClick(ProExpDialogFragment.ButtonType button)
						{
							// Every button finishes the activity, and the dialog cannot be
							// cancelled, so the user must leave this screen.
							getActivity().finish();
						}
					}).show(getFragmentManager(), "PROEXP_ALERT_DIALOG");
		}
		else
		{
			Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
			getActivity().finish();
		}
	}

	/*** Reloads or recreates the current page. The reloading flag prevents the page from being
	 * recreated more than once */
	protected synchronized void reload(boolean overrideAnim)
	{
		// The flag is never reset here; recreate builds a new fragment instance, which starts with
		// it false.
		if (reloading)
		{
			return;
		}
		if (getActivity() != null)
		{
			reloading = true;
			getActivity().recreate();
		}
	}

	/*** Applies the transition animation according to the change in navigation position */
	private void execTransitions()
	{
		if (!transition())
		{
			return;
		}
		// X changes take priority over Y; both branches currently use the same fade animation.
		if (ProExpInstance.getOldNavX() != getNavX())
		{
			if (getNavX() > ProExpInstance.getOldNavX())
			{
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
			else
			{
				overridePendingTransition(R.anim.fade_in,
						R.anim.fade_out);
			}
		}
		else if (ProExpInstance.getOldNavY() != getNavY())
		{
			if (getNavY() > ProExpInstance.getOldNavY())
			{
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
			else
			{
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		}
		// Stored globally so the next screen to resume compares against this one's position.
		ProExpInstance.setOldNavX(getNavX());
		ProExpInstance.setOldNavY(getNavY());
	}

	protected void overridePendingTransition(int enter, int exit)
	{
		if (getActivity() != null)
		{
			getActivity().overridePendingTransition(enter, exit);
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Prevents a showing dialog from outliving the fragment.
		dismissDialog();
	}
}
