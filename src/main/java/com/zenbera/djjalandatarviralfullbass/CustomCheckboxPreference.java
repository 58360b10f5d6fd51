/*
 * A CheckBoxPreference whose title can wrap onto several lines: after the standard binding it
 * turns off single-line mode on the android.R.id.title view, and each constructor simply passes
 * its arguments to the matching CheckBoxPreference constructor.
 */
package com.zenbera.djjalandatarviralfullbass;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
	public CustomCheckboxPreference(Context context) {
		super(context);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs,int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public final void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
		final TextView title = (TextView) holder.findViewById(android.R.id.title);
		// A layout with no view of that id is left exactly as the standard binding set it.
		if (title != null) {
			title.setSingleLine(false);
		}
	}
}
