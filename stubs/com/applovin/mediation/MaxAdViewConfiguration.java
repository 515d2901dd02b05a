// Stand-in for the AppLovin MAX SDK's ad view configuration, which can't be had here: carries
// the adaptive type its builder was given.
package com.applovin.mediation;

public final class MaxAdViewConfiguration
{
	public enum AdaptiveType
	{
		ANCHORED
	}

	private final AdaptiveType adaptiveType;

	private MaxAdViewConfiguration(AdaptiveType adaptiveType)
	{
		this.adaptiveType = adaptiveType;
	}

	public static Builder builder()
	{
		return new Builder();
	}

	public static final class Builder
	{
		private AdaptiveType adaptiveType;

		private Builder()
		{
		}

		public Builder setAdaptiveType(AdaptiveType adaptiveType)
		{
			this.adaptiveType = adaptiveType;
			return this;
		}

		public MaxAdViewConfiguration build()
		{
			return new MaxAdViewConfiguration(adaptiveType);
		}
	}
}
