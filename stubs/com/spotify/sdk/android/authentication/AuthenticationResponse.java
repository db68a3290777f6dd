/*
 * Stand-in for the Spotify sign-in service's answer (the service is not served).
 */
package com.spotify.sdk.android.authentication;

public class AuthenticationResponse
{
    public enum Type
    {
        /**
         * Unlike the Spotify SDK's enum, this one has no CODE or UNKNOWN.
         */
        TOKEN, ERROR, EMPTY
    }

    private final Type type;
    private final String accessToken;
    private final String error;

    AuthenticationResponse(Type type, String accessToken, String error)
    {
        this.type = type;
        this.accessToken = accessToken;
        this.error = error;
    }

    public Type getType()
    {
        return type;
    }

    public String getAccessToken()
    {
        return accessToken;
    }

    public String getError()
    {
        return error;
    }
}
