package com.calbetro.zagolive.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.model.GiftItem;
import com.calbetro.zagolive.network.room.model.VoiceRoomResponse;
import com.calbetro.zagolive.room.Minimizable;
import com.calbetro.zagolive.utils.FloatingRoomManager;

import java.util.ArrayList;
import java.util.List;

/** The voice (party) room: seats, audience, chat and gifts. */
public class Voice_room_Activity extends AppCompatActivity implements Minimizable {

    /** The room to enter. */
    public static final String ROOM_ID = "ROOM_ID";
    /** The room as last seen, handed back by the floating window. */
    public static final String VOICE_ROOM_DATA = "VOICE_ROOM_DATA";
    /** Set when hosting a room just set up: its title, seat count and cover. */
    public static final String EXTRA_ROOM_NAME = "room_name";
    public static final String EXTRA_SEAT_COUNT = "seat_count";
    public static final String EXTRA_COVER_URL = "cover_url";
    /** Set to enter the user's own room, whose id the server knows. */
    public static final String EXTRA_MINE = "enter_mine";

    private String roomId;
    /** Ids of the members in the room, for the audience list. */
    private final List<String> audienceIds = new ArrayList<>();
    /** The gift and quantity last chosen in the gift sheet. */
    private GiftItem chosenGift;
    private int chosenQuantity;

    public static void open(Context context, String roomId) {
        context.startActivity(new Intent(context, Voice_room_Activity.class)
                .putExtra(ROOM_ID, roomId));
    }

    public static void host(Activity activity, String name, int seatCount, String coverUrl) {
        activity.startActivity(new Intent(activity, Voice_room_Activity.class)
                .putExtra(EXTRA_ROOM_NAME, name)
                .putExtra(EXTRA_SEAT_COUNT, seatCount)
                .putExtra(EXTRA_COVER_URL, coverUrl));
    }

    public static void enterMine(Activity activity) {
        activity.startActivity(new Intent(activity, Voice_room_Activity.class)
                .putExtra(EXTRA_MINE, true));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_room);
        roomId = getIntent().getStringExtra(ROOM_ID);
    }

    public String getRoomId() {
        return roomId;
    }

    public List<String> getAudienceIdList() {
        return audienceIds;
    }

    /** Opens the SVIP privileges on the given privilege. */
    public void showSvipPrivilegesBottomSheet(int privilegeIndex) {
        startActivity(new Intent(this, SVIP_Previlege.class)
                .putExtra("selected_privilege_index", privilegeIndex));
    }

    public void onGiftSelectedWithQuantity(GiftItem gift, int quantity) {
        chosenGift = gift;
        chosenQuantity = quantity;
    }

    /** Shows the room as a floating bubble over the app's other screens. */
    @Override
    public boolean minimizeToFloatingWindow() {
        VoiceRoomResponse.VoiceRoomData data =
                (VoiceRoomResponse.VoiceRoomData) getIntent().getSerializableExtra(VOICE_ROOM_DATA);
        FloatingRoomManager.getInstance().show(this,
                getIntent().getStringExtra(EXTRA_ROOM_NAME),
                getIntent().getStringExtra(EXTRA_COVER_URL), roomId, data);
        return true;
    }
}
