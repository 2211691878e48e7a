/*
 * Font lookups go through one synchronized method over a static map, so two threads asking for the
 * same name at once still load it only once, and the cache lasts as long as the process.
 */
package com.bravazo.mod.rest;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Loads each font of assets/fonts/<name>.ttf once and keeps it.
 */
public class Typefaces {

    private static final HashMap<String, Typeface> cache = new HashMap<String, Typeface>();

    public static synchronized Typeface get(Context context, String name) {
        Typeface typeface = cache.get(name);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + name + ".ttf");
            cache.put(name, typeface);
        }
        return typeface;
    }
}
