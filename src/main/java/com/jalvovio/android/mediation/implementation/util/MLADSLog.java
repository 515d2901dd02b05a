/*
 * Sends the library's messages to Android's Log at debug level.
 */
package com.jalvovio.android.mediation.implementation.util;

import android.util.Log;

/**
 * The library's debug log.
 */
public class MLADSLog
{
    public static void d(String tag, String message)
    {
        Log.d(tag, message);
    }
}
