/*
 * Edits a preference as decimal text but stores it as a float, converting in both directions.
 */
package com.dorraren.preferences;

import android.content.Context;
import android.preference.EditTextPreference;
import android.text.InputType;
import android.util.AttributeSet;

public class FloatEditTextPreference
        extends EditTextPreference
{
    /**
     * This constructor keeps the default text input type; the other two limit the keyboard to
     * numbers with a decimal point.
     */
    public FloatEditTextPreference(Context context)
    {
        super(context);
    }


    public FloatEditTextPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        getEditText().setInputType( InputType.TYPE_CLASS_NUMBER |
                                    InputType.TYPE_NUMBER_FLAG_DECIMAL );
    }


    public FloatEditTextPreference(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        getEditText()
                .setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    }


    @Override
    protected String getPersistedString(String defaultReturnValue)
    {
        // The default string passed in is ignored; when nothing is stored the result is "-1.0".
        return String.valueOf(getPersistedFloat(-1f));
    }


    @Override
    protected boolean persistString(String value)
    {
        try
        {
            // Text "2.5" stores 2.5f, while text that fails to parse, such as "abc", stores 0.0
            // instead of keeping the old value.
            return persistFloat(Float.valueOf(value));
        }
        catch (NumberFormatException e)
        {
            return persistFloat(0f);
        }
    }
}
