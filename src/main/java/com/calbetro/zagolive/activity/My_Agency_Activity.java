/*
 * Loads the host-request status once in onCreate and renders it: each entry in hosts becomes one
 * inflated card under the cards container, the pending request fills a single text line, and an
 * empty note shows only when there is neither. The network callback feeds bind, which clears and
 * rebuilds the cards on each call, so a repeated bind does not duplicate them. typeLabel maps the
 * live type to one of two labels for both the cards and the pending line, and toast reports failed
 * or unreachable requests.
 */
package com.calbetro.zagolive.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.network.ApiClient;
import com.calbetro.zagolive.network.HostRequestApi;
import com.calbetro.zagolive.network.model.HostModels;
import com.calbetro.zagolive.utils.Dates;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The agencies I host for (one card per live type, with what I earned there) and a pending host
 * request, from host-request/status.
 */
public class My_Agency_Activity extends AppCompatActivity {

    /**
     * Container the host cards are added to; bind empties it before adding any.
     */
    private LinearLayout cards;
    private TextView pending, empty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_my_agency);
        // Pads the root by the system bar insets, since EdgeToEdge lets content draw under the
        // bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        cards = findViewById(R.id.myAgencyCardsId);
        pending = findViewById(R.id.myAgencyPendingId);
        empty = findViewById(R.id.myAgencyEmptyId);
        findViewById(R.id.backButtonId).setOnClickListener(v -> finish());

        ApiClient.get(this).create(HostRequestApi.class).status().enqueue(new Callback<HostModels.StatusResponse>() {
            @Override public void onResponse(Call<HostModels.StatusResponse> c, Response<HostModels.StatusResponse> r) {
                // The response can arrive after the user has left; binding views of a finishing
                // activity is skipped.
                if (isFinishing()) return;
                // An error status or an empty body both end in the same generic toast, and the
                // screen keeps its initial views.
                if (r.isSuccessful() && r.body() != null) bind(r.body());
                else toast(getString(R.string.something_went_wrong));
            }
            @Override public void onFailure(Call<HostModels.StatusResponse> c, Throwable t) {
                if (!isFinishing()) toast(getString(R.string.no_internet));
            }
        });
    }

    private void bind(HostModels.StatusResponse status) {
        cards.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        // A null hosts list counts as empty, so hosting is false and no card is built.
        boolean hosting = status.hosts != null && !status.hosts.isEmpty();
        if (hosting) {
            for (HostModels.MyHost h : status.hosts) {
                // Inflated with the container as parent for layout params but not attached, so
                // addView below attaches each card exactly once.
                View card = inflater.inflate(R.layout.item_my_host_card, cards, false);
                ((TextView) card.findViewById(R.id.myHostTypeTVId))
                        .setText(getString(R.string.you_are_host, typeLabel(h.liveType)));
                // Without an agency the agency line keeps whatever text the card layout gives it;
                // a missing earned amount is shown as 0.
                if (h.agency != null) {
                    ((TextView) card.findViewById(R.id.myHostAgencyTVId))
                            .setText(getString(R.string.host_agency_line, h.agency.name, h.agency.displayId()));
                }
                ((TextView) card.findViewById(R.id.myHostSinceTVId))
                        .setText(getString(R.string.my_agency_since_earned, Dates.hostDate(h.since),
                                h.earnedDiamonds != null ? h.earnedDiamonds : "0"));
                cards.addView(card);
            }
        }
        // Text is set only when a request exists, and a null agency gives an empty agency name.
        if (status.pending != null) {
            pending.setText(getString(R.string.pending_request_text, typeLabel(status.pending.liveType),
                    status.pending.agency != null ? status.pending.agency.name : ""));
        }
        // Visibility is set in every case, so a missing request hides the line.
        pending.setVisibility(status.pending != null ? View.VISIBLE : View.GONE);
        // Example: no hosts and no pending request makes the empty note visible; one host or a
        // pending request hides it.
        empty.setVisibility(!hosting && status.pending == null ? View.VISIBLE : View.GONE);
    }

    private String typeLabel(String liveType) {
        // Anything other than exactly "AUDIO", including null, is labelled as video live.
        return getString("AUDIO".equals(liveType) ? R.string.audio_live : R.string.video_live);
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
