/*
 * Shows the store screen's layout inside a bottom-sheet dialog fragment, with five tabs in a
 * horizontal strip above a ViewPager2 whose pages come from StoreTabAdapter. onCreateView inflates
 * the layout, finds the views, attaches the adapter and page callback, sets click listeners, and
 * then styles tab 0. Taps and swipes both go through the pager: a tap sets the current item, and
 * the page callback calls updateTabUI, which restyles every label and scrolls the chosen tab
 * toward the middle of the strip. Tab and label views that the layout lacks stay null and are
 * skipped.
 */
package com.calbetro.zagolive.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.adaptar.StoreTabAdapter;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * BottomSheet wrapper for Store Activity
 */
public class StoreBottomSheetDialogFragment extends BottomSheetDialogFragment {

    private Context context;
    private HorizontalScrollView horizontalScrollView;
    private LinearLayout frameTab, vehiclesTab, chatBubbleTab, roomLockTab, themeTab;
    private TextView frameTxt, vehiclesTxt, chatBubbleTxt, roomLockTxt, themeTxt;
    private ViewPager2 viewPager;
    private ImageView backButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run before the dialog is created, which is why it is called in onCreate
        // rather than in onCreateView.
        setStyle(BottomSheetDialogFragment.STYLE_NORMAL, R.style.BottomSheetDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The activity layout is reused; its root with id main, when present, gets the sheet
        // background.
        View view = inflater.inflate(R.layout.activity_store, container, false);

        context = requireContext();

        View mainView = view.findViewById(R.id.main);
        if (mainView != null) {
            mainView.setBackgroundResource(R.drawable.bottom_sheet_black_bg);
        }

        initUI(view);
        setupViewPager();
        setupClickListeners();

        // Styles the first tab directly so the labels are set before any page change arrives.
        updateTabUI(0); // Open first tab by default
        return view;
    }

    private void initUI(View view) {
        backButton = view.findViewById(R.id.backButtonId);
        viewPager = view.findViewById(R.id.viewPager);
        horizontalScrollView = view.findViewById(R.id.horizontalScrollViewId);

        frameTab = view.findViewById(R.id.frameTab);
        vehiclesTab = view.findViewById(R.id.vehiclesTab);
        chatBubbleTab = view.findViewById(R.id.chatBubbleTab);
        roomLockTab = view.findViewById(R.id.roomLockTab);
        themeTab = view.findViewById(R.id.themeTab);

        frameTxt = view.findViewById(R.id.frameTxt);
        vehiclesTxt = view.findViewById(R.id.vehiclesTxt);
        chatBubbleTxt = view.findViewById(R.id.chatBubbleTxt);
        roomLockTxt = view.findViewById(R.id.roomLockTxt);
        themeTxt = view.findViewById(R.id.themeTxt);
    }

    private void setupViewPager() {
        // Tab taps pass the indices 0 to 4 straight to setCurrentItem, so they index this
        // adapter's pages.
        StoreTabAdapter adapter = new StoreTabAdapter(this);
        viewPager.setAdapter(adapter);

        // Swipes and taps both end in this callback, so the tab strip always follows the visible
        // page.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                updateTabUI(position);
            }
        });
    }

    private void setupClickListeners() {
        if (backButton != null) {
            backButton.setOnClickListener(v -> dismiss());
        }

        if (frameTab != null) {
            // These indices must match the cases in updateTabUI and the adapter's page order.
            frameTab.setOnClickListener(v -> viewPager.setCurrentItem(0));
        }
        if (vehiclesTab != null) {
            vehiclesTab.setOnClickListener(v -> viewPager.setCurrentItem(1));
        }
        if (chatBubbleTab != null) {
            chatBubbleTab.setOnClickListener(v -> viewPager.setCurrentItem(2));
        }
        if (roomLockTab != null) {
            roomLockTab.setOnClickListener(v -> viewPager.setCurrentItem(3));
        }
        if (themeTab != null) {
            themeTab.setOnClickListener(v -> viewPager.setCurrentItem(4));
        }
    }

    /**
     * All five labels are reset before one is selected. A position outside 0 to 4 leaves every
     * label unselected and skips the scroll.
     */
    private void updateTabUI(int position) {
        // Reset visuals
        resetTab(frameTxt);
        resetTab(vehiclesTxt);
        resetTab(chatBubbleTxt);
        resetTab(roomLockTxt);
        resetTab(themeTxt);

        LinearLayout selectedTab = null;

        switch (position) {
            case 0:
                selectTab(frameTxt);
                selectedTab = frameTab;
                break;
            case 1:
                selectTab(vehiclesTxt);
                selectedTab = vehiclesTab;
                break;
            case 2:
                selectTab(chatBubbleTxt);
                selectedTab = chatBubbleTab;
                break;
            case 3:
                selectTab(roomLockTxt);
                selectedTab = roomLockTab;
                break;
            case 4:
                selectTab(themeTxt);
                selectedTab = themeTab;
                break;
        }

        // Center the selected tab in the scroll view
        if (selectedTab != null && horizontalScrollView != null) {
            centerTabInScrollView(selectedTab);
        }
    }

    /**
     * Posted so it runs after layout, when the widths and on-screen positions are known.
     */
    private void centerTabInScrollView(LinearLayout tab) {
        tab.post(() -> {
            if (horizontalScrollView == null) return;

            int[] tabLocation = new int[2];
            tab.getLocationOnScreen(tabLocation);

            int[] scrollViewLocation = new int[2];
            horizontalScrollView.getLocationOnScreen(scrollViewLocation);

            int tabCenter = tabLocation[0] + tab.getWidth() / 2;
            int scrollViewCenter = scrollViewLocation[0] + horizontalScrollView.getWidth() / 2;
            int scrollX = horizontalScrollView.getScrollX();

            // For example, with the tab centre at 700 px on screen, the strip centre at 540 and
            // scrollX at 100, the target is 260. That scrolls 160 px further and brings the tab to
            // the middle.
            int targetScrollX = tabCenter - scrollViewCenter + scrollX;

            horizontalScrollView.smoothScrollTo(targetScrollX, 0);
        });
    }

    private void selectTab(TextView textView) {
        if (textView == null) return;
        textView.setTypeface(null, android.graphics.Typeface.BOLD);
        textView.setTextColor(getResources().getColor(R.color.black));
        textView.setBackgroundResource(R.drawable.bg_selected_tab);

        // Only the selected label gets padding, giving its background room; resetTab sets the
        // padding back to zero.
        int horizontalPadding = getResources().getDimensionPixelSize(R.dimen._15sdp);
        int topPadding = getResources().getDimensionPixelSize(R.dimen._3sdp);
        int bottomPadding = getResources().getDimensionPixelSize(R.dimen._5sdp);

        textView.setPadding(horizontalPadding, topPadding, horizontalPadding, bottomPadding);

        // Apply text gradient for selected tab
        textView.post(() -> {
            float textWidth = textView.getPaint().measureText(textView.getText().toString());
            android.graphics.Shader textShader = new android.graphics.LinearGradient(
                    0, 0, textWidth, 0,
                    new int[]{
                            getResources().getColor(R.color.black),
                            getResources().getColor(R.color.black)
                    },
                    null,
                    android.graphics.Shader.TileMode.CLAMP
            );
            textView.getPaint().setShader(textShader);
            textView.invalidate();
        });
    }

    private void resetTab(TextView textView) {
        if (textView == null) return;
        textView.setTypeface(null, android.graphics.Typeface.NORMAL);
        textView.setTextColor(getResources().getColor(R.color.body_text));
        textView.setBackgroundResource(android.R.color.transparent);
        // Clears the padding and background that selectTab added.
        textView.setPadding(0, 0, 0, 0);

        // Apply text gradient for unselected tab
        textView.post(() -> {
            float textWidth = textView.getPaint().measureText(textView.getText().toString());
            android.graphics.Shader textShader = new android.graphics.LinearGradient(
                    0, 0, textWidth, 0,
                    new int[]{
                            getResources().getColor(R.color.body_text),
                            getResources().getColor(R.color.body_text)
                    },
                    null,
                    android.graphics.Shader.TileMode.CLAMP
            );
            textView.getPaint().setShader(textShader);
            textView.invalidate();
        });
    }
}
