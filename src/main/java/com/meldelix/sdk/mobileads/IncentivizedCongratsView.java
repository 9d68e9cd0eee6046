/*
 * Shows a congratulations popup as a transparent, non-scrolling web view, sized from fixed design
 * dimensions scaled by screen density and centered in a RelativeLayout parent. loadData fills a
 * raw HTML template with the callback values, or loads a default template when there are none. A
 * navigation to the dismiss command URL is reported to the delegate instead of being loaded.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.meldelix.sdk.mobileads.util.ZMobileAdUtils;

import java.util.Map;
import java.util.regex.Matcher;

class IncentivizedCongratsView extends WebAdView {
    private CongratsViewDelegate mDelegate;

    private Context mContext;

    IncentivizedCongratsView(Context context, CongratsViewDelegate delegate) {
        super(context);

        mDelegate = delegate;
        mContext = context;

        setWebViewClient(new DefaultWebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Uses contains rather than equals, so a URL with extra text around the command
                // also dismisses; the URL is consumed even when no delegate is set.
                if (url.contains(COMMANDS.W2E_DISMISS)) {
                    if (mDelegate != null) {
                        mDelegate.onViewDismissed();
                    }

                    return true;
                }

                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        // Initiate RelativeLayout LayoutParams based on the HTML for the Congrats pop-up
        Resources r = mContext.getResources();
        // Scale is relative to 240 dpi and the border is added unscaled: at 480 dpi the width is
        // 400 × 2 + 32 = 832 px and the height is 320 × 2 + 32 = 672 px.
        final float dpi_scale = r.getDisplayMetrics().densityDpi / 240.0f;
        final float widthF = KnownDimensions.W2E_CONGRATS_SCREEN_WIDTH * dpi_scale + KnownDimensions.W2E_CONGRATS_SCREEN_BORDER * 2;
        int width = (int) widthF;
        int height = (int) (KnownDimensions.W2E_CONGRATS_SCREEN_HEIGHT * dpi_scale + KnownDimensions.W2E_CONGRATS_SCREEN_BORDER * 2);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        setLayoutParams(lp);

        // Set initial scale by decreasing real perc based on the max dimensions
        final int realPerc = (int) (100.0f * widthF / (KnownDimensions.W2E_CONGRATS_SCREEN_WIDTH_HTML + KnownDimensions.W2E_CONGRATS_SCREEN_BORDER * 2));
        setInitialScale(realPerc);

        getSettings().setLoadWithOverviewMode(true);
        setBackgroundColor(Color.TRANSPARENT);
        setScrollingEnabled(false);
    }


    void loadData(Map<String, String> callbackData) {
        String html;
        if (callbackData == null) {
            // A null map selects the default template and skips all placeholder replacement.
            html = ZMobileAdUtils.readRawTextFile(mContext, AdResource.raw.w2e_congrats_default.id(mContext));
        } else {
            html = ZMobileAdUtils.readRawTextFile(mContext, AdResource.raw.w2e_congrats.id(mContext));

            // Fill the template placeholders with the callback values
            for (Map.Entry<String, String> replace : callbackData.entrySet()) {
                // String.format turns %% into %, so the key amount yields a pattern that matches
                // {% amount %}; quoteReplacement keeps $ and backslashes in values literal.
                html = html.replaceAll(String.format(Fields.TEMPLATE_MODIFIER_FORMAT, replace.getKey()), Matcher.quoteReplacement(replace.getValue()));
            }
        }

        loadHTMLData(null, html);
    }

    public interface COMMANDS {
        String W2E_DISMISS = "zapbridge://w2eCongratsDismiss";
    }

    public interface Fields {
        String TYPE = "type";
        String VALUE = "value";

        String TEMPLATE_MODIFIER_FORMAT = "\\{%% %s %%\\}";
    }

    public interface KnownDimensions {
        float W2E_CONGRATS_SCREEN_WIDTH = 400.0f;
        float W2E_CONGRATS_SCREEN_HEIGHT = 320.0f;
        float W2E_CONGRATS_SCREEN_BORDER = 16.0f;

        float W2E_CONGRATS_SCREEN_WIDTH_HTML = 532 - W2E_CONGRATS_SCREEN_BORDER * 2;
        float W2E_CONGRATS_SCREEN_HEIGHT_HTML = 400;
    }

    interface CongratsViewDelegate {
        void onViewDismissed();
    }
}
