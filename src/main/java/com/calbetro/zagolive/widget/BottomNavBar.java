/*
 * Builds a LinearLayout whose background is a NotchedBarDrawable it creates itself, and copies
 * each styled attribute that is present onto that drawable; no setter is called for an absent
 * attribute. The top padding is then raised by the drawable's notch depth, so the depth must be
 * applied before that padding step runs. The padding is computed once, so a depth changed later
 * through getBarBackground does not move the contents. At layout time the child named by
 * navNotchChild gets a vertical translation computed from the drawable's notch center.
 */
package com.calbetro.zagolive.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.calbetro.zagolive.R;

/**
 * The notched bottom bar: a horizontal layout drawn over a
 * {@link NotchedBarDrawable}. Its contents are pushed down by the notch depth,
 * and the optional {@code app:navNotchChild} is shifted vertically so its
 * center lands on the notch center.
 */
public class BottomNavBar extends LinearLayout {

    /**
     * Created once per bar and returned by getBarBackground, so outside changes act on the same
     * drawable that is set as the background.
     */
    private final NotchedBarDrawable background;
    /**
     * Resource id of the child to align with the notch; it stays 0 when the attribute or the attrs
     * are missing, and 0 turns off the translation in onLayout.
     */
    private int notchChildId;

    public BottomNavBar(Context context) { this(context, null); }
    public BottomNavBar(Context context, AttributeSet attrs) { this(context, attrs, 0); }

    public BottomNavBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        background = new NotchedBarDrawable(context);

        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.BottomNavBar);
            // The last argument picks the drawable setter inside applyIfPresent: 0 depth, 1 notch
            // radius, 2 fillet, 3 top corner, 4 bottom corner, and any other value stroke width.
            applyIfPresent(ta, R.styleable.BottomNavBar_navNotchDepth, 0);
            applyIfPresent(ta, R.styleable.BottomNavBar_navNotchRadius, 1);
            applyIfPresent(ta, R.styleable.BottomNavBar_navNotchFillet, 2);
            applyIfPresent(ta, R.styleable.BottomNavBar_navTopCorner, 3);
            applyIfPresent(ta, R.styleable.BottomNavBar_navBottomCorner, 4);
            applyIfPresent(ta, R.styleable.BottomNavBar_navStrokeWidth, 5);
            if (ta.hasValue(R.styleable.BottomNavBar_navFillColor)) {
                background.setFillColor(
                        ta.getColor(R.styleable.BottomNavBar_navFillColor, 0));
            }
            // When either stroke color is set, both are passed together, and the missing one falls
            // back to its hard-coded color.
            if (ta.hasValue(R.styleable.BottomNavBar_navStrokeTopColor)
                    || ta.hasValue(R.styleable.BottomNavBar_navStrokeBottomColor)) {
                background.setStrokeColors(
                        ta.getColor(R.styleable.BottomNavBar_navStrokeTopColor, 0xFF3B383A),
                        ta.getColor(R.styleable.BottomNavBar_navStrokeBottomColor, 0xFF0B0710));
            }
            notchChildId = ta.getResourceId(R.styleable.BottomNavBar_navNotchChild, 0);
            ta.recycle();
        }

        setBackground(background);
        // Keep the contents below the notch protrusion.
        setPadding(getPaddingLeft(),
                getPaddingTop() + Math.round(background.getNotchDepth()),
                getPaddingRight(), getPaddingBottom());
        // Lets children that are drawn or translated into the padding above them stay visible,
        // which the upward-shifted notch child needs.
        setClipToPadding(false);
    }

    /**
     * Returns early for an absent attribute so the drawable keeps its current value; getDimension
     * returns pixels already converted from dp or sp.
     */
    private void applyIfPresent(TypedArray ta, int index, int which) {
        if (!ta.hasValue(index)) return;
        float px = ta.getDimension(index, 0);
        switch (which) {
            case 0: background.setNotchDepth(px); break;
            case 1: background.setNotchRadius(px); break;
            case 2: background.setFilletRadius(px); break;
            case 3: background.setTopCorner(px); break;
            case 4: background.setBottomCorner(px); break;
            default: background.setStrokeWidth(px); break;
        }
    }

    public NotchedBarDrawable getBarBackground() { return background; }

    /**
     * Moves the notch child so its vertical center lands on the notch center.
     * Measured geometry stays untouched; only the translation changes.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (notchChildId == 0) return;
        // findViewById searches the whole subtree, so the parent check limits the shift to a
        // direct child.
        View notchChild = findViewById(notchChildId);
        if (notchChild == null || notchChild.getParent() != this) return;

        // Example: a child laid out from top 20 to bottom 80 has a center of 50; with a notch
        // center of 30 it is translated by -20, which moves it up without changing its layout
        // bounds.
        float centerOnBar = (notchChild.getTop() + notchChild.getBottom()) / 2f;
        notchChild.setTranslationY(background.getNotchCenterY() - centerOnBar);
    }
}
