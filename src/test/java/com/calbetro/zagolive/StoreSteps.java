package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.activity.MainActivity;

import org.robolectric.shadows.ShadowDialog;

/** Steps the store tests share: sign in as a seeded user, find a row by its text, confirm. */
final class StoreSteps {

    private StoreSteps() {}

    /**
     * Signs in with Google as the user with that email; Main is open. The app keeps its session in
     * a test JVM, so a later test of the class is signed in as the first one's user already.
     */
    static MainActivity signIn(String email) {
        Activity login = launch();
        if (!login.isFinishing()) SignInTest.pickGoogleAccount(login, email, "Seed user");
        return follow(MainActivity.class);
    }

    /** The shown view under root with exactly that text, once it shows. */
    static TextView text(View root, String text) {
        waitFor(() -> find(root, text) != null);
        return find(root, text);
    }

    /** The list row holding the view. */
    static View row(View v) {
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        return v;
    }

    /** Taps the action of the row showing that name, once the action reads label (Buy now, Use...). */
    static void tap(View root, String name, String label) {
        action(root, name, label).performClick();
    }

    /** The action of the row showing that name, once it reads label. */
    static View action(View root, String name, String label) {
        View[] action = new View[1];
        waitFor(() -> {
            TextView t = find(root, name);
            action[0] = t == null ? null : row(t).findViewById(R.id.storeActionId);
            TextView text = action[0] == null ? null : action[0] instanceof TextView ? (TextView) action[0]
                    : action[0].findViewById(R.id.storeActionTextId);
            return text != null && label.contentEquals(text.getText());
        });
        return action[0];
    }

    /** Taps the confirm button of the confirm dialog on screen. */
    static void confirm() {
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.confirmOkId).performClick();
    }

    private static TextView find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }
}
