/*
 * A RelativeLayout that inflates its own row layout and becomes clickable and focusable with a row
 * background. The constructor applies the XML attributes once, and the setters change the same
 * views later. setValue shows the value text only when it is non-empty.
 */
package com.calbetro.zagolive.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.calbetro.zagolive.R;

/**
 * One tappable settings row: icon, title, an optional current value and a trailing
 * arrow, configured from XML attributes.
 */
public class SettingsRow extends RelativeLayout {

    private final ImageView icon;
    private final TextView title;
    private final TextView value;
    private final ImageView arrow;

    public SettingsRow(Context context) {
        this(context, null);
    }

    public SettingsRow(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SettingsRow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(R.layout.view_settings_row, this, true);

        icon = findViewById(R.id.rowIconId);
        title = findViewById(R.id.rowTitleId);
        value = findViewById(R.id.rowValueId);
        arrow = findViewById(R.id.rowArrowId);
        setClickable(true);
        setFocusable(true);
        setBackgroundResource(R.drawable.settings_row_bg);

        // Without attributes the inflated layout is kept as it is, including the value view's
        // visibility.
        if (attrs == null) return;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SettingsRow);
        try {
            int iconRes = a.getResourceId(R.styleable.SettingsRow_rowIcon, 0);
            if (iconRes != 0) icon.setImageResource(iconRes);

            CharSequence text = a.getText(R.styleable.SettingsRow_rowTitle);
            if (text != null) title.setText(text);

            CharSequence valueText = a.getText(R.styleable.SettingsRow_rowValue);
            // Called even when the attribute is missing, so a row without rowValue starts with the
            // value hidden.
            setValue(valueText);

            // 0 stands for an unset colour and leaves the layout's title colour in place.
            int color = a.getColor(R.styleable.SettingsRow_rowTitleColor, 0);
            if (color != 0) title.setTextColor(color);

            // The arrow is shown unless rowArrow is false.
            arrow.setVisibility(a.getBoolean(R.styleable.SettingsRow_rowArrow, true) ? VISIBLE : GONE);
        } finally {
            a.recycle();
        }
    }

    public void setTitle(@StringRes int resId) {
        title.setText(resId);
    }

    public void setTitle(CharSequence text) {
        title.setText(text);
    }

    public void setIcon(int resId) {
        icon.setImageResource(resId);
    }

    public void setValue(CharSequence text) {
        // Null and "" both hide the value view; the old text stays in it but is not visible.
        boolean show = text != null && text.length() > 0;
        value.setVisibility(show ? VISIBLE : GONE);
        if (show) value.setText(text);
    }

    public void setArrowVisible(boolean visible) {
        arrow.setVisibility(visible ? VISIBLE : GONE);
    }
}
