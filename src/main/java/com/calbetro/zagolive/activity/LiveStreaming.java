package com.calbetro.zagolive.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.calbetro.zagolive.R;

/** The video live room: a host's camera broadcast, or a viewer watching one. */
public class LiveStreaming extends AppCompatActivity {

    /** The room to watch. */
    public static final String EXTRA_ROOM_ID = "room_id";
    /** Set when hosting a new broadcast: its title and number of guest seats. */
    public static final String EXTRA_ROOM_NAME = "room_name";
    public static final String EXTRA_SEAT_COUNT = "seat_count";

    /** Starts a broadcast of the user's own room. */
    public static void host(Activity activity, String roomName, int seatCount) {
        activity.startActivity(new Intent(activity, LiveStreaming.class)
                .putExtra(EXTRA_ROOM_NAME, roomName)
                .putExtra(EXTRA_SEAT_COUNT, seatCount));
    }

    /** Joins someone's live room as a viewer. */
    public static void open(Context context, String roomId) {
        context.startActivity(new Intent(context, LiveStreaming.class)
                .putExtra(EXTRA_ROOM_ID, roomId));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_streaming);
    }
}
