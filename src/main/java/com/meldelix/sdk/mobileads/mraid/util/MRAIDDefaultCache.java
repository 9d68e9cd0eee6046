/*
 * Keeps MRAID cache strings in a private SharedPreferences file whose name comes from the
 * constructor, with a fixed default. Every operation gets that file through getDefaultCache, which
 * opens it on first use and then reuses it. cacheGet hands its result to the completion block
 * before returning, while the write methods commit before returning.
 */
package com.meldelix.sdk.mobileads.mraid.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.mraid.MRAIDCache;

public class MRAIDDefaultCache implements MRAIDCache {

    private static final String DefaultCacheName = "com.meldelix.MRAIDCache";

    private final String mCacheName;

    private SharedPreferences mCache;

    public MRAIDDefaultCache() {
        this(DefaultCacheName);
    }

    public MRAIDDefaultCache(String cacheName) {
        mCacheName = cacheName;
    }

    @Override
    public void cacheGet(Context context, String key, CompletionBlock<String> completionBlock) {
        SharedPreferences sharedPreferences = getDefaultCache(context);
        // A missing key passes null to the completion block.
        String data = sharedPreferences.getString(key, null);
        completionBlock.onComplete(data);
    }

    @Override
    public void cacheSet(Context context, String key, String value) {
        SharedPreferences sharedPreferences = getDefaultCache(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        // commit writes synchronously, so a later cacheGet on this instance sees the new value.
        editor.commit();
    }

    @Override
    public void cacheRemove(Context context, String key) {
        SharedPreferences sharedPreferences = getDefaultCache(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(key);
        editor.commit();
    }

    @Override
    public void clear(Context context) {
        SharedPreferences sharedPreferences = getDefaultCache(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.commit();
    }

    protected SharedPreferences getDefaultCache(Context context) {
        // Only the Context from the first call is used; later contexts are ignored once the
        // preferences are open.
        if (mCache == null) {
            mCache = context.getSharedPreferences(mCacheName, Context.MODE_PRIVATE);
        }

        return mCache;
    }

}
