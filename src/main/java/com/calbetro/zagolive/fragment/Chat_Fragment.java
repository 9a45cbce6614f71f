/*
 * Shows the chat inbox as one scrolling list, official channel rows first and then the user's
 * conversations, both loaded over the network. load fetches the channel summary, asks MainActivity
 * to refresh its unread count and requests conversations; it runs when the view is created, on
 * pull-to-refresh and on each resume once the adapter exists. Tapping a channel clears its unread
 * mark locally and opens its inbox, and tapping a conversation opens the chat with that peer.
 * Callbacks return early when the fragment is no longer added.
 */
package com.calbetro.zagolive.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.activity.Chat_Activity;
import com.calbetro.zagolive.activity.MainActivity;
import com.calbetro.zagolive.activity.OfficialInboxActivity;
import com.calbetro.zagolive.adaptar.ConversationAdapter;
import com.calbetro.zagolive.adaptar.OfficialRowsAdapter;
import com.calbetro.zagolive.network.ApiClient;
import com.calbetro.zagolive.network.ChatRepository;
import com.calbetro.zagolive.network.OfficialApi;
import com.calbetro.zagolive.network.model.ApiModels;
import com.calbetro.zagolive.network.model.OfficialModels;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Chat_Fragment extends Fragment {

    private ConversationAdapter adapter;
    private OfficialRowsAdapter officialRows;
    private ChatRepository      chat;
    private SwipeRefreshLayout  refresh;
    private View                empty;

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater i, @Nullable ViewGroup c, @Nullable Bundle s) {
        return i.inflate(R.layout.fragment_chat_, c, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle s) {
        chat = new ChatRepository(requireContext());
        RecyclerView list = v.findViewById(R.id.chatListId);
        refresh = v.findViewById(R.id.chatRefreshId);
        empty = v.findViewById(R.id.chatEmptyId);

        // The lambda reads the officialRows field, which is assigned before the adapter can show
        // any row to click.
        officialRows = new OfficialRowsAdapter(ch -> {
            officialRows.clearUnread(ch);
            OfficialInboxActivity.open(requireContext(), ch);
        });

        adapter = new ConversationAdapter(conv -> {
            // A conversation without a peer does nothing on tap, since the chat screen is opened
            // with the peer's id, name and avatar.
            if (conv.peer == null) return;
            Chat_Activity.open(requireContext(), conv.peer.id, conv.peer.name,
                    conv.peer.avatarUrl);
        });
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        // ConcatAdapter places the official rows before the conversation rows in a single list.
        list.setAdapter(new ConcatAdapter(officialRows, adapter));
        list.setItemAnimator(null);
        refresh.setOnRefreshListener(this::load);
        load();
    }

    @Override public void onResume() {
        super.onResume();
        // Reloads on every resume once the view is set up, so returning from a chat shows fresh
        // conversations; the null check skips it when onViewCreated has not run.
        if (adapter != null) load();
    }

    /** Loads the official channel rows shown above the conversations. */
    private void loadOfficial() {
        ApiClient.get(requireContext()).create(OfficialApi.class).summary()
                .enqueue(new Callback<OfficialModels.SummaryResponse>() {
                    @Override public void onResponse(Call<OfficialModels.SummaryResponse> call,
                                                     Response<OfficialModels.SummaryResponse> r) {
                        // A response can arrive after the fragment is detached; its result is then
                        // dropped.
                        if (!isAdded() || officialRows == null) return;
                        if (r.isSuccessful() && r.body() != null && r.body().channels != null)
                            officialRows.submit(r.body().channels);
                    }
                    // Failures are ignored, leaving the channels shown earlier in place.
                    @Override public void onFailure(Call<OfficialModels.SummaryResponse> c, Throwable t) {}
                });
    }

    private void load() {
        loadOfficial();
        // The unread refresh is requested only when the host activity is MainActivity.
        if (getActivity() instanceof com.calbetro.zagolive.activity.MainActivity)
            ((com.calbetro.zagolive.activity.MainActivity) getActivity()).refreshUnread();
        chat.conversations(1, new ChatRepository.Result<ApiModels.ChatListResponse>() {
            @Override public void onSuccess(ApiModels.ChatListResponse d) {
                if (!isAdded()) return;
                // The spinner is stopped whether or not this load came from a pull-to-refresh.
                refresh.setRefreshing(false);
                adapter.submit(d.conversations);
                // The empty view follows the conversation adapter after submit, not the official
                // rows above it.
                empty.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
            }
            @Override public void onError(String m) {
                if (!isAdded()) return;
                refresh.setRefreshing(false);
                // An error toast appears only when no conversations are shown; otherwise the
                // earlier list stays without a message.
                if (adapter.isEmpty()) Toast.makeText(requireContext(), m, Toast.LENGTH_SHORT).show();
            }
        });
    }

}
