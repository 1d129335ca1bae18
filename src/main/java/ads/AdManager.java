/*
 * Owns one banner view for its activity. start must run before pause, resume or destroy, because
 * those three use the view that start creates and stores in adView.
 */
package ads;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.lorrilix.largefontsingaporestock.R;

import app.stock.AppConstants;

/**
 * Puts a banner into the activity's R.id.llAdView slot and forwards the lifecycle calls to it.
 */
public class AdManager {
    private final Activity activity;
    private AdView adView;

    public AdManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Adds the banner and loads it. The slot stays hidden until an ad has loaded.
     */
    public void start() {
        adView = new AdView(activity);
        adView.setAdUnitId(AppConstants.AD_UNIT_ID);
        adView.setAdSize(AdSize.BANNER);

        final LinearLayout container = activity.findViewById(R.id.llAdView);
        container.addView(adView);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        // The slot is hidden right after the request so that an empty slot takes no space. The
        // listener below makes it visible whenever a load completes.
        container.setVisibility(View.GONE);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                container.setVisibility(View.VISIBLE);
            }
        });
    }

    public void pause() {
        adView.pause();
    }

    public void resume() {
        adView.resume();
    }

    public void destroy() {
        adView.destroy();
    }
}
