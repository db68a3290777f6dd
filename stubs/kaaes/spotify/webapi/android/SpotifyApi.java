/*
 * Small replacement of the Spotify Web API client (not served): Retrofit 1.9 does the HTTP and
 * JSON work. The endpoint is the system property "spotify.webapi.endpoint", by default the public
 * Web API.
 */
package kaaes.spotify.webapi.android;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;

public class SpotifyApi
{
    public static final String ENDPOINT_PROPERTY = "spotify.webapi.endpoint";
    public static final String DEFAULT_ENDPOINT = "https://api.spotify.com/v1";

    private String accessToken;

    public void setAccessToken(String accessToken)
    {
        this.accessToken = accessToken;
    }

    /**
     * Every request carries the access token as a Bearer header.
     */
    public SpotifyService getService()
    {
        return new RestAdapter.Builder()
                .setEndpoint(System.getProperty(ENDPOINT_PROPERTY, DEFAULT_ENDPOINT))
                .setRequestInterceptor(new RequestInterceptor()
                {
                    @Override
                    public void intercept(RequestFacade request)
                    {
                        request.addHeader("Authorization", "Bearer " + accessToken);
                    }
                })
                .build()
                .create(SpotifyService.class);
    }
}
