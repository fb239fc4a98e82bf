package fi.selbenix.editions.reader.model.view;

/**
 * Screen sizes in pixels in portrait and in landscape.
 */
public class DisplayEnvironment {
	private final int mPortraitScreenWidth;
	private final int mPortraitScreenHeight;
	private final int mLandscapeScreenWidth;
	private final int mLandscapeScreenHeight;

	public DisplayEnvironment(int portraitScreenWidth, int portraitScreenHeight, int landscapeScreenWidth, int landscapeScreenHeight) {
		mPortraitScreenWidth = portraitScreenWidth;
		mPortraitScreenHeight = portraitScreenHeight;
		mLandscapeScreenWidth = landscapeScreenWidth;
		mLandscapeScreenHeight = landscapeScreenHeight;
	}

	public int getPortraitScreenWidth() {
		return mPortraitScreenWidth;
	}

	public int getPortraitScreenHeight() {
		return mPortraitScreenHeight;
	}

	public int getLandscapeScreenWidth() {
		return mLandscapeScreenWidth;
	}

	public int getLandscapeScreenHeight() {
		return mLandscapeScreenHeight;
	}
}
