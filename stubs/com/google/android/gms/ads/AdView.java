// Stand-in for Google Mobile Ads' AdView (the SDK is not served by any registry here): a view that
// takes no room and shows nothing; loading an ad does nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }

    /**
     * The SDK's loadAd fetches an ad over the network; this one ignores the request.
     */
    public void loadAd(AdRequest request) {
    }
}
