package fi.selbenix.editions.reader.model;

import fi.selbenix.ads.SlotAdFlight;

/**
 * A slot ad flight and the spread index where its ad spread goes.
 */
public class SlotAdInfo {
	private final SlotAdFlight mSlotAdFlight;
	private final int mSpreadIndex;


	public SlotAdInfo(SlotAdFlight slotAdFlight, int spreadIndex) {
		mSlotAdFlight = slotAdFlight;
		mSpreadIndex = spreadIndex;
	}


	public SlotAdFlight getSlotAdFlight() {
		return mSlotAdFlight;
	}


	public int getSpreadIndex() {
		return mSpreadIndex;
	}
}
