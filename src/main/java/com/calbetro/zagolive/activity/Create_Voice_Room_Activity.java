/*
 * Lets a user pick one of four seat layouts, name the room and optionally upload a cover, then
 * asks the backend to create a voice room and opens it. onCreate binds views, wires listeners,
 * selects plan 2, then fetches creator-level thresholds in the background and re-applies the
 * selection. updateSeatPlanSelection is the one place that turns a plan number into a seat count,
 * required level, button state, visible rows and sizes. create reads the fields those paths leave
 * behind (selectedPlan, selectedSeatCount, userLevel, coverUrl), and the creating flag blocks
 * duplicate requests until an error clears it.
 */
package com.calbetro.zagolive.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.network.UserRepository;
import com.calbetro.zagolive.network.model.ApiModels;
import com.calbetro.zagolive.network.model.RoomModels;
import com.calbetro.zagolive.room.RoomRepository;
import com.calbetro.zagolive.utils.ImagePickerHelper;
import com.calbetro.zagolive.utils.SystemUi;
import com.bumptech.glide.Glide;

import java.io.File;

/**
 * CreateVoiceRoom — the "create a room" page. The seat-count cards (8 / 12 /
 * 16 / 20 seats) are selectable; the selected seat count is sent in the
 * create-room request.
 */
public class Create_Voice_Room_Activity extends AppCompatActivity {

    /**
     * Passes no extras, so the screen always opens on its built-in defaults.
     */
    public static void start(Context c) {
        c.startActivity(new Intent(c, Create_Voice_Room_Activity.class));
    }

    /**
     * Slot i holds plan i+1, and updateSeatPlanSelection reads it with selection - 1, so plan
     * numbers must stay in 1..4.
     */
    private final ImageView[] planIcons = new ImageView[4];
    /**
     * Five seat rows: the first two are always shown, and the others appear as the plan number
     * grows.
     */
    private final LinearLayout[] seatAreas = new LinearLayout[5];
    private CardView hostSeatCard;
    private ImageView hostSeatImg, coverImg;
    private TextView createBtn;
    private EditText titleInput;
    private ImagePickerHelper imagePicker;
    /**
     * Stays null until an upload succeeds, and create sends whatever is here at the moment of the
     * tap.
     */
    private String coverUrl;
    /**
     * Change this only together with selectedSeatCount, through updateSeatPlanSelection, so that
     * the two stay matched.
     */
    private int selectedPlan = 2;       // default: the 12-seat layout
    private int selectedSeatCount = 12;
    /**
     * These defaults stay in force if the plans request fails or returns no 16- or 20-seat entry.
     */
    private int seatMin16 = 5;          // server creator-level thresholds for
    private int seatMin20 = 10;         //   unlocking the 16 / 20-seat plans
    /**
     * Stays 0 until the plans response arrives, so before that the 16- and 20-seat plans show as
     * locked against the default thresholds.
     */
    private int userLevel = 0;
    private boolean creating = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_voice_room);
        SystemUi.edgeToEdge(this, false);

        planIcons[0] = findViewById(R.id.partySeatPlan_1);
        planIcons[1] = findViewById(R.id.partySeatPlan_2);
        planIcons[2] = findViewById(R.id.partySeatPlan_3);
        planIcons[3] = findViewById(R.id.partySeatPlan_4);
        seatAreas[0] = findViewById(R.id.seatArea_1Id);
        seatAreas[1] = findViewById(R.id.seatArea_2Id);
        seatAreas[2] = findViewById(R.id.seatArea_3Id);
        seatAreas[3] = findViewById(R.id.seatArea_4Id);
        seatAreas[4] = findViewById(R.id.seatArea_5Id);
        hostSeatCard = findViewById(R.id.hostSeatCardId);
        hostSeatImg = findViewById(R.id.hostSeatImgId);
        createBtn = findViewById(R.id.createPartyBtnId);
        titleInput = findViewById(R.id.titleId);
        coverImg = findViewById(R.id.coverImgId);
        // The field is still empty here, so roomName falls back to the account-based name or the
        // fixed label, which pre-fills the title.
        if (titleInput != null) titleInput.setText(roomName()); // default name

        // Cover picker — tap the cover image area to choose a photo, which is
        // uploaded immediately and used for the room.
        imagePicker = new ImagePickerHelper(this, this, new ImagePickerHelper.Callback() {
            @Override public void onImageReady(File coverFile) { uploadCover(coverFile); }
            @Override public void onError(String message) { toast(message); }
        });
        View coverArea = findViewById(R.id.coverImgAreaId);
        if (coverArea != null) coverArea.setOnClickListener(v -> imagePicker.pick());

        for (int i = 0; i < planIcons.length; i++) {
            // A per-iteration final copy, so each listener keeps its own 1-based plan number.
            final int plan = i + 1;
            if (planIcons[i] != null) planIcons[i].setOnClickListener(v -> updateSeatPlanSelection(plan));
        }
        if (createBtn != null) createBtn.setOnClickListener(v -> create());
        // Pick the default layout (12 seats) on open.
        updateSeatPlanSelection(2);

        // Load the creator-level thresholds, then re-apply the selection so the
        // higher plans show their locked states.
        new RoomRepository(this).voiceSeatPlans(new RoomRepository.Result<RoomModels.SeatPlansResponse>() {
            @Override public void onSuccess(RoomModels.SeatPlansResponse data) {
                userLevel = data.yourLevel;
                if (data.plans != null) for (RoomModels.SeatPlan p : data.plans) {
                    if (p.seatCount == 16) seatMin16 = p.minLevel;
                    if (p.seatCount == 20) seatMin20 = p.minLevel;
                }
                // Re-applies whatever plan is selected now, which may be one tapped while the
                // request was in flight, so the button reflects the new thresholds and level.
                updateSeatPlanSelection(selectedPlan);
            }
            @Override public void onError(String message) { /* keep defaults */ }
        });
    }

    private void updateSeatPlanSelection(int selection) {
        selectedPlan = selection;
        int deselected = ContextCompat.getColor(this, R.color.party_seat_deselected_color);
        int selectedColor = ContextCompat.getColor(this, R.color.white);

        // Dims and tints every icon first, so that only the selected icon ends up highlighted.
        for (ImageView ic : planIcons) {
            if (ic != null) {
                ic.setAlpha(0.5f);
                ic.setImageTintList(ColorStateList.valueOf(deselected));
            }
        }

        // Resolve the seat count for this plan + the creator level it needs.
        int neededLevel = 0;
        // For example, selection 3 gives 16 seats and needs seatMin16; selection 2 falls to the
        // default of 12 seats with no level requirement.
        switch (selection) {
            case 1: selectedSeatCount = 8;  break;
            case 3: selectedSeatCount = 16; neededLevel = seatMin16; break;
            case 4: selectedSeatCount = 20; neededLevel = seatMin20; break;
            default: selectedSeatCount = 12; break;
        }

        ImageView selected = planIcons[selection - 1];
        if (selected != null) {
            selected.setAlpha(1f);
            selected.setImageTintList(ColorStateList.valueOf(selectedColor));
        }

        // Locked plans show the required level and stay disabled until the
        // creator reaches it; unlocked plans get a plain create label.
        if (createBtn != null) {
            // For example, with seatMin20 = 10 and userLevel = 7, plan 4 shows the level-10 label
            // and leaves the button disabled at 0.6 alpha.
            if (neededLevel > 0) {
                createBtn.setText(getString(R.string.create_party_level, neededLevel));
                boolean ok = userLevel >= neededLevel;
                createBtn.setEnabled(ok);
                createBtn.setAlpha(ok ? 1f : 0.6f);
            } else {
                createBtn.setText(getString(R.string.create_party));
                createBtn.setEnabled(true);
                createBtn.setAlpha(1f);
            }
        }
        // Plan 1 shows rows 0–1, plan 2 adds row 2, plan 3 adds row 3, and plan 4 shows all five
        // rows.
        if (seatAreas[0] != null) seatAreas[0].setVisibility(View.VISIBLE);
        if (seatAreas[1] != null) seatAreas[1].setVisibility(View.VISIBLE);
        if (seatAreas[2] != null) seatAreas[2].setVisibility(selection >= 2 ? View.VISIBLE : View.GONE);
        if (seatAreas[3] != null) seatAreas[3].setVisibility(selection >= 3 ? View.VISIBLE : View.GONE);
        if (seatAreas[4] != null) seatAreas[4].setVisibility(selection >= 4 ? View.VISIBLE : View.GONE);

        updateSeatSize(selection);
    }

    private void updateSeatSize(int selection) {
        // Only the 20-seat plan uses the smaller card, image and spacing dimensions, so that five
        // rows fit.
        boolean isFullGrid = selection == 4;
        int seatCardSize = getResources().getDimensionPixelSize(isFullGrid ? R.dimen._47sdp : R.dimen._50sdp);
        int seatImgSize = getResources().getDimensionPixelSize(isFullGrid ? R.dimen._23sdp : R.dimen._25sdp);
        int rowSpacing = getResources().getDimensionPixelSize(isFullGrid ? R.dimen._16sdp : R.dimen._19sdp);

        if (hostSeatCard != null) {
            ViewGroup.LayoutParams p = hostSeatCard.getLayoutParams();
            p.width = seatCardSize;
            p.height = seatCardSize;
            hostSeatCard.setLayoutParams(p);
        }
        if (hostSeatImg != null) {
            ViewGroup.LayoutParams p = hostSeatImg.getLayoutParams();
            p.width = seatImgSize;
            p.height = seatImgSize;
            hostSeatImg.setLayoutParams(p);
        }

        for (LinearLayout area : seatAreas) {
            if (area == null) continue;
            // The cast requires each seat row to sit inside a LinearLayout parent, or it throws.
            LinearLayout.LayoutParams ap = (LinearLayout.LayoutParams) area.getLayoutParams();
            ap.topMargin = rowSpacing;
            area.setLayoutParams(ap);
            // Seat cards are the first child of each row's item wrapper.
            for (int i = 0; i < area.getChildCount(); i++) {
                View item = area.getChildAt(i);
                // Skips children that are not wrappers whose first child is a CardView, so other
                // views in a row keep their size.
                if (item instanceof ViewGroup && ((ViewGroup) item).getChildCount() > 0
                        && ((ViewGroup) item).getChildAt(0) instanceof CardView) {
                    View card = ((ViewGroup) item).getChildAt(0);
                    ViewGroup.LayoutParams cp = card.getLayoutParams();
                    cp.width = seatCardSize;
                    cp.height = seatCardSize;
                    card.setLayoutParams(cp);
                }
            }
        }
    }

    /** Create the voice room on the backend, then enter it. */
    private void create() {
        // Locked plans can't be created yet — tell the creator what level is needed.
        int needed = (selectedPlan == 3) ? seatMin16 : (selectedPlan == 4) ? seatMin20 : 0;
        // Repeats the lock check with the current fields, so the toast gives both the needed level
        // and the seat count.
        if (needed > 0 && userLevel < needed) {
            Toast.makeText(this, getString(
                    R.string.seat_plan_need_level, needed, selectedSeatCount), Toast.LENGTH_SHORT).show();
            return;
        }
        // Comes after the level check, so a tap on a locked plan never sets the flag.
        if (creating) return;
        creating = true;
        RoomModels.CreateRoomRequest req = new RoomModels.CreateRoomRequest();
        req.type = "VOICE";
        // Reads the title at tap time, so edits made up to the tap are used.
        req.name = roomName();
        req.seatCount = selectedSeatCount;
        req.coverUrl = coverUrl;
        new RoomRepository(this).create(req, new RoomRepository.Result<RoomModels.RoomSession>() {
            @Override public void onSuccess(RoomModels.RoomSession s) {
                // If the session, the room or the id is missing, the code falls back to hosting
                // locally with the name, seat count and cover held on this screen.
                String id = (s != null && s.room != null) ? s.room.id : null;
                if (id != null && !id.isEmpty()) {
                    Voice_room_Activity.open(Create_Voice_Room_Activity.this, id);
                } else {
                    Voice_room_Activity.host(Create_Voice_Room_Activity.this,
                            roomName(), selectedSeatCount, coverUrl);
                }
                // Both branches close this page, so going back skips the create screen.
                finish();
            }
            @Override public void onError(String message) {
                // Cleared only here to allow a retry; on success it stays true because the
                // activity finishes.
                creating = false;
                Toast.makeText(Create_Voice_Room_Activity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** Upload the picked cover and preview it in the cover card. */
    private void uploadCover(File file) {
        // Shows the local file at once and replaces it with the uploaded URL on success, so the
        // preview does not wait for the network.
        if (coverImg != null) Glide.with(this).load(file).into(coverImg);
        new UserRepository(this).uploadImage(file, new UserRepository.Result<String>() {
            @Override public void onSuccess(String url) {
                // If create is tapped before this runs, the request goes out with the earlier
                // coverUrl, which is null for a first upload.
                coverUrl = url;
                if (coverImg != null) Glide.with(Create_Voice_Room_Activity.this).load(url).into(coverImg);
            }
            @Override public void onError(String message) {
                toast(message);
            }
        });
    }

    private void toast(String message) {
        // Null or empty messages are dropped without showing a toast.
        if (message != null && !message.isEmpty()) Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /** Room name — the typed Title, else from the signed-in account, else a label. */
    private String roomName() {
        if (titleInput != null) {
            // Because of the trim, a title of only whitespace counts as empty and falls through to
            // the account name.
            String typed = titleInput.getText().toString().trim();
            if (!typed.isEmpty()) return typed;
        }
        ApiModels.MeResponse me = UserRepository.cached();
        if (me != null && me.profile != null && me.profile.name != null && !me.profile.name.isEmpty()) {
            // For example, an account named Lee yields "Lee's Room".
            return me.profile.name + "'s Room";
        }
        return "Zago Room";
    }
}
