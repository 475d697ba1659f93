// Stand-in for the ads SDK's AdView: the SDK is not served here and ad services are not rebuilt.
// A plain view that holds the ad's place in the layouts; it loads and shows no ads.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
