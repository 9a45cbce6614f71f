/*
 * Stand-in for com.facebook.login.LoginManager (Facebook Login SDK): the SDK needs Facebook's
 * services, which can't be had here.
 *
 * The login dialog is the device's part. logInWithReadPermissions starts it for a result through
 * the activity's result registry (action "com.facebook.login.LOGIN", the permissions and login
 * behaviour as extras); a run or test answers as the device would, with RESULT_OK and the data
 * made by resultFor(userId, name, email), or cancels (any other answer). resultFor is not part of the real
 * API: it is here because nothing else can play the dialog. The answer goes to the callback
 * registered for the login's CallbackManager, with an AccessToken carrying that account.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultRegistryOwner;
import androidx.activity.result.contract.ActivityResultContracts;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.WeakHashMap;

public class LoginManager {

    private static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    private static final String EXTRA_USER_ID = "user_id";
    private static final String EXTRA_NAME = "name";
    private static final String EXTRA_EMAIL = "email";
    private static final LoginManager INSTANCE = new LoginManager();

    private final Map<CallbackManager, FacebookCallback<LoginResult>> callbacks = new WeakHashMap<>();
    private LoginBehavior loginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public LoginManager setLoginBehavior(LoginBehavior loginBehavior) {
        this.loginBehavior = loginBehavior;
        return this;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbacks.put(callbackManager, callback);
    }

    public void logInWithReadPermissions(ActivityResultRegistryOwner owner, CallbackManager callbackManager,
                                         Collection<String> permissions) {
        Intent request = new Intent(ACTION_LOGIN)
                .putStringArrayListExtra("permissions", new ArrayList<>(permissions))
                .putExtra("login_behavior", loginBehavior.name());
        owner.getActivityResultRegistry()
                .register(ACTION_LOGIN, new ActivityResultContracts.StartActivityForResult(),
                        result -> onResult(callbackManager, result))
                .launch(request);
    }

    /** Nothing to drop: this stand-in keeps no session, every login asks the device again. */
    public void logOut() {
    }

    /** The device's answer to a login: the account chosen. */
    public static Intent resultFor(String userId, String name, String email) {
        return new Intent()
                .putExtra(EXTRA_USER_ID, userId)
                .putExtra(EXTRA_NAME, name)
                .putExtra(EXTRA_EMAIL, email);
    }

    private void onResult(CallbackManager callbackManager, ActivityResult result) {
        FacebookCallback<LoginResult> callback = callbacks.get(callbackManager);
        Intent data = result.getData();
        if (result.getResultCode() == Activity.RESULT_OK && data != null && data.hasExtra(EXTRA_USER_ID)) {
            AccessToken token = new AccessToken(data.getStringExtra(EXTRA_USER_ID),
                    data.getStringExtra(EXTRA_NAME), data.getStringExtra(EXTRA_EMAIL));
            if (callback != null) callback.onSuccess(new LoginResult(token));
        } else if (callback != null) {
            callback.onCancel();
        }
    }
}
