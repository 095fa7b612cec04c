package com.prinetor.proexp.proexpsdk;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

/**
 * A Changed EditText that delays the change callback when text is changed. There is also a
 * listener that will return the string after the delay is finished. This comes in handy where the
 * user is typing a search parameter and certain lag time is needed to finish typing. In addition,
 * every 4th text change will bypass the delay and initiate a callback.
 * So it may eliminate 3 changes with a single delay and execute immediately on the 4th.
 *
 */

public class ChangedEditText extends AppCompatEditText
{

	private Runnable textChangedCallBack;
	private ChangedEditText.OnChange onChange;
	private long delayInMillis = 700;

	public ChangedEditText(Context context)
	{
		super(context);
		initEditText(context);
	}

	public ChangedEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initEditText(context);
	}

	public ChangedEditText(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		initEditText(context);
	}

	public void setOnChange(OnChange onChange)
	{
		this.onChange = onChange;
	}

	public void setDelayInMillis(long millis)
	{
		this.delayInMillis = millis;
	}

	private void initEditText(Context context)
	{
		addTextChangedListener(getTextChangeListener());
	}

	public interface OnChange
	{
		void changed(String text);
	}

	private TextWatcher getTextChangeListener()
	{
		return new TextWatcher()
		{
			// Counts every text change over the watcher's lifetime, not per burst of typing.
			int changes;

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{ // noop
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				if (textChangedCallBack != null)
				{
					// Each change cancels the pending callback, so only the last change of a pause
					// fires after the delay.
					removeCallbacks(textChangedCallBack);
				}

				// Every fourth change fires immediately, e.g. changes 3, 7 and 11, so fast typing
				// still reports at least every four keystrokes.
				if (changes % 4 == 3)
				{
					fireChanged();
				}
				else
				{
					if (textChangedCallBack == null)
					{
						textChangedCallBack = new Runnable()
						{
							@Override
							public void run()
							{
								fireChanged();
							}
						};
					}
					postDelayed(textChangedCallBack, delayInMillis);
				}
				changes++;
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}
		};
	}

	private void fireChanged()
	{
		if (onChange != null)
		{
			// Reports the current text when fired, not the text at the time of the change that
			// scheduled it.
			onChange.changed(getText().toString());
		}
	}
}
