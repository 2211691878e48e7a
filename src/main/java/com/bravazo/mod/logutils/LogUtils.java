/*
 * Writes debug-level log lines under one shared tag, and only in debug builds.
 */
package com.bravazo.mod.logutils;

import android.util.Log;

import com.bravazo.mod.BuildConfig;
import com.bravazo.mod.rest.Constants;

public class LogUtils
{
    public static void log( String string )
    {
        if ( BuildConfig.DEBUG )
        {
            // String.valueOf turns a null argument into the text "null".
            Log.d(Constants.TAG, String.valueOf(string));
        }
    }
}
