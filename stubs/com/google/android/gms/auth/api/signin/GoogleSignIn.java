// Stand-in for Google Sign-In's GoogleSignIn: a sign-in service, not rebuilt. The sign-in
// activity's result Intent is the user's answer: extras "id", "name" and "photo" when signed
// in; without an "id" the sign-in failed as cancelled (status code 12501).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
    public static final int SIGN_IN_CANCELLED = 12501;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || !data.hasExtra("id")) {
            return new Task<>(null, new ApiException(SIGN_IN_CANCELLED));
        }
        String photo = data.getStringExtra("photo");
        return new Task<>(new GoogleSignInAccount(data.getStringExtra("id"), data.getStringExtra("name"),
                photo == null ? null : Uri.parse(photo)), null);
    }
}
