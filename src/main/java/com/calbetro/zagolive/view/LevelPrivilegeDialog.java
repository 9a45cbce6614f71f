/*
 * Builds a dialog that pages through Item entries with a ViewPager2 and a row of dots. show
 * inflates the layout, sizes the window, attaches the Pages adapter, adds one dot per item and
 * keeps the selected dot in step with the current page. Pages binds each item's art, title,
 * description and optional reward text.
 */
package com.calbetro.zagolive.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.utils.SvgImage;
import com.bumptech.glide.Glide;

import java.util.List;

/**
 * The level-privilege viewer: a dialog of pages (art + name + description) opened on a
 * given page, with page dots underneath.
 */
public final class LevelPrivilegeDialog {

    private LevelPrivilegeDialog() {
    }

    /** One page of the pager; {@code image} is a drawable resource id. */
    public static final class Item {
        /**
         * title and desc are passed to TextView.setText as string resource ids.
         */
        public final int image;
        public final int title;
        public final int desc;
        /** Server-provided art (SVG or raster); wins over {@code image} when set. */
        final String imageUrl;
        /** Server-provided reward line; shown under desc when set. */
        final String reward;

        public Item(int image, int title, int desc) {
            this(image, title, desc, null, null);
        }

        public Item(int image, int title, int desc, String imageUrl, String reward) {
            this.image = image;
            this.title = title;
            this.desc = desc;
            this.imageUrl = imageUrl;
            this.reward = reward;
        }
    }

    /**
     * @param startIndex the page to open on
     */
    public static void show(Context context, List<Item> items, int startIndex) {
        // An empty list returns before any dialog is built.
        if (items.isEmpty()) return;
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View root = LayoutInflater.from(context).inflate(R.layout.dialog_level_privilege, null);
        dialog.setContentView(root);
        dialog.setCanceledOnTouchOutside(true);

        Window window = dialog.getWindow();
        if (window != null) {
            // The transparent background keeps the default dialog frame from showing behind the
            // layout. The width is the screen width minus the margin on each side, so a 1080 px
            // screen with a 40 px margin gives 1000 px.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            int margin = context.getResources().getDimensionPixelSize(R.dimen._20sdp);
            window.setLayout(context.getResources().getDisplayMetrics().widthPixels - margin * 2,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        ViewPager2 pager = root.findViewById(R.id.privilegePagerId);
        LinearLayout dots = root.findViewById(R.id.privilegeDotsId);
        pager.setAdapter(new Pages(items));

        // One dot is added per item, so each dot index matches its page index.
        int dotSize = context.getResources().getDimensionPixelSize(R.dimen._6sdp);
        int dotGap = context.getResources().getDimensionPixelSize(R.dimen._3sdp);
        for (int i = 0; i < items.size(); i++) {
            View dot = new View(context);
            dot.setBackgroundResource(R.drawable.level_privilege_dot);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dotSize, dotSize);
            lp.setMargins(dotGap, 0, dotGap, 0);
            dots.addView(dot, lp);
        }
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // Only the dot at the new page is marked selected.
                for (int i = 0; i < dots.getChildCount(); i++) {
                    dots.getChildAt(i).setSelected(i == position);
                }
            }
        });

        // Clamps the requested page into range: with 3 items, 7 becomes 2 and -1 becomes 0.
        int start = Math.max(0, Math.min(startIndex, items.size() - 1));
        // No animation, so the dialog opens directly on that page.
        pager.setCurrentItem(start, false);
        // The dots are set here as well, because moving to the page the pager is already on, such
        // as 0, does not report a page selection.
        for (int i = 0; i < dots.getChildCount(); i++) dots.getChildAt(i).setSelected(i == start);

        dialog.show();
    }

    private static final class Pages extends RecyclerView.Adapter<Pages.Holder> {
        private final List<Item> items;

        Pages(List<Item> items) {
            this.items = items;
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_level_privilege_page, parent, false));
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            Item item = items.get(position);
            // Clears any load still running for this reused holder, so a late result from another
            // page cannot land in it.
            Glide.with(holder.image).clear(holder.image);
            // Server art takes precedence when it is non-empty. SVG goes through SvgImage and
            // anything else through Glide, and both fall back to the resource id; with no server
            // art the resource is shown directly.
            if (item.imageUrl != null && !item.imageUrl.isEmpty()) {
                if (SvgImage.isSvg(item.imageUrl)) {
                    SvgImage.into(holder.image, item.imageUrl, item.image);
                } else {
                    Glide.with(holder.image).load(item.imageUrl)
                            .placeholder(item.image).error(item.image).into(holder.image);
                }
            } else {
                holder.image.setImageResource(item.image);
            }
            holder.title.setText(item.title);
            holder.desc.setText(item.desc);
            // Visibility is set both ways because holders are reused across pages that may or may
            // not have a reward.
            holder.reward.setVisibility(item.reward != null ? View.VISIBLE : View.GONE);
            if (item.reward != null) holder.reward.setText(item.reward);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        static final class Holder extends RecyclerView.ViewHolder {
            final ImageView image;
            final TextView title;
            final TextView desc;
            final TextView reward;

            Holder(View v) {
                super(v);
                image = v.findViewById(R.id.privilegeImageId);
                title = v.findViewById(R.id.privilegeTitleId);
                desc = v.findViewById(R.id.privilegeDescId);
                reward = v.findViewById(R.id.privilegeRewardId);
            }
        }
    }
}
