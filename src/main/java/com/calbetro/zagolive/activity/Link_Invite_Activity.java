/*
 * Shows a two-tab invite screen that swaps the fragment in fragmentContainer between
 * link_invite_Fragment and ID_Invite_Fragment. onCreate pads the root view by the system bar
 * insets, styles the link tab as selected and loads its fragment. It then wires each tab so that a
 * tap whitens and bolds its own label, shows its underline, greys the other tab and replaces the
 * fragment.
 */
package com.calbetro.zagolive.activity;

import android.graphics.Color;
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
import com.calbetro.zagolive.fragment.ID_Invite_Fragment;
import com.calbetro.zagolive.fragment.link_invite_Fragment;

public class Link_Invite_Activity extends AppCompatActivity {

    /**
     * Label, underline and clickable container for each tab; every tab switch restyles each label
     * and underline pair together.
     */
    TextView linkInviteText, idInviteText;
    View linkInviteLine, idInviteLine;
    LinearLayout linkInviteTab, idInviteTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_link_invite);
        // EdgeToEdge lets content draw behind the system bars, so the root view is padded by their
        // insets to keep it clear of them; the insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        linkInviteText = findViewById(R.id.linkInviteText);
        idInviteText = findViewById(R.id.idInviteText);
        linkInviteLine = findViewById(R.id.linkInviteLine);
        idInviteLine = findViewById(R.id.idInviteLine);
        linkInviteTab = findViewById(R.id.linkInviteTab);
        idInviteTab = findViewById(R.id.idInviteTab);

        //Link Invite
        linkInviteText.setTextColor(Color.WHITE);
        // Passing null as the typeface keeps the view's default family and changes only its style.
        linkInviteText.setTypeface(null, Typeface.BOLD);
        linkInviteLine.setVisibility(View.VISIBLE);

        //ID Invite
        idInviteText.setTextColor(ContextCompat.getColor(this, R.color.Ash_Blue));
        idInviteText.setTypeface(null, Typeface.NORMAL);
        idInviteLine.setVisibility(View.GONE);
        // The link tab is the default, so its fragment is loaded on every creation; replace,
        // unlike add, swaps out any restored fragment instead of stacking a second one.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragmentContainer, new link_invite_Fragment())
                .commit();

        // A tap always builds a new fragment, even when this tab is already selected, so the shown
        // fragment is replaced by a fresh instance.
        linkInviteTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                linkInviteText.setTextColor(Color.WHITE);
                linkInviteText.setTypeface(null, Typeface.BOLD);
                linkInviteLine.setVisibility(View.VISIBLE);

                idInviteText.setTextColor(ContextCompat.getColor(Link_Invite_Activity.this, R.color.Ash_Blue));
                idInviteText.setTypeface(null, Typeface.NORMAL);
                idInviteLine.setVisibility(View.GONE);

                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragmentContainer, new link_invite_Fragment())
                        .commit();
            }
        });

        // Same three view changes as the link tab handler with the roles swapped, loading
        // ID_Invite_Fragment instead.
        idInviteTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                idInviteText.setTextColor(Color.WHITE);
                idInviteText.setTypeface(null, Typeface.BOLD);
                idInviteLine.setVisibility(View.VISIBLE);

                linkInviteText.setTextColor(ContextCompat.getColor(Link_Invite_Activity.this, R.color.Ash_Blue));
                linkInviteText.setTypeface(null, Typeface.NORMAL);
                linkInviteLine.setVisibility(View.GONE);

                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragmentContainer, new ID_Invite_Fragment())
                        .commit();
            }
        });
    }
}
