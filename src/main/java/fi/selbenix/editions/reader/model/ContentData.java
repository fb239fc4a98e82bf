package fi.selbenix.editions.reader.model;

import fi.selbenix.editions.reader.crosswords.CrosswordsPageModel;

import java.util.ArrayList;

/**
 * The links and crosswords of a page orientation, read from its content data file.
 */
public class ContentData {
	private final ArrayList<ContentDataLink> mLinks;
	private final CrosswordsPageModel mCrosswords;


	public ContentData(ArrayList<ContentDataLink> links, CrosswordsPageModel crosswords) {
		mLinks = links;
		mCrosswords = crosswords;
	}


	public ArrayList<ContentDataLink> getLinks() {
		return mLinks;
	}


	public CrosswordsPageModel getCrosswords() {
		return mCrosswords;
	}
}
