/*
 * Default MRAID delegate behavior for subclasses: supported features come from the web view's
 * context, proceed simply delegates to close, and toasts are shown on the view's context.
 */
package com.meldelix.sdk.mobileads.mraid.util;

import android.widget.Toast;

import com.meldelix.sdk.mobileads.mraid.MRAIDDelegate;
import com.meldelix.sdk.mobileads.mraid.MRAIDSupportedFeatures;
import com.meldelix.sdk.mobileads.mraid.MRAIDWebView;

public abstract class MRAIDBaseDelegate implements MRAIDDelegate {

	@Override
	public MRAIDSupportedFeatures getSupportedFeatures( MRAIDWebView view ) {
		return new MRAIDSupportedFeatures( view.getContext() );
	}

	@Override
	public void proceed( MRAIDWebView view ) {
		close( view );
	}

	@Override
	public void toast( MRAIDWebView view, String message, int durationS ) {
		// Toast offers only two lengths, so any request over 3 seconds becomes long; 5 gives
		// LENGTH_LONG, 3 gives LENGTH_SHORT.
		int duration = ( durationS > 3 ) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
		Toast.makeText( view.getContext(), message, duration ).show();

	}
}
