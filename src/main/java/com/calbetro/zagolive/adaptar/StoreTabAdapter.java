/*
 * Supplies the store's five tab pages to a ViewPager2, creating the frame, vehicles, chat bubble,
 * room lock and theme fragments for positions 0 to 4. The state adapter creates a fresh fragment
 * for each page it needs.
 */
package com.calbetro.zagolive.adaptar;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.calbetro.zagolive.fragment.Store_Chat_bubble_Fragment;
import com.calbetro.zagolive.fragment.Store_Frame_Fragment;
import com.calbetro.zagolive.fragment.Store_Room_lock_Fragment;
import com.calbetro.zagolive.fragment.Store_Theme_Fragment;
import com.calbetro.zagolive.fragment.Store_Vehicles_Fragment;

public class StoreTabAdapter extends FragmentStateAdapter {

    public StoreTabAdapter(@NonNull FragmentActivity fragmentActivity) {
        super(fragmentActivity);
    }

    public StoreTabAdapter(@NonNull Fragment fragment) {
        super(fragment);
    }

    @Override
    public Fragment createFragment(int position) {
        // Any position outside 0 to 4 gets the frame page.
        switch (position) {
            case 0:
                return new Store_Frame_Fragment();
            case 1:
                return new Store_Vehicles_Fragment();
            case 2:
                return new Store_Chat_bubble_Fragment();
            case 3:
                return new Store_Room_lock_Fragment();
            case 4:
                return new Store_Theme_Fragment();
            default:
                return new Store_Frame_Fragment();
        }
    }

    @Override
    public int getItemCount() {
        // The count is fixed, so the pager only asks for positions 0 to 4.
        return 5;
    }
}
