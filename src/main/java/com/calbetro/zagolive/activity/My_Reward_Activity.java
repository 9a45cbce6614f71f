/*
 * Shows a two-tab rewards screen: tapping either tab restyles both tab headers and swaps the
 * matching fragment into one shared container. onCreate binds the six header views, selects the
 * regular tab by default, then wires each tab to its selector. selectRegular and selectActivity
 * mirror each other: one tab becomes bold, white and underlined, the other normal, Ash_Blue and
 * without its line. The header fields must be bound before either selector runs, because both
 * write to all six.
 */
package com.calbetro.zagolive.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.fragment.My_Reward_Regular_Fragment;
import com.calbetro.zagolive.fragment.Reward_Activity_Fragment;

public class My_Reward_Activity extends AppCompatActivity {

    LinearLayout regularTab, activityTab;
    TextView regularText, activityText;
    View regularLine, activityLine;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_my_reward);
        // Pads the root by the system bar insets so edge-to-edge content is not drawn under the
        // status or navigation bar; the insets are returned unconsumed so child views still
        // receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        regularTab = findViewById(R.id.regularTab);
        activityTab = findViewById(R.id.activityTab);
        regularText = findViewById(R.id.regularText);
        activityText = findViewById(R.id.activityText);
        regularLine = findViewById(R.id.regularLine);
        activityLine = findViewById(R.id.activityLine);

        // default fragment
        selectRegular();

        // Tapping the tab that is already selected still runs its selector, which replaces the
        // fragment with a new instance, so the tab's content is rebuilt.
        regularTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectRegular();
            }
        });

        activityTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectActivity();
            }
        });

    }

    /**
     * GONE rather than INVISIBLE removes the inactive underline from layout entirely instead of
     * leaving an empty gap.
     */
    private void selectRegular() {

        // 🔥 Regular active
        regularText.setTypeface(null, Typeface.BOLD);
        regularText.setTextColor(ContextCompat.getColor(this, R.color.white));
        activityText.setTypeface(null, Typeface.NORMAL);
        activityText.setTextColor(ContextCompat.getColor(this, R.color.Ash_Blue));
        regularLine.setVisibility(View.VISIBLE);
        activityLine.setVisibility(View.GONE);
        // replace drops whatever fragment sits in fragmentContainer. Nothing is added to the back
        // stack, so Back leaves the activity instead of returning to the previous tab.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragmentContainer, new My_Reward_Regular_Fragment())
                .commit();
    }

    // 🔥 Activity selected
    private void selectActivity() {
        // Same steps as selectRegular with the roles of the two tabs swapped; any style change
        // made in one selector must be mirrored here.
        activityText.setTypeface(null, Typeface.BOLD);
        activityText.setTextColor(ContextCompat.getColor(this, R.color.white));
        regularText.setTypeface(null, Typeface.NORMAL);
        regularText.setTextColor(ContextCompat.getColor(this, R.color.Ash_Blue));
        activityLine.setVisibility(View.VISIBLE);
        regularLine.setVisibility(View.GONE);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragmentContainer, new Reward_Activity_Fragment())
                .commit();
    }
}
