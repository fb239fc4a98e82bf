package fi.selbenix.editions.reader.model.view;

/**
 * Screen sizes in pixels in portrait and in landscape; nothing in the app reads them yet.
 */
public class DisplayEnvironment {
	public DisplayEnvironment(int portraitScreenWidth, int portraitScreenHeight, int landscapeScreenWidth, int landscapeScreenHeight) {
	}
}
