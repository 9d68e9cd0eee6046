/*
 * Opens a stored URL through an ACTION_VIEW intent after lowercasing its scheme, returning false
 * for an empty URL or when any exception is caught and logged.
 */
package com.meldelix.sdk.mobileads.mraid.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

public class URLRedirect {
	private static final String LOG_TAG = URLRedirect.class.getSimpleName();

	private String mURL;

	public URLRedirect( String url ) {
		mURL = url;
	}

	public boolean open( Context context ) {
		boolean result = false;

		try {
			if( !TextUtils.isEmpty( mURL ) ) {
				int pos = mURL.indexOf( ":" );
				if( pos > 0 ) {
					// Force the protocol/scheme to lower case.
					mURL = mURL.substring( 0, pos ).toLowerCase( Locale.US ) + mURL.substring( pos );
				}

				Intent intent = new Intent( Intent.ACTION_VIEW );
				// Required when the context is not an Activity, since Android refuses to start
				// activities from such contexts without a new task.
				intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
				intent.setData( Uri.parse( mURL ) );
				context.startActivity( intent );
				result = true;
			}
		}
		catch( Exception e ) {
			Log.e( LOG_TAG, "Error opening URL: " + mURL, e );
		}

		return result;
	}
}
