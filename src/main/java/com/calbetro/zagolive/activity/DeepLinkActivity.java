package com.calbetro.zagolive.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.calbetro.zagolive.network.AuthRepository;

/**
 * Entry point for app links carrying ?ls=<roomId> (live stream) or
 * ?vr=<roomId> (voice room). Opens the linked room on top of MainActivity.
 *
 * For a logged-out visitor it routes to {@link Login_Activity} and drops the
 * link (neither MainActivity nor the room is opened).
 */
public class DeepLinkActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String roomId = null, voiceRoomId = null;
        // A missing intent or URI leaves both ids null, which just opens MainActivity.
        Uri data = getIntent() != null ? getIntent().getData() : null;
        if (data != null) {
            roomId = data.getQueryParameter("ls");
            voiceRoomId = data.getQueryParameter("vr");
        }
        // Not signed in → send the user to login without opening the room.
        if (!new AuthRepository(this).isLoggedIn()) {
            startActivity(new Intent(this, Login_Activity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
            finish();
            return;
        }
        Intent home = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        // If both vr and ls are present, the voice room wins.
        if (voiceRoomId != null && !voiceRoomId.isEmpty()) {
            Intent room = new Intent(this, Voice_room_Activity.class)
                    .putExtra("ROOM_ID", voiceRoomId);
            // MainActivity is put under the room so Back from the room lands on home.
            startActivities(new Intent[]{home, room});
        } else if (roomId != null && !roomId.isEmpty()) {
            Intent live = new Intent(this, LiveStreaming.class)
                    .putExtra("room_id", roomId);
            startActivities(new Intent[]{home, live});
        } else {
            startActivity(home);
        }
        // This activity only routes, so it finishes and leaves no entry in the back stack.
        finish();
    }
}
