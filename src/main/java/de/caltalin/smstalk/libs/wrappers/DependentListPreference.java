/*
 * A list preference that disables its dependents unless its value equals a configured value, or,
 * when inverted, while it equals that value. Both settings come from the DependentListPreference
 * styleable attributes. setValue notifies dependents when the value changes.
 */
package de.caltalin.smstalk.libs.wrappers;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;

import de.caltalin.smstalk.R;

public class DependentListPreference extends ListPreference
{
    private String disableValue = "";
    private boolean invertDependency = false;

    public DependentListPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DependentListPreference);
            // Index 0 is the disable value and index 1 the invert flag. getString may return null,
            // which TextUtils.equals below accepts.
            disableValue = a.getString(0);
            invertDependency = a.getBoolean(1, false);
            a.recycle();
        }
    }

    public DependentListPreference(Context context)
    {
        this(context, null);
    }

    @Override
    public void setValue(String value)
    {
        String oldValue = getValue();
        super.setValue(value);

        // Only a real change calls notifyDependencyChange, so setting the same value again leaves
        // dependents alone.
        if (!value.equals(oldValue))
            notifyDependencyChange(shouldDisableDependents());
    }

    @Override
    public boolean shouldDisableDependents()
    {
        boolean parent = super.shouldDisableDependents();

        // Example: with disableValue "on" and no inversion, the value "off" gives true. With
        // inversion, only "on" disables.
        boolean disabled = !TextUtils.equals(getValue(), disableValue);
        if (invertDependency)
            disabled = !disabled;

        return parent || disabled;
    }

}
