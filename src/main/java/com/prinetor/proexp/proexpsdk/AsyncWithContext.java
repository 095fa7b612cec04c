package com.prinetor.proexp.proexpsdk;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * Simple base async task that contains a context that is wrapped in a weak reference.
 * This weak reference would prevent memory leaks on the context.
 *
 * @param <T1> generic type 1
 * @param <T2> generic type 2
 * @param <T3> generic type 3
 */
public abstract class AsyncWithContext<T1, T2, T3> extends AsyncTask<T1, T2, T3>
{

	private final WeakReference<Context> context;

	public AsyncWithContext(Context context)
	{
		this.context = new WeakReference<>(context);
	}

	public boolean isValidContext()
	{
		// Only a live, not destroyed Activity counts as valid; a plain Context or a collected
		// reference is rejected.
		return context.get() != null && context.get() instanceof Activity && !((Activity) context.get()).isDestroyed();
	}
}
