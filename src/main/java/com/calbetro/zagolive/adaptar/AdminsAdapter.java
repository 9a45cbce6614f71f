/*
 * Binds a list of room admins to rows showing avatar, name, gender icon, age and a gender-specific
 * level badge. The hosting screen supplies the list through updateData and passes in whether the
 * viewer is the owner, which decides whether the access and remove buttons are visible. Taps on
 * those buttons are handed back through OnAdminActionListener with the row's item. Every bound
 * view is reset on each bind, because rows are recycled.
 */
package com.calbetro.zagolive.adaptar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.network.room.ApiClient;
import com.calbetro.zagolive.network.room.model.SearchUserItem;
import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AdminsAdapter extends RecyclerView.Adapter<AdminsAdapter.AdminViewHolder> {

    /**
     * The adapter's own list. updateData copies items into it, so later changes to the caller's
     * list do not reach the adapter until updateData is called again.
     */
    private final List<SearchUserItem> adminList = new ArrayList<>();
    private final Context context;
    private final boolean isOwner; // Whether the current user is the owner
    private final OnAdminActionListener actionListener;

    /**
     * Implemented by the host screen. The adapter only reports which admin was tapped and makes no
     * change to its own list.
     */
    public interface OnAdminActionListener {
        void onRemoveAdmin(SearchUserItem admin);
        void onAccessSettings(SearchUserItem admin);
    }

    public AdminsAdapter(Context context, boolean isOwner, OnAdminActionListener actionListener) {
        this.context = context;
        this.isOwner = isOwner;
        this.actionListener = actionListener;
    }

    /**
     * A null list clears the rows. Everything is rebound, with no per-item change notifications.
     */
    public void updateData(List<SearchUserItem> newAdmins) {
        adminList.clear();
        if (newAdmins != null) {
            adminList.addAll(newAdmins);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public AdminViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_admin, parent, false);
        return new AdminViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AdminViewHolder holder, int position) {
        SearchUserItem admin = adminList.get(position);
        // A null entry is skipped without resetting the row, so a recycled holder can keep the
        // previous item's content.
        if (admin == null) return;

        // 1. Name
        holder.tvAdminName.setText((admin.getUserProfile() != null && admin.getUserProfile().getName() != null)
                ? admin.getUserProfile().getName() : "");

        // 2. Image
        String imgName = (admin.getUserProfile() != null) ? admin.getUserProfile().getProfileImg() : "";
        String fullImgUrl = (admin.getUserProfile() != null) ? admin.getUserProfile().getProfileImgFullUrl() : "";

        // The full URL is preferred. Next a bare image name is used, with the profile base URL
        // prepended unless it already starts with "http". If neither is present, any pending load
        // is cleared so a recycled row does not show the previous user's photo.
        if (fullImgUrl != null && !fullImgUrl.isEmpty()) {
            Glide.with(context).load(fullImgUrl).placeholder(R.drawable.ic_profile_placeholder).error(R.drawable.ic_profile_placeholder).into(holder.circleImageView4);
        } else if (imgName != null && !imgName.isEmpty()) {
            String url = imgName.startsWith("http") ? imgName : ApiClient.PROFILE_IMG_URL + imgName;
            Glide.with(context).load(url).placeholder(R.drawable.ic_profile_placeholder).error(R.drawable.ic_profile_placeholder).into(holder.circleImageView4);
        } else {
            Glide.with(context).clear(holder.circleImageView4);
            holder.circleImageView4.setImageResource(R.drawable.ic_profile_placeholder);
        }

        // 3. Gender & Age
        String gender = (admin.getUserProfile() != null) ? admin.getUserProfile().getGender() : "Male";
        // The icon check accepts "female" and "girl", as does the level check below.
        if ("female".equalsIgnoreCase(gender) || "girl".equalsIgnoreCase(gender)) {
            holder.ivGenderIcon.setImageResource(R.drawable.female_icon);
            holder.genderContainer.setBackgroundResource(R.drawable.square_gender_icon_bg);
        } else {
            holder.ivGenderIcon.setImageResource(R.drawable.gender_icon);
            holder.genderContainer.setBackgroundResource(R.drawable.square_gender_icon_bg);
        }

        String dob = (admin.getUserProfile() != null) ? admin.getUserProfile().getDob() : "";
        String ageText = calculateAge(dob);
        // calculateAge returns "18" when the birth date is missing or cannot be read.
        holder.tvGenderAge.setText(ageText);

        // 4. Levels Logic
        holder.maleLevelContainer.setVisibility(View.GONE);
        holder.femaleLevelContainer.setVisibility(View.GONE);

        if (admin.getUsers() != null) {
            Integer mLevel = admin.getUsers().getMaleLevel();
            Integer fLevel = admin.getUsers().getFemaleLevel();
            String userGender = (admin.getUserProfile() != null) ? admin.getUserProfile().getGender() : "Male";

            if ("female".equalsIgnoreCase(userGender) || "girl".equalsIgnoreCase(userGender)) {
                holder.femaleLevelContainer.setVisibility(View.VISIBLE);
                // A missing level prints as "0".
                String levelText = String.valueOf(fLevel != null ? fLevel : 0);
                holder.tvFemaleLevel.setText(levelText);
            } else {
                holder.maleLevelContainer.setVisibility(View.VISIBLE);
                String levelText = String.valueOf(mLevel != null ? mLevel : 0);
                holder.tvMaleLevel.setText(levelText);
            }
        }

        // 5. Only the owner sees the admin action buttons
        if (isOwner) {
            holder.btnAccess.setVisibility(View.VISIBLE);
            holder.btnRemove.setVisibility(View.VISIBLE);
        } else {
            holder.btnAccess.setVisibility(View.GONE);
            holder.btnRemove.setVisibility(View.GONE);
        }

        // 6. Actions Listeners
        holder.btnRemove.setOnClickListener(v -> {
            if (actionListener != null) actionListener.onRemoveAdmin(admin);
        });

        holder.btnAccess.setOnClickListener(v -> {
            if (actionListener != null) actionListener.onAccessSettings(admin);
        });
    }

    @Override
    public int getItemCount() {
        return adminList.size();
    }

    private String calculateAge(String dobString) {
        // Empty, null and all-zero dates, as well as parse failures, all give "18".
        if (dobString == null || dobString.isEmpty() || dobString.equals("0000-00-00")) return "18";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date dateOfBirth = sdf.parse(dobString);
            if (dateOfBirth == null) return "18";
            Calendar dob = Calendar.getInstance();
            dob.setTime(dateOfBirth);
            Calendar today = Calendar.getInstance();
            // Example: born in month 6 on day 15 and checked in month 6 on day 10 of a year 24
            // later, this first gives 24. The next check lowers it to 23 because the birthday has
            // not yet come.
            int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);
            // Birthday not reached yet this year
            if (today.get(Calendar.MONTH) < dob.get(Calendar.MONTH)
                    || (today.get(Calendar.MONTH) == dob.get(Calendar.MONTH)
                    && today.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH))) age -= 1;
            return String.valueOf(age);
        } catch (Exception e) { return "18"; }
    }

    /**
     * Looks up each child view once when the row is created. onBindViewHolder only reuses these
     * references.
     */
    public static class AdminViewHolder extends RecyclerView.ViewHolder {
        ImageView circleImageView4, ivGenderIcon, btnAccess, btnRemove;
        TextView tvAdminName, tvGenderAge, tvMaleLevel, tvFemaleLevel;
        LinearLayout genderContainer, maleLevelContainer, femaleLevelContainer;

        public AdminViewHolder(@NonNull View itemView) {
            super(itemView);
            circleImageView4 = itemView.findViewById(R.id.circleImageView4);
            tvAdminName = itemView.findViewById(R.id.tvAdminName);
            genderContainer = itemView.findViewById(R.id.genderContainer);
            ivGenderIcon = itemView.findViewById(R.id.ivGenderIcon);
            tvGenderAge = itemView.findViewById(R.id.tvGenderAge);
            maleLevelContainer = itemView.findViewById(R.id.maleLevelContainer);
            tvMaleLevel = itemView.findViewById(R.id.tvMaleLevel);
            femaleLevelContainer = itemView.findViewById(R.id.femaleLevelContainer);
            tvFemaleLevel = itemView.findViewById(R.id.tvFemaleLevel);
            btnAccess = itemView.findViewById(R.id.roomAccess);
            btnRemove = itemView.findViewById(R.id.imageView56);
        }
    }
}
