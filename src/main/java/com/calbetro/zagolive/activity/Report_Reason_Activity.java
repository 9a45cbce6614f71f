/*
 * Lets the user report another user. The target's ID, name and avatar arrive as intent extras
 * written by open(), the reason chips are fetched from the server, and the report is sent through
 * ChatRepository. Tapping a chip stores its key in picked and restyles every chip by comparing its
 * tag with that key. submit() requires a target ID, a picked reason and non-blank details, and the
 * sending flag blocks repeat taps until the server replies. Success closes the screen; failure
 * restores the button text and shows the error.
 */
package com.calbetro.zagolive.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.network.ChatRepository;
import com.calbetro.zagolive.network.model.ApiModels;
import com.bumptech.glide.Glide;
import com.google.android.flexbox.FlexboxLayout;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Report a user (activity_report_reason.xml). A reason chip is mandatory and
 * the details box is required, so the user must explain.
 */
public class Report_Reason_Activity extends AppCompatActivity {

    private static final String EXTRA_USER_ID = "user_id";
    private static final String EXTRA_NAME = "name";
    private static final String EXTRA_AVATAR = "avatar";

    /**
     * Static entry point; the extra keys written here are the ones onCreate and bindTarget read
     * back, so the two must stay in step.
     */
    public static void open(Context context, String userId, String name, String avatar) {
        Intent i = new Intent(context, Report_Reason_Activity.class);
        i.putExtra(EXTRA_USER_ID, userId);
        i.putExtra(EXTRA_NAME, name);
        i.putExtra(EXTRA_AVATAR, avatar);
        context.startActivity(i);
    }

    private ChatRepository chat;
    private String targetId;
    /**
     * Key of the selected reason, null until a chip is tapped; submit refuses to send while it is
     * null.
     */
    private String picked;
    private FlexboxLayout chips;
    private EditText details;
    /**
     * True while a report request is in flight; both callbacks clear it before the finishing
     * check, so it is never left set.
     */
    private boolean sending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_report_reason);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

        chat = new ChatRepository(this);
        // A missing user ID does not stop the screen from showing, but submit then returns without
        // sending.
        targetId = getIntent().getStringExtra(EXTRA_USER_ID);
        chips = findViewById(R.id.reportChipsId);
        details = findViewById(R.id.reportDetailsId);

        bindTarget();
        loadReasons();

        findViewById(R.id.backButtonId).setOnClickListener(v -> finish());
        findViewById(R.id.reportSubmitId).setOnClickListener(v -> submit());
    }

    private void bindTarget() {
        TextView name = findViewById(R.id.reportNameId);
        TextView userId = findViewById(R.id.reportUserIdId);
        CircleImageView avatar = findViewById(R.id.reportAvatarId);
        name.setText(getIntent().getStringExtra(EXTRA_NAME));
        // A null ID is shown as an empty string inside the prefix format instead of the word null.
        userId.setText(getString(R.string.id_prefix, targetId == null ? "" : targetId));
        // Glide shows the sample image while loading and also when the avatar URL is null or fails
        // to load.
        Glide.with(this).load(getIntent().getStringExtra(EXTRA_AVATAR))
                .placeholder(R.drawable.sample_profile_img)
                .error(R.drawable.sample_profile_img)
                .into(avatar);
    }

    private void loadReasons() {
        chat.reportReasons(new ChatRepository.Result<ApiModels.ReportReasonsResponse>() {
            @Override
            public void onSuccess(ApiModels.ReportReasonsResponse data) {
                // A reply with no reasons list leaves the existing chips untouched.
                if (isFinishing() || data.reasons == null) return;
                // Clearing first keeps chips from piling up if reasons are delivered more than
                // once.
                chips.removeAllViews();
                for (ApiModels.ReportReason r : data.reasons) addChip(r);
            }

            @Override
            public void onError(String message) {
                if (!isFinishing()) toast(message);
            }
        });
    }

    private void addChip(ApiModels.ReportReason reason) {
        TextView chip = (TextView) LayoutInflater.from(this)
                .inflate(R.layout.item_report_chip, chips, false);
        chip.setText(reason.label);
        chip.setOnClickListener(v -> {
            // Selection is single choice: storing the new key and redrawing every chip deselects
            // the previous one.
            picked = reason.key;
            refreshChips();
        });
        // The key is kept as the tag so refreshChips can match views to the picked reason without
        // a separate map.
        chip.setTag(reason.key);
        chips.addView(chip);
    }

    private void refreshChips() {
        for (int i = 0; i < chips.getChildCount(); i++) {
            View child = chips.getChildAt(i);
            // A null tag never matches, and while picked is null no chip shows as selected.
            boolean selected = child.getTag() != null && child.getTag().equals(picked);
            child.setBackgroundResource(selected ? R.drawable.report_chip_selected : R.drawable.report_chip_normal);
            if (child instanceof TextView) {
                ((TextView) child).setTextColor(getColor(R.color.text_color));
            }
        }
    }

    private void submit() {
        // Returning silently while a send is pending prevents duplicate reports from repeated
        // taps.
        if (sending || targetId == null) return;
        if (picked == null) {
            toast(getString(R.string.report_pick_reason));
            return;
        }
        // Details are required.
        String text = details.getText().toString().trim();
        if (text.isEmpty()) {
            toast(getString(R.string.report_need_details));
            details.requestFocus();
            return;
        }
        // The flag is set before the request, so a second tap during the round trip is ignored.
        sending = true;
        TextView button = findViewById(R.id.reportSubmitTextId);
        button.setText(R.string.report_sending);
        // The third argument is passed as null; the target ID, picked key and trimmed details are
        // the values sent.
        chat.report(targetId, picked, null, text, new ChatRepository.Result<ApiModels.SimpleResponse>() {
            @Override
            public void onSuccess(ApiModels.SimpleResponse data) {
                sending = false;
                if (isFinishing()) return;
                toast(getString(R.string.report_sent));
                finish();
            }

            @Override
            public void onError(String message) {
                sending = false;
                if (isFinishing()) return;
                // Only the error path restores the button label, because success finishes the
                // activity.
                button.setText(R.string.report_submit);
                toast(message);
            }
        });
    }

    private void toast(String message) {
        if (message != null && !message.isEmpty()) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }
}
