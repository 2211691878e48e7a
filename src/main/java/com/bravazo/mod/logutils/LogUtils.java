package com.bravazo.mod.logutils;

import com.bravazo.mod.BuildConfig;

public class LogUtils
{
    public static void log( String string )
    {
        // Only debug builds enter this branch; BuildConfig.DEBUG is fixed at build time.
        if ( BuildConfig.DEBUG )
        {
        }
    }
}
