/*
 * Stand-in for the Spotify sign-in service's client (the service is not served): it opens the
 * sign-in page for a result and reads the redirect URI that the page answers with.
 */
package com.spotify.sdk.android.authentication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;

public class AuthenticationClient
{
    public static void openLoginActivity(Activity activity, int requestCode, AuthenticationRequest request)
    {
        activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, request.toUri()), requestCode);
    }

    /**
     * The redirect URI comes back as the intent's data: a token in its fragment, or an error as a
     * query parameter. Anything else, or a result other than RESULT_OK, is EMPTY.
     */
    public static AuthenticationResponse getResponse(int resultCode, Intent intent)
    {
        Uri redirect = intent == null ? null : intent.getData();
        if (resultCode != Activity.RESULT_OK || redirect == null)
            return new AuthenticationResponse(AuthenticationResponse.Type.EMPTY, null, null);

        Uri fragment = new Uri.Builder().encodedQuery(redirect.getEncodedFragment()).build();
        String token = fragment.getQueryParameter("access_token");
        String error = redirect.getQueryParameter("error");
        if (token != null)
            return new AuthenticationResponse(AuthenticationResponse.Type.TOKEN, token, null);
        if (error != null)
            return new AuthenticationResponse(AuthenticationResponse.Type.ERROR, null, error);
        return new AuthenticationResponse(AuthenticationResponse.Type.EMPTY, null, null);
    }

    /**
     * Forgets the sign-in page's session, so the next sign-in asks again.
     */
    public static void logout(Context context)
    {
        CookieManager.getInstance().removeAllCookies(null);
    }
}
