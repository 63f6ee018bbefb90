/*
 * Holds one native ad row. The constructor finds the NativeAdView and registers each of its asset
 * views with it once, so binding only has to fill them and call setNativeAd.
 */
package unnamed;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.nativead.NativeAdView;
import com.jalvalin.randomneighborchatEnglish.R;

/**
 * Row of a native ad in the contacts and rooms lists. The unified_ad layout's asset views are
 * registered with its NativeAdView, where ChatListAdapter.bindNativeAd fills them.
 */
public class AdViewHolder extends RecyclerView.ViewHolder {

	public NativeAdView adView;

	public AdViewHolder(View view) {
		super(view);
		// The inflated layout must contain ad_view; if it does not, findViewById returns null and
		// the registrations below throw.
		adView = view.findViewById(R.id.ad_view);
		adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
		adView.setBodyView(adView.findViewById(R.id.ad_body));
		adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
		adView.setIconView(adView.findViewById(R.id.ad_icon));
		adView.setPriceView(adView.findViewById(R.id.ad_price));
		adView.setStoreView(adView.findViewById(R.id.ad_store));
		adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
		adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));
	}

	public NativeAdView getAdView() {
		return adView;
	}
}
