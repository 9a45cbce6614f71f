package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.activity.MainActivity;
import com.calbetro.zagolive.network.TokenStore;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Steps the wallet and work-centre tests share: sign in as a seed user, open a screen, tap rows. */
final class Centres {

    private Centres() {}

    /**
     * Signs in with Google as the user of that e-mail (a seed user when it is a seed e-mail), once
     * per test JVM: the app's singletons, its token store among them, outlive a test method.
     */
    static void signIn(String email, String name) {
        if (TokenStore.get(RuntimeEnvironment.getApplication()).isLoggedIn()) return;
        SignInTest.pickGoogleAccount(launch(), email, name);
        follow(MainActivity.class);
    }

    /** Opens a screen as its caller does (a plain intent). */
    static <A extends Activity> A open(Class<A> type) {
        return type.cast(start(new Intent(RuntimeEnvironment.getApplication(), type)));
    }

    /** Waits for the list's row at the position, then taps it (or its view of that id). */
    static void tapRow(RecyclerView list, int position, int id) {
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        (id == 0 ? row : row.findViewById(id)).performClick();
    }

    /** Taps the view of that id in the dialog on top. */
    static void tapInDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    /** Waits for the next started intent of that action. */
    static Intent nextOf(String action) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent next;
            while ((next = nextStarted()) != null) {
                if (action.equals(next.getAction())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
