/*
 * Stand-in for the Spotify sign-in service's request (the service is not served): it holds what
 * the sign-in page is opened with.
 */
package com.spotify.sdk.android.authentication;

import android.net.Uri;
import android.text.TextUtils;

public class AuthenticationRequest
{
    static final String AUTHORIZE_URI = "https://accounts.spotify.com/authorize";

    private final Builder builder;

    private AuthenticationRequest(Builder builder)
    {
        this.builder = builder;
    }

    /**
     * The sign-in page's address with client_id, response_type, redirect_uri and scope.
     */
    Uri toUri()
    {
        // Unlike the Spotify SDK, which adds scope only when scopes are set and also sends
        // show_dialog and tracking parameters, this stub always adds scope, empty if none.
        return Uri.parse(AUTHORIZE_URI).buildUpon()
                .appendQueryParameter("client_id", builder.clientId)
                .appendQueryParameter("response_type", builder.responseType.name().toLowerCase())
                .appendQueryParameter("redirect_uri", builder.redirectUri)
                .appendQueryParameter("scope", TextUtils.join(" ", builder.scopes))
                .build();
    }

    public static class Builder
    {
        private final String clientId;
        private final AuthenticationResponse.Type responseType;
        private final String redirectUri;
        private String[] scopes = new String[0];

        public Builder(String clientId, AuthenticationResponse.Type responseType, String redirectUri)
        {
            this.clientId = clientId;
            this.responseType = responseType;
            this.redirectUri = redirectUri;
        }

        public Builder setScopes(String[] scopes)
        {
            this.scopes = scopes;
            return this;
        }

        public AuthenticationRequest build()
        {
            return new AuthenticationRequest(this);
        }
    }
}
