/*
 * Small replacement of the Spotify Web API client's models (not served): one page of a paged
 * answer. next is the address of the following page, or null on the last one.
 */
package kaaes.spotify.webapi.android.models;

import java.util.List;

public class Pager<T>
{
    public List<T> items;
    public int limit;
    public int offset;
    public String next;
}
