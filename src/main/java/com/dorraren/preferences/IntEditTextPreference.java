/*
 * Lets an EditTextPreference keep an int: the field accepts signed numbers, reads turn the stored
 * int back into text, and writes parse the text before storing it.
 */
package com.dorraren.preferences;

import android.content.Context;
import android.preference.EditTextPreference;
import android.text.InputType;
import android.util.AttributeSet;

/**
 * Holds the text as an int preference, in the manner of FloatEditTextPreference.
 */
public class IntEditTextPreference
        extends EditTextPreference
{
    public IntEditTextPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
    }


    @Override
    protected String getPersistedString(String defaultReturnValue)
    {
        // The default passed in is not used; with nothing stored, the text shown is "-1".
        return String.valueOf(getPersistedInt(-1));
    }


    @Override
    protected boolean persistString(String value)
    {
        try
        {
            // Text that does not parse as an int, such as "" or "-", is stored as 0.
            return persistInt(Integer.valueOf(value));
        }
        catch (NumberFormatException e)
        {
            return persistInt(0);
        }
    }
}
