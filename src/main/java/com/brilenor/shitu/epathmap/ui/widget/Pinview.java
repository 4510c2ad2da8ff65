/*
 * Single-line field that caps typed or pasted text at four characters; getValue may return fewer
 * than four.
 */
package com.brilenor.shitu.epathmap.ui.widget;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 四位组号的输入框
 */
public class Pinview extends EditText {
    private static final int PIN_LENGTH = 4;

    public Pinview(Context context, AttributeSet attrs) {
        super(context, attrs);
        // setFilters replaces the whole filter array, so a maxLength or other filter set in layout
        // XML is dropped.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(PIN_LENGTH)});
        setSingleLine();
    }

    public String getValue() {
        return getText().toString();
    }

    public void clearValue() {
        setText("");
    }
}
