/*
 * Checks that items bought and equipped in the backend come back with the profile response, and
 * that each decoration view renders its kind of asset. Class setup buys and equips three store
 * items for u1001 directly in the backend state. The test then signs in with that user's email,
 * loads the profile through UserRepository and feeds the returned decorations into freshly
 * attached views. Each view loads asynchronously, so every check waits for a drawable or a
 * visibility instead of asserting at once.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static com.calbetro.zagolive.StoreSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.PictureDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calbetro.zagolive.activity.MainActivity;
import com.calbetro.zagolive.decoration.BadgeView;
import com.calbetro.zagolive.decoration.DecorationView;
import com.calbetro.zagolive.network.UserRepository;
import com.calbetro.zagolive.network.model.ApiModels;
import com.calbetro.zagolive.utils.GiftArt;
import com.calbetro.zagolive.utils.SVGAManager;
import com.opensource.svgaplayer.SVGAImageView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import stubs.backend.Backend;
import stubs.backend.State;

/**
 * Job 134: what a user wears comes with the profile, and each kind of asset shows in the views
 * that draw decorations: SVGA (SvgaLoader, SVGAManager), image and video (BadgeView), SVG (GiftArt).
 */
@RunWith(RobolectricTestRunner.class)
public class DecorationTest {

    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = backend();
        State st = backend.state();
        State.User rafi = st.user("u1001");
        for (int item : new int[]{4, 7, 10}) {      // crown (PNG), car (MP4), bubble (SVG)
            // Each item is bought before it is equipped. This runs once in setup, so the equipped
            // state is shared by every test in the class.
            st.store.buy(rafi, item, null);
            st.store.equip(rafi, item);
        }
    }

    @Test
    public void wornItemsShowInEachDecorationView() {
        MainActivity main = signIn("rafi@mail.example");
        ApiModels.MeResponse[] me = new ApiModels.MeResponse[1];
        // The callback writes into a one-element array because an anonymous class can only capture
        // effectively final locals. An error fails the test at once.
        new UserRepository(main).loadMyProfile(true, new UserRepository.Result<ApiModels.MeResponse>() {
            @Override public void onSuccess(ApiModels.MeResponse data) { me[0] = data; }
            @Override public void onError(String message) { fail(message); }
        });
        waitFor(() -> me[0] != null);
        ApiModels.Decorations worn = me[0].decorations;
        assertEquals("Golden Ring", worn.frame.name);
        // topBadge selects one of the worn badges; here it is expected to be the crown bought in
        // setup.
        assertEquals("Crown Badge", worn.topBadge().name);

        LinearLayout box = new LinearLayout(main);
        // The views are attached to the activity window so they can lay out and load; -1 is
        // MATCH_PARENT.
        main.addContentView(box, new LinearLayout.LayoutParams(-1, -1));
        DecorationView frame = add(box, new DecorationView(main));
        BadgeView badge = add(box, new BadgeView(main));
        BadgeView car = add(box, new BadgeView(main));
        ImageView still = add(box, new ImageView(main));
        SVGAImageView played = add(box, new SVGAImageView(main));

        frame.show(worn.frame);
        badge.show(worn.crown);
        car.show(worn.vehicle);
        // The chat bubble's image URL is handed to GiftArt with both a still view and an SVGA
        // view. Its SVG is expected in the still view as a PictureDrawable.
        GiftArt.into(still, played, worn.chatBubble.imageUrl, 0);
        waitFor(() -> frame.getVisibility() == View.VISIBLE && frame.getDrawable() != null);
        waitFor(() -> ((ImageView) badge.getChildAt(0)).getDrawable() != null);
        // For the vehicle, the badge view's second child is made visible, and this is checked
        // right after show without waiting.
        assertEquals(View.VISIBLE, car.getChildAt(1).getVisibility());
        waitFor(() -> still.getDrawable() instanceof PictureDrawable);

        boolean[] finished = new boolean[1];
        // A single loop lets the animation finish, so the completion callback can fire.
        played.setLoops(1);
        SVGAManager.getInstance(main).playAnimation(worn.frame.animationUrl, played, null, () -> finished[0] = true);
        waitFor(() -> {     // the pass takes a second of the main looper's clock
            // Each poll advances the main looper by 100 ms so the animation's frames run. Without
            // this the looper's clock would not move and the pass would never end.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return finished[0];
        });
    }

    private static <V extends View> V add(LinearLayout box, V view) {
        // A fixed 64 by 64 pixel size gives each view nonzero bounds to draw into.
        box.addView(view, new LinearLayout.LayoutParams(64, 64));
        return view;
    }
}
