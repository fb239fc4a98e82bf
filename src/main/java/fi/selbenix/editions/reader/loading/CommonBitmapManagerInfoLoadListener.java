package fi.selbenix.editions.reader.loading;

import fi.selbenix.editions.reader.model.Issue;

/**
 * Told when an issue of the native render variant has been read, before its pages are processed.
 */
public interface CommonBitmapManagerInfoLoadListener {
    void loadedCommonBitmapManagerInfoForIssue(Issue issue);
}
