/*
 * A checkbox preference whose title can wrap over several lines, because single-line mode is
 * turned off on the title view each time it is bound.
 */
package com.lormerel.rapklash;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference 
      extends CheckBoxPreference 
    {

    public CustomCheckboxPreference(Context context) 
        { super(context); }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) 
        { super(context, attrs); }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, 
                              int defStyle) 
        {   super(context, attrs, defStyle); }
    
    public CustomCheckboxPreference(Context context, AttributeSet attrs, 
                             int defStyle, int defStyleRes) 
        {  super(context, attrs, defStyle, defStyleRes); }
    
    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) 
        {
        // Called first, so the superclass binds the view before the title's line mode is changed.
        super.onBindViewHolder(holder);  
        TextView tv = (TextView) holder.findViewById(android.R.id.title);
        // Skipped when the bound layout has no view with the platform title ID.
        if(tv != null) { tv.setSingleLine(false); }
        }

    }
