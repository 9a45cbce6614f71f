/*
 * Shows two tabs, Feedback and My Feedback, that swap fragments inside one container. The selected
 * tab gets white bold text and a visible underline, while the other gets steel-gray normal text
 * and a hidden underline. onCreate applies this style to the Feedback tab and loads
 * FeedBack_Fragment. Each tab tap restyles both tabs and replaces the container with a new
 * instance of that tab's fragment, without adding to the back stack, so Back leaves the activity
 * instead of returning to the previous tab.
 */
package com.calbetro.zagolive.activity;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.fragment.FeedBack_Fragment;
import com.calbetro.zagolive.fragment.My_Feedback_Fragment;

public class Feedback_Activity extends AppCompatActivity {
    LinearLayout feedbackTab, myFeedbackTab;
    TextView feedbackText, myFeedbackText;
    View feedbackLine, myFeedbackLine;
    FrameLayout feedbackContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_feedback);
        // Pads the root view by the system bar insets so edge-to-edge content stays clear of the
        // status and navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // Initialize views
        feedbackTab = findViewById(R.id.feedbackTab);
        myFeedbackTab = findViewById(R.id.myFeedbackTab);
        feedbackText = findViewById(R.id.feedbackText);
        myFeedbackText = findViewById(R.id.myFeedbackText);
        feedbackLine = findViewById(R.id.feedbackLine);
        myFeedbackLine = findViewById(R.id.myFeedbackLine);
        feedbackContainer = findViewById(R.id.feedbackContainer);

        // Set initial UI
        feedbackText.setTextColor(Color.WHITE);
        feedbackText.setTypeface(null, Typeface.BOLD);
        feedbackLine.setVisibility(View.VISIBLE);

        myFeedbackText.setTextColor(ContextCompat.getColor(this, R.color.steel_gray));
        myFeedbackText.setTypeface(null, Typeface.NORMAL);
        myFeedbackLine.setVisibility(View.GONE);

        // Load default fragment
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.feedbackContainer, new FeedBack_Fragment())
                .commit();

        // Feedback tab click
        feedbackTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feedbackText.setTextColor(Color.WHITE);
                feedbackText.setTypeface(null, Typeface.BOLD);
                feedbackLine.setVisibility(View.VISIBLE);

                myFeedbackText.setTextColor(ContextCompat.getColor(Feedback_Activity.this, R.color.steel_gray));
                myFeedbackText.setTypeface(null, Typeface.NORMAL);
                myFeedbackLine.setVisibility(View.GONE);

                // A new fragment is created even when this tab is already selected, so tapping it
                // again resets its contents.
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.feedbackContainer, new FeedBack_Fragment())
                        .commit();
            }
        });

        // My Feedback tab click
        myFeedbackTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myFeedbackText.setTextColor(Color.WHITE);
                myFeedbackText.setTypeface(null, Typeface.BOLD);
                myFeedbackLine.setVisibility(View.VISIBLE);

                feedbackText.setTextColor(ContextCompat.getColor(Feedback_Activity.this, R.color.steel_gray));
                feedbackText.setTypeface(null, Typeface.NORMAL);
                feedbackLine.setVisibility(View.GONE);

                // Replaces whatever fragment is showing with a fresh My_Feedback_Fragment; this
                // tap does not add to the back stack either.
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.feedbackContainer, new My_Feedback_Fragment())
                        .commit();
            }
        });
    }
}
