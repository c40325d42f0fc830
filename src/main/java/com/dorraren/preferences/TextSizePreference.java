/*
 * Clamps a float size in two places: when the dialog's text is stored through persistString, and
 * on each edit of the field, where the clamped size goes to the listener without being stored.
 * Until setMinValue and setMaxValue are called, the range is 0 to Float.MAX_VALUE.
 */
package com.dorraren.preferences;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

/**
 * A FloatEditTextPreference for a text size, kept between a minimum and a maximum. While the user
 * types, each size that parses is handed to the listener, limited the same way.
 */
public class TextSizePreference
        extends FloatEditTextPreference
        implements TextWatcher
{
    public interface OnTextSizeChangedListener
    {
        void onTextSizeChanged(float value);
    }

    private float minValue = 0f;
    private float maxValue = Float.MAX_VALUE;
    private OnTextSizeChangedListener listener;


    public TextSizePreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        getEditText().addTextChangedListener(this);
    }


    public void setMinValue(float value)
    {
        minValue = value;
    }


    public void setMaxValue(float value)
    {
        maxValue = value;
    }


    public void setOnTextSizeChangedListener(OnTextSizeChangedListener listener)
    {
        this.listener = listener;
    }


    private float limit(float value)
    {
        // For example, with limits 6 and 26, "3" becomes 6 and "200" becomes 26.
        return Math.max(minValue, Math.min(maxValue, value));
    }


    @Override
    protected boolean persistString(String value)
    {
        try
        {
            return persistFloat(limit(Float.valueOf(value)));
        }
        catch (NumberFormatException e)
        {
            // Text that is not a number, such as "" or ".", is stored as the minimum.
            return persistFloat(minValue);
        }
    }


    @Override
    public void afterTextChanged(Editable text)
    {
        if (listener != null)
        {
            try
            {
                // Nothing is stored here; the text is persisted only when the dialog closes with
                // OK.
                listener.onTextSizeChanged(limit(Float.valueOf(text.toString())));
            }
            catch (NumberFormatException e)
            {
                // Nothing to show until the text is a number.
            }
        }
    }


    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after)
    {
    }


    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count)
    {
    }
}
