/*
 * Keeps a per-fragment flag for whether the banner should show, and decides from it whether to
 * refresh the banner view or show the native ad instead. The flag defaults to true, survives
 * recreation through the saved-state bundle, and is reapplied on every resume and registration
 * change. A listener set before the native ad exists is attached when the ad is set, and both ad
 * objects are released in onDestroy.
 */
package com.fenlerel.msdict.viewer;

import android.content.res.Resources;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.fenlerel.monetization.SmartNativeAd;
import com.fenlerel.msdict.viewer.config.RegistrationManager;
import com.fenlerel.msdict.viewer.views.SmartAdBanner;

public abstract class BannerFragment extends Fragment implements MSDictApp.Listener, RegistrationManager.RegistrationListener
{
	protected SmartNativeAd nativeAd;
	protected SmartAdBanner bannerView;
	/**
	 * Last requested visibility; onResume and onRegistrationChanged feed it back into
	 * setBannerVisible.
	 */
	private boolean showBanner;
	/**
	 * Held so setNativeAd can attach a listener that was set before the ad existed.
	 */
	private SmartNativeAd.SmartNativeAdListener adListener;

	public void setAdListener(SmartNativeAd.SmartNativeAdListener adListener)
	{
		this.adListener = adListener;
		if(nativeAd != null)
		{
			nativeAd.setSmartNativeAdListener(adListener);
		}
	}

	protected void setNativeAd(SmartNativeAd nativeAd)
	{
		this.nativeAd = nativeAd;
		// Reapplying the stored listener lets setAdListener and setNativeAd be called in either
		// order.
		setAdListener(adListener);
	}

	public void setBannerVisible(boolean visible)
	{
		updateBannerState(visible, true);
	}

	/**
	 * For subclasses other than ArticleFragment, true refreshes the banner and false shows the
	 * native ad in its place. The flag is stored for every subclass. A false second argument hides
	 * the native ad afterwards whatever visible is; setBannerVisible always passes true, so it
	 * never hides it.
	 */
	public void updateBannerState(boolean visible, boolean bannerRefresled)
	{
		this.showBanner = visible;

		if(!(this instanceof ArticleFragment))
		{
			if(bannerView != null && visible)
			{
				bannerView.refresh(getActivity());
			}

			if(nativeAd != null && !visible)
			{
				nativeAd.showAds(getActivity());
			}
		}

		if(!bannerRefresled && nativeAd != null)
		{
			nativeAd.hideAd();
		}
	}

	protected boolean isMultiPane()
	{
		final Resources resources = getResources();
		return resources.getBoolean(R.bool.multi_pane_layout);
	}

	protected void resetMainActivity()
	{
		MainActivity activity = (MainActivity)getActivity();
		activity.setToolbarTitleVisible(false);
		activity.clearToolbarMenu();
		activity.loadConfiguration();
	}

	@Override
	public void onFinished()
	{

	}

	@Override
	public void onRegistrationChanged()
	{
		// Reapplies the stored visibility so the ad state follows the new registration state.
		setBannerVisible(showBanner);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// A fresh start and a bundle without the key both default to showing the banner.
		if(savedInstanceState == null)
		{
			showBanner = true;
		}
		else if(savedInstanceState.containsKey("KEY_SHOW_BANNER"))
		{
			showBanner = savedInstanceState.getBoolean("KEY_SHOW_BANNER");
		}
		else
		{
			showBanner = true;
		}
	}

	@Override
	public void onDestroy()
	{
		if(bannerView != null)
		{
			bannerView.destroyAds();
		}

		if(nativeAd != null)
		{
			nativeAd.releaseAds();
		}

		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		setBannerVisible(showBanner);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean("KEY_SHOW_BANNER", showBanner);
	}

}
