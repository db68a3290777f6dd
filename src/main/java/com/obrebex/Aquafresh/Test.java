/*
 * Writes one fixed debug message to the Android log under the tag TEST.
 */
package com.obrebex.Aquafresh;

import android.util.Log;

public class Test
{
    public static void PrintTest()
    {
        Log.d("TEST", "This is a test message");
    }
}
