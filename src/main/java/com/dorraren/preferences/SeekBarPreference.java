/*
 * Builds a fresh SeekBar with a maximum of 100 each time the dialog opens, starting at the stored
 * value, and on OK stores its progress if the change listener agrees.
 */
package com.dorraren.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

/**
 * Stores an int from 0 to 100, chosen on a seek bar in its dialog.
 */
public class SeekBarPreference
        extends DialogPreference
{
    private int value;
    private SeekBar seekBar;


    public SeekBarPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }


    @Override
    protected Object onGetDefaultValue(TypedArray a, int index)
    {
        // An XML default that is missing reads as 0.
        return a.getInt(index, 0);
    }


    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
    {
        // Without a persisted value, the XML default is stored at once; with one, the field's
        // initial 0 is only the fallback.
        value = restoreValue ? getPersistedInt(value) : (Integer) defaultValue;
        if (!restoreValue)
            persistInt(value);
    }


    @Override
    protected View onCreateDialogView()
    {
        seekBar = new SeekBar(getContext());
        seekBar.setMax(100);
        seekBar.setProgress(value);
        return seekBar;
    }


    @Override
    protected void onDialogClosed(boolean positiveResult)
    {
        if (positiveResult && callChangeListener(seekBar.getProgress()))
        {
            value = seekBar.getProgress();
            persistInt(value);
        }
    }
}
