/*
 * Runs up to three auto-advancing ViewPager2 carousels (image banners, agency cards and top-user
 * cards) from one sliders API response. load() fetches the data, and apply() copies each section
 * into the list behind its adapter, showing a pager only when it has items. start() posts one
 * self-rescheduling main-thread task per pager, and stop() removes all of them. A per-section
 * interval from the response replaces the current delay when it is at least 2 seconds. Holding a
 * finger on any pager sets one shared flag that skips advances on every pager.
 */
package com.calbetro.zagolive.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.network.ApiClient;
import com.calbetro.zagolive.network.HomeApi;
import com.calbetro.zagolive.network.model.SliderModels;
import com.calbetro.zagolive.utils.Numbers;
import com.calbetro.zagolive.utils.SvgImage;
import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomeSliders {

    /**
     * The kind only selects which delay field delayFor reads for a pager's loop.
     */
    private static final int KIND_BANNER = 0, KIND_AGENCY = 1, KIND_USER = 2;
    private static final long DEFAULT_BANNER_MS = 4000, DEFAULT_AGENCY_MS = 5000, DEFAULT_USER_MS = 5000;
    /**
     * Duration of one animated fake-drag slide, shorter than any auto-advance interval.
     */
    private static final long SLIDE_MS = 650;

    /**
     * Agency cards cycle through these backgrounds by position; position 7 uses index 7 % 5 = 2.
     */
    private static final int[] AGENCY_GRADIENTS = {
            R.drawable.agency_gradient_1, R.drawable.agency_gradient_2, R.drawable.agency_gradient_3,
            R.drawable.agency_gradient_4, R.drawable.agency_gradient_5 };

    private final Context context;
    private final ViewPager2 bannerPager, agencyPager, userPager;
    /**
     * Bound to the main looper so advances touch views on the UI thread; one handler lets stop()
     * clear every pending loop in a single call.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * running gates every scheduled tick; pressed is shared, so touching one pager pauses all
     * three.
     */
    private boolean running, pressed;
    private long bannerDelay = DEFAULT_BANNER_MS, agencyDelay = DEFAULT_AGENCY_MS, userDelay = DEFAULT_USER_MS;

    private final List<SliderModels.Banner> banners = new ArrayList<>();
    private final List<SliderModels.Agency> agencies = new ArrayList<>();
    private final List<SliderModels.TopUser> topUsers = new ArrayList<>();

    private final BannerAdapter bannerAdapter = new BannerAdapter();
    private final AgencyAdapter agencyAdapter = new AgencyAdapter();
    private final TopUserAdapter userAdapter = new TopUserAdapter();

    // অন্তত একটা pager পাস করুন (খালি লাইন → কার্ড নিজেই লুকোয়)।
    public HomeSliders(ViewPager2 bannerPager, ViewPager2 agencyPager, ViewPager2 userPager) {
        this.bannerPager = bannerPager;
        this.agencyPager = agencyPager;
        this.userPager = userPager;
        // The first non-null pager is used only as the source of the Context.
        ViewPager2 any = bannerPager != null ? bannerPager : (agencyPager != null ? agencyPager : userPager);
        if (any == null) throw new IllegalArgumentException("অন্তত একটা pager লাগবে");
        this.context = any.getContext();
        // Null pagers are skipped here and are null-checked everywhere else.
        setup(bannerPager, bannerAdapter);
        setup(agencyPager, agencyAdapter);
        setup(userPager, userAdapter);
    }

    // ২-pager constructor — top-user লাইন ছাড়াই।
    public HomeSliders(ViewPager2 bannerPager, ViewPager2 agencyPager) {
        this(bannerPager, agencyPager, null);
    }

    /**
     * Each pager starts hidden and only becomes visible in apply() when its list has items.
     */
    private void setup(ViewPager2 pager, RecyclerView.Adapter<?> adapter) {
        if (pager == null) return;
        pager.setAdapter(adapter);
        pager.setVisibility(View.GONE); // ডেটা আসার আগ পর্যন্ত খালি লাইন দেখাবে না
        holdToPause(pager);
        pager.setPageTransformer(HomeSliders::fadeScale);
    }

    // Fade + ঈষৎ scale — স্লাইড ঘুরে আসার সময় এক আওতায় ফেইড-আউট/ফেইড-ইন হবে
    private static void fadeScale(View page, float position) {
        // Position 0 is the centred page and ±1 is one page away; clamping keeps pages further off
        // at the edge values. Position 0.5 gives scale 0.97 and alpha 0.825, and position ±1 or
        // beyond gives scale 0.94 and alpha 0.65.
        float a = Math.min(1f, Math.abs(position));
        float s = 1f - 0.06f * a;
        page.setScaleX(s);
        page.setScaleY(s);
        page.setAlpha(1f - 0.35f * a);
    }

    /** সব স্লাইডার ডেটা এক কলে ফেচ করে স্লাইডারগুলো ভরায়। */
    public void load() {
        // A failed request is ignored, so the pagers keep whatever they showed before (hidden on
        // first load).
        ApiClient.get(context).create(HomeApi.class).sliders().enqueue(new Callback<SliderModels.Response>() {
            @Override public void onResponse(Call<SliderModels.Response> call, Response<SliderModels.Response> res) {
                if (res.isSuccessful() && res.body() != null) apply(res.body());
            }
            @Override public void onFailure(Call<SliderModels.Response> call, Throwable t) { /* নীরব */ }
        });
    }

    private void apply(SliderModels.Response body) {
        // An interval under 2 seconds is ignored and the current delay is kept. intervalSec 3
        // becomes 3000 ms, while intervalSec 1 leaves the banner delay at 4000 ms. Delays are read
        // at each reschedule, so a new value applies from the next tick.
        if (body.banners != null && body.banners.intervalSec >= 2) bannerDelay = body.banners.intervalSec * 1000L;
        if (body.agencies != null && body.agencies.intervalSec >= 2) agencyDelay = body.agencies.intervalSec * 1000L;
        if (body.topUsers != null && body.topUsers.intervalSec >= 2) userDelay = body.topUsers.intervalSec * 1000L;

        // ব্যানার: ইমেজ কার্ড
        if (bannerPager != null) {
            // The list is cleared even when the section is missing or disabled, so a section that
            // turns off hides a pager that had items.
            banners.clear();
            if (body.banners != null && body.banners.enabled && body.banners.items != null)
                banners.addAll(body.banners.items);
            bannerAdapter.notifyDataSetChanged();
            bannerPager.setVisibility(banners.isEmpty() ? View.GONE : View.VISIBLE);
        }

        // এজেন্সি কার্ড (ক্রমিক gradient রঙ)
        if (agencyPager != null) {
            agencies.clear();
            if (body.agencies != null && body.agencies.enabled && body.agencies.items != null)
                agencies.addAll(body.agencies.items);
            agencyAdapter.notifyDataSetChanged();
            agencyPager.setVisibility(agencies.isEmpty() ? View.GONE : View.VISIBLE);
        }

        // টপ-ইউজার র‌্যাঙ্কিং কার্ড
        if (userPager != null) {
            topUsers.clear();
            if (body.topUsers != null && body.topUsers.enabled && body.topUsers.items != null)
                topUsers.addAll(body.topUsers.items);
            userAdapter.notifyDataSetChanged();
            userPager.setVisibility(topUsers.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    public void start() {
        // Prevents a second loop per pager, which would advance pages twice per interval.
        if (running) return;
        running = true;
        if (bannerPager != null) schedule(bannerPager, KIND_BANNER);
        if (agencyPager != null) schedule(agencyPager, KIND_AGENCY);
        if (userPager != null) schedule(userPager, KIND_USER);
    }

    public void stop() {
        running = false;
        // A null token removes every callback on this handler, ending all three loops at once.
        handler.removeCallbacksAndMessages(null);
    }

    // হোল্ড-টু-পজ: ব্যবহারকারী ছুঁয়ে রাখলে অটো-স্ক্রল থামাই
    private void holdToPause(ViewPager2 pager) {
        // The first child of a ViewPager2 is its internal RecyclerView, and touches are watched
        // there; if it is not a RecyclerView, hold-to-pause is not installed.
        View inner = pager.getChildAt(0);
        if (!(inner instanceof RecyclerView)) return;
        ((RecyclerView) inner).addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                int a = e.getActionMasked();
                if (a == MotionEvent.ACTION_DOWN) {
                    pressed = true;
                    // Ends any automated drag in progress so the finger takes over from the
                    // animation.
                    if (pager.isFakeDragging()) pager.endFakeDrag();
                }
                if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) pressed = false;
                // Returning false only observes the event, so normal swiping still works.
                return false;
            }
        });
    }

    private void schedule(ViewPager2 pager, int kind) {
        // Each tick reschedules itself whether it advanced or not, so the loop survives pauses and
        // one-item lists until stop() or running turns false.
        handler.postDelayed(() -> {
            if (!running) return;
            RecyclerView.Adapter<?> adapter = pager.getAdapter();
            // With zero or one item there is nowhere to move, so the pager stays still.
            if (!pressed && adapter != null && adapter.getItemCount() > 1)
                smoothAdvance(pager, adapter.getItemCount());
            schedule(pager, kind);
        }, delayFor(kind));
    }

    private long delayFor(int kind) {
        return kind == KIND_BANNER ? bannerDelay : (kind == KIND_AGENCY ? agencyDelay : userDelay);
    }

    // fakeDrag দিয়ে ধীরতর স্লাইড। শেষ আইটেম থেকে প্রথমটায় animation ছাড়াই সরাসরি লাফ।
    private void smoothAdvance(ViewPager2 pager, int count) {
        // Skips this tick if a previous slide or user drag is still in progress.
        if (pager.isFakeDragging()) return;
        int width = pager.getWidth();
        // Width is 0 before layout, so fake-dragging is impossible; the modulo wraps, e.g. count 3
        // at item 2 moves to 0.
        if (width <= 0) {
            pager.setCurrentItem((pager.getCurrentItem() + 1) % count, true);
            return;
        }
        // From the last page the pager jumps to page 0 without animation instead of scrolling back
        // through every page.
        if (pager.getCurrentItem() == count - 1) { // সারির শেষ → প্রথমটায় wrap, ঝাপশা স্ক্রল নয়
            pager.setCurrentItem(0, false);
            return;
        }
        // Animates from 0 to the page width in pixels; each update drags only the change since the
        // last frame, so the total drag equals exactly one page. Values 0, 120, 300 drag by -120
        // and then -180.
        final android.animation.ValueAnimator anim = android.animation.ValueAnimator.ofInt(0, width);
        anim.setDuration(SLIDE_MS);
        anim.setInterpolator(new android.view.animation.AccelerateDecelerateInterpolator());
        anim.addUpdateListener(new android.animation.ValueAnimator.AnimatorUpdateListener() {
            int dragged = 0;
            @Override public void onAnimationUpdate(android.animation.ValueAnimator a) {
                // If the fake drag already ended, for example after a touch-down, the animation
                // cancels itself.
                if (!pager.isFakeDragging()) { a.cancel(); return; } // ইতিমধ্যে শেষ করা হয়েছে
                int v = (Integer) a.getAnimatedValue();
                // A negative offset moves the content left, toward the next page.
                pager.fakeDragBy(-(v - dragged)); // 0 → width স্ক্রল = এক পাতা এগোনো
                dragged = v;
            }
        });
        // Both end and cancel release the fake drag so ViewPager2 settles on a whole page.
        anim.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(android.animation.Animator a) { if (pager.isFakeDragging()) pager.endFakeDrag(); }
            @Override public void onAnimationCancel(android.animation.Animator a) { if (pager.isFakeDragging()) pager.endFakeDrag(); }
        });
        // beginFakeDrag returns false when a drag is already running, and the advance then uses a
        // plain animated setCurrentItem.
        if (pager.beginFakeDrag()) anim.start();
        else pager.setCurrentItem((pager.getCurrentItem() + 1) % count, true); // ফলব্যাক
    }

    // লিংকে যাওয়া: WhatsApp লিংক প্রথমে অ্যাপে, না পেলে ব্রাউজার
    private static void openLink(View v, String link) {
        // A null or blank link makes the tap do nothing.
        if (link == null || link.trim().isEmpty()) return;
        Context ctx = v.getContext();
        String url = link.trim();
        Uri uri = Uri.parse(url);
        // WhatsApp URLs are matched by substring or scheme and tried with the WhatsApp package
        // first; if it is not installed, the exception falls through to a generic VIEW intent.
        boolean whatsapp = url.contains("wa.me") || url.contains("whatsapp.com") || url.startsWith("whatsapp:");
        if (whatsapp) {
            try {
                Intent app = new Intent(Intent.ACTION_VIEW, uri);
                app.setPackage("com.whatsapp");
                ctx.startActivity(app);
                return;
            } catch (ActivityNotFoundException ignored) { /* অ্যাপ নেই → ব্রাউজার */ }
        }
        try {
            // If no app can open the URI, the tap has no effect.
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException ignored) { /* হ্যান্ডেল করার কিছু নেই */ }
    }

    // ── ব্যানার: শুধু ইমেজ কার্ড ──
    private class BannerAdapter extends RecyclerView.Adapter<BannerAdapter.VH> {
        class VH extends RecyclerView.ViewHolder {
            final ImageView image;
            VH(View v) { super(v); image = v.findViewById(R.id.bannerImageId); }
        }
        @NonNull @Override public VH onCreateViewHolder(@NonNull ViewGroup p, int t) {
            return new VH(LayoutInflater.from(p.getContext()).inflate(R.layout.item_home_banner, p, false));
        }
        @Override public void onBindViewHolder(@NonNull VH h, int pos) {
            SliderModels.Banner b = banners.get(pos);
            // SVG URLs are rendered by SvgImage and all others by Glide.
            if (SvgImage.isSvg(b.imageUrl)) SvgImage.into(h.image, b.imageUrl, 0);
            else Glide.with(h.image).load(b.imageUrl).into(h.image);
            // The listener is rebound on every bind so a recycled card opens its current banner's
            // link.
            h.itemView.setOnClickListener(v -> openLink(v, b.link));
        }
        @Override public int getItemCount() { return banners.size(); }
    }

    // ── এজেন্সি: gradient রঙ + নাম/Code/Hosts/Diamonds + Top badge ──
    private class AgencyAdapter extends RecyclerView.Adapter<AgencyAdapter.VH> {
        class VH extends RecyclerView.ViewHolder {
            final View card; final CircleImageView logo; final TextView letter, name, code, hosts, diamonds, badge;
            VH(View v) {
                super(v);
                card = v.findViewById(R.id.agencyCardBgId);
                logo = v.findViewById(R.id.agencyLogoImgId);
                letter = v.findViewById(R.id.agencyLogoId); name = v.findViewById(R.id.agencyNameId);
                code = v.findViewById(R.id.agencyCodeId); hosts = v.findViewById(R.id.agencyHostsId);
                diamonds = v.findViewById(R.id.agencyDiamondsId); badge = v.findViewById(R.id.agencyBadgeId);
            }
        }
        @NonNull @Override public VH onCreateViewHolder(@NonNull ViewGroup p, int t) {
            return new VH(LayoutInflater.from(p.getContext()).inflate(R.layout.item_agency_card, p, false));
        }
        @Override public void onBindViewHolder(@NonNull VH h, int pos) {
            SliderModels.Agency a = agencies.get(pos);
            // The background depends on position, not on the agency, so reordering the list
            // changes the colours.
            h.card.setBackgroundResource(AGENCY_GRADIENTS[pos % AGENCY_GRADIENTS.length]); // ক্রমিক gradient
            h.name.setText(a.name);
            h.code.setText("Agency Code: " + a.code);
            h.hosts.setText("Hosts: " + a.hosts);
            // আয় থাকলে Earned, না হলে Diamonds
            h.diamonds.setText((a.hasEarnings() ? "Earned: " : "Diamonds: ") + Numbers.compact(a.hasEarnings()
                    ? new BigDecimal(a.shownAmount().trim()).longValue() : Numbers.parse(a.shownAmount())));
            // The rank is zero-padded to two digits: 3 becomes "Top 03" and 12 stays "Top 12".
            h.badge.setText(String.format("Top %02d", a.rank));
            // Both views have their visibility set on every bind, because a recycled card may have
            // shown the other view before.
            if (a.avatarUrl != null && !a.avatarUrl.isEmpty()) {
                h.logo.setVisibility(View.VISIBLE); h.letter.setVisibility(View.GONE);
                Glide.with(h.logo).load(a.avatarUrl).placeholder(R.drawable.sample_profile_img).into(h.logo);
            } else {
                h.logo.setVisibility(View.GONE); h.letter.setVisibility(View.VISIBLE);
                // The fallback is the name's first character in uppercase, or "?" when there is no
                // name.
                h.letter.setText(a.name == null || a.name.isEmpty() ? "?" : a.name.substring(0, 1).toUpperCase());
            }
        }
        @Override public int getItemCount() { return agencies.size(); }
    }

    // ── টপ-ইউজার র‌্যাঙ্কিং কার্ড (নাম/User ID/Diamonds/Rank + সম্ভব হলে level badge ছবি) ──
    private class TopUserAdapter extends RecyclerView.Adapter<TopUserAdapter.VH> {
        class VH extends RecyclerView.ViewHolder {
            final CircleImageView avatar; final ImageView level; final TextView name, userId, diamonds, rank;
            VH(View v) {
                super(v);
                avatar = v.findViewById(R.id.rankUserAvatarId);
                level = v.findViewById(R.id.rankUserLevelId);
                name = v.findViewById(R.id.rankUserNameId);
                userId = v.findViewById(R.id.rankUserIdId);
                diamonds = v.findViewById(R.id.rankUserDiamondsId);
                rank = v.findViewById(R.id.rankUserRankId);
            }
        }
        @NonNull @Override public VH onCreateViewHolder(@NonNull ViewGroup p, int t) {
            return new VH(LayoutInflater.from(p.getContext()).inflate(R.layout.item_user_ranking_card, p, false));
        }
        @Override public void onBindViewHolder(@NonNull VH h, int pos) {
            SliderModels.TopUser u = topUsers.get(pos);
            // A null or empty name shows "?".
            h.name.setText(u.name != null && !u.name.isEmpty() ? u.name : "?");
            h.userId.setText("User ID: " + (u.displayId == null ? "" : u.displayId));
            h.diamonds.setText(Numbers.compact(Numbers.parse(u.diamonds)));
            h.rank.setText(String.valueOf(u.rank));
            if (u.avatarUrl != null && !u.avatarUrl.isEmpty()) {
                Glide.with(h.avatar).load(u.avatarUrl).placeholder(R.drawable.sample_profile_img).into(h.avatar);
            } else {
                // Clearing cancels any pending Glide load on this recycled view, so a previous
                // user's avatar cannot land over the placeholder.
                Glide.with(h.avatar).clear(h.avatar);
                h.avatar.setImageResource(R.drawable.sample_profile_img);
            }
            // The level icon is shown only when a URL exists and is otherwise hidden, again
            // because holders are recycled.
            if (u.levelIconUrl != null && !u.levelIconUrl.isEmpty()) {
                h.level.setVisibility(View.VISIBLE);
                Glide.with(h.level).load(u.levelIconUrl).into(h.level);
            } else {
                h.level.setVisibility(View.GONE);
            }
        }
        @Override public int getItemCount() { return topUsers.size(); }
    }
}
