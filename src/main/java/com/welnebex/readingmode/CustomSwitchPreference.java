/*
 * A SwitchPreference that adds no behaviour of its own. Each constructor passes its arguments to
 * the matching SwitchPreference constructor, so the class can be built in code or inflated from
 * XML, with or without a default style.
 */
package com.welnebex.readingmode;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;

public class CustomSwitchPreference extends SwitchPreference
{
    public CustomSwitchPreference(Context context)
    {
        super(context);
    }

    public CustomSwitchPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CustomSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }
}
