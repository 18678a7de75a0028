package c2ma.android;

/**
 * Stand-in for the ads/analytics service that UIManager and J2MEProxy.drawAds talk to. No ad or
 * analytics service runs here: get() answers that none is active.
 */
public class AdManager
{
	public static AdManager get()
	{
		return null;
	}

	public boolean isFlurryActive()
	{
		return false;
	}

	public void analyticsEvent(String name)
	{
	}
}
