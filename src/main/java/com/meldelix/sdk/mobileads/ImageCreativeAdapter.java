/*
 * Shows an image line item in a WebAdView by filling the format.html asset with the image URL, a
 * redirect command URL, and a vertical alignment and background color chosen by placement type.
 * loadAd creates the view, hands it to the delegate and loads the HTML. showAd then places that
 * same view in a container, so it needs loadAd first. The web view client reports only the first
 * page finish or error, and turns a navigation to the bridge redirect URL into doClick.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebView;

import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.ZMobileAdUtils;

public class ImageCreativeAdapter extends BaseCreativeAdapter {
    /**
     * Decides the HTML background and alignment, and whether the native view is made transparent.
     */
    private final PlacementType mPlacementType;

    private final String TOP = "top";
    private final String CENTER = "center";
    private final String BLACK = "black";
    private final String TRANSPARENT = "transparent";

    private WebAdView mWebView;
    /**
     * Cleared after the first finish or error callback so later callbacks never report again; an
     * error arriving before the finish therefore suppresses the load report.
     */
    private boolean mFirstLoad = true;

    public ImageCreativeAdapter(LineItem ad, PlacementType placementType, CreativeAdapterDelegate delegate, AdReportService adReportService) {
        super(ad, delegate, adReportService);

        mPlacementType = placementType;
    }

    @Override
    public AdValidation validateAd() {
        // The URL check runs only when the base validation passed, so an earlier error message is
        // never overwritten.
        AdValidation validation = super.validateAd();
        if (validation.isValid()) {
            if (!URLUtil.isValidUrl(mContent.getPayload())) {
                validation.errorMessage = "IMAGE payload is not a valid URL";
            }
        }

        return validation;
    }

    @Override
    public View getContent() {
        return mWebView;
    }

    @Override
    public void loadAd(Context context) {
        // Init a webview for this adapter
        mWebView = new WebAdView(context);
        mDelegate.onCreatedView(mWebView, this);

        // We only want transparent backgrounds for Dynamic Ads
        if (mPlacementType == PlacementType.DynamicAdPlacement) {
            mWebView.setBackgroundColor(Color.TRANSPARENT);
        }

        mWebView.setScrollingEnabled(false);
        mWebView.setWebViewClient(new ImageCreativeAdapterWebViewClient());

        // HTML data
        mWebView.loadHTMLData(mContent.getPayloadBaseUrl(), getHTMLData(context));
    }

    @Override
    public void showAd(AdContainer container) {
        mContainer = container;
        mContainer.showAd(mWebView);
    }

    @Override
    public void destroyAd() {
        // The view is detached from its parent before it is destroyed. Afterwards mWebView is
        // null, so getContent returns null and the visibility callbacks do nothing.
        if (mWebView != null) {
            ViewGroup parent = (ViewGroup) mWebView.getParent();
            if (parent != null) {
                parent.removeView(mWebView);
            }
            mWebView.removeAllViews();
            mWebView.destroy();
            mWebView = null;
        }

        super.destroyAd();
    }

    @Override
    public void onAdVisible() {
        if (mWebView != null) {
            mWebView.onResume();
        }
    }

    @Override
    public void onAdHidden() {
        if (mWebView != null) {
            mWebView.onPause();
        }
    }

    private String getHTMLData(Context context) {
        // Replacement values
        String html = ZMobileAdUtils.readAssetTextFile(context, "format.html");
        String backgroundColor;
        String verticalAlign;

        // Banner gets black and top, Interstitial gets black and center, and DynamicAdPlacement
        // gets transparent and center.
        if (mPlacementType == PlacementType.DynamicAdPlacement) {
            backgroundColor = TRANSPARENT;
        } else {
            backgroundColor = BLACK;
        }

        if (mPlacementType == PlacementType.Interstitial || mPlacementType == PlacementType.DynamicAdPlacement) {
            verticalAlign = CENTER;
        } else {
            verticalAlign = TOP;
        }

        // Replace in HTML
        html = TextUtils.replace(
                html,
                new String[]{
                        "%%IMAGE_URL%%",
                        "%%REDIRECT_URL%%",
                        "%%VERTICAL_POSITION%%",
                        "%%BACKGROUND_COLOR%%"
                },
                new String[]{
                        mContent.getPayload(),
                        Bridge.Command.REDIRECT.mCommandUrl,
                        verticalAlign,
                        backgroundColor
                }).toString();

        return html;
    }

    @Override
    public void doExplicitClick() {
        doClick();
    }

    private class ImageCreativeAdapterWebViewClient extends DefaultWebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            if (mFirstLoad && mDelegate != null) {
                mDelegate.onLoadedAd(ImageCreativeAdapter.this);
            }
            mFirstLoad = false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (mFirstLoad && mDelegate != null) {
                mDelegate.onFailedToLoadAd(ImageCreativeAdapter.this, description);
            }
            mFirstLoad = false;
        }

        // Intercepts bridge command URLs and handles them
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Bridge-scheme URLs always return true, so the web view never loads them, even when
            // the host matches no command.
            if (url != null && url.startsWith(Bridge.SCHEME)) {
                Uri uri = Uri.parse(url);

                String command = uri.getHost();
                if (Bridge.Command.REDIRECT.matches(command)) {
                    doClick();
                }

                // handled
                return true;
            }

            return false;
        }
    }

    interface Bridge {
        String SCHEME = "zyngaads";

        enum Command {
            REDIRECT("redirect");

            final String mCommand;
            final String mCommandUrl;

            /**
             * mCommandUrl is the scheme, then ://, then the command, and it is the redirect target
             * put into the template; matches compares only the parsed host with mCommand,
             * case-sensitively.
             */
            Command(String command) {
                mCommand = command;
                mCommandUrl = SCHEME + "://" + command;
            }

            boolean matches(String command) {
                return mCommand.equals(command);
            }
        }
    }

    public enum PlacementType {
        Banner, Interstitial, DynamicAdPlacement
    }
}
