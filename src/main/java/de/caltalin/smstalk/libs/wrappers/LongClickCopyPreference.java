/*
 * A preference that, when long-clicked and built with copying enabled, hands its title text to a
 * listener supplied by the caller.
 */
package de.caltalin.smstalk.libs.wrappers;

import android.content.Context;
import android.preference.Preference;
import android.view.View;

public class LongClickCopyPreference extends Preference implements View.OnLongClickListener
{
    public static interface CopyListener
    {
        public void onCopy(String text);
    }

    private final boolean copyEnabled;
    private final CopyListener listener;

    public LongClickCopyPreference(Context context, boolean copyEnabled, CopyListener listener)
    {
        super(context);

        this.copyEnabled = copyEnabled;
        this.listener = listener;
    }

    @Override
    public boolean onLongClick(View v)
    {
        if (copyEnabled)
        {
            listener.onCopy(getTitle().toString());
            // Returning true consumes the long click. Returning false lets the view handle it
            // normally.
            return true;
        }
        return false;
    }

}
