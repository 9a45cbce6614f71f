package com.calbetro.zagolive.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.adaptar.HomePagerAdapter;
import com.calbetro.zagolive.network.AppConfigManager;
import com.calbetro.zagolive.widget.NoticeBar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

/**
 * Home tab: the six room and people feeds under a tab strip (HomePagerAdapter's order), the search
 * button, the scrolling notice and the banner and agency sliders.
 */
public class Home_Fragment extends Fragment {

    private static final int[] TITLES = {R.string.tab_all, R.string.tab_video, R.string.tab_pk,
            R.string.tab_audio, R.string.tab_online, R.string.tab_following};
    /** How old the app config may be before the notice asks for it again. */
    private static final long NOTICE_MAX_AGE_MS = 5 * 60_000L;

    private ViewPager2 pager;
    private NoticeBar notice;
    private HomeSliders sliders;
    /** The feed to show; kept until the pager exists. */
    private int page;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home_, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pager = view.findViewById(R.id.homeViewPagerId);
        pager.setAdapter(new HomePagerAdapter(this));
        new TabLayoutMediator(view.findViewById(R.id.homeTabLayoutId), pager,
                (tab, position) -> tab.setText(TITLES[position])).attach();
        pager.setCurrentItem(page, false);

        view.findViewById(R.id.searchId).setOnClickListener(v -> SearchSheet.show(requireContext()));
        notice = view.findViewById(R.id.noticeBarId);
        sliders = new HomeSliders(view.findViewById(R.id.bannerPagerId), view.findViewById(R.id.agencyPagerId));
    }

    /** Shows feed index (0 All … 5 Following); before the view exists it is shown once it does. */
    public void showPage(int index) {
        page = index;
        if (pager != null) pager.setCurrentItem(index, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        sliders.load();
        sliders.start();
        AppConfigManager config = AppConfigManager.get(requireContext());
        config.refreshIfStale(NOTICE_MAX_AGE_MS, c -> {
            if (notice != null) notice.apply(config);
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // No slide timers while the tab is hidden or the app is in the background.
        sliders.stop();
    }

    @Override
    public void onDestroyView() {
        pager = null;
        notice = null;
        super.onDestroyView();
    }
}
