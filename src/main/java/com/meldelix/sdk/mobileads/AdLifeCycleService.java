package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.view.View;

/** An ad service that responds to the life cycle of the creative adapters and their views. */
public interface AdLifeCycleService extends AdService {

    void onCreatedCreativeAdapter(Context activityContext, CreativeAdapter creativeAdapter);

    void onCreatedView(View view, CreativeAdapter creativeAdapter);

    void onBeforeShow(CreativeAdapter creativeAdapter, AdContainer view);

    void onBeforeReuse(CreativeAdapter creativeAdapter);

    void onBeforeDestroy(CreativeAdapter creativeAdapter);
}
