/*
 * Supplies six tab pages to a ViewPager2, creating a new fragment instance whenever the pager asks
 * for a position. FragmentStateAdapter keeps and restores fragment state itself, so createFragment
 * only has to construct. The count is fixed at 6, so positions run from 0 to 5, and the default
 * branch returns the same fragment type as position 0.
 */
package com.calbetro.zagolive.adaptar;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.calbetro.zagolive.fragment.PK_Battle_Fragment;
import com.calbetro.zagolive.fragment.Top_All_Fragment;
import com.calbetro.zagolive.fragment.Top_Audio_Fragment;
import com.calbetro.zagolive.fragment.Top_Following_Fragment;
import com.calbetro.zagolive.fragment.Top_Online_Fragment;
import com.calbetro.zagolive.fragment.Top_Video_Fragment;

public class HomePagerAdapter extends FragmentStateAdapter {

    // 0 All, 1 Video, 2 PK, 3 Audio, 4 Online, 5 Following
    public HomePagerAdapter(@NonNull Fragment fragment) {
        super(fragment);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        switch (position) {
            case 0: return new Top_All_Fragment();
            case 1: return new Top_Video_Fragment();
            case 2: return new PK_Battle_Fragment();
            case 3: return new Top_Audio_Fragment();
            case 4: return new Top_Online_Fragment();
            case 5: return new Top_Following_Fragment();
            default: return new Top_All_Fragment();
        }
    }

    @Override
    public int getItemCount() {
        // Has to match the six cases in createFragment; a count above six without new cases would
        // show the fallback page for the extra positions.
        return 6;
    }
}
