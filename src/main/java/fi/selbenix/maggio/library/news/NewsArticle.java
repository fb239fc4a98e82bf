package fi.selbenix.maggio.library.news;

import java.util.UUID;

/**
 * A news article, as far as its photo gallery reads it.
 */
public class NewsArticle {
    public final String title;
    private final UUID mUuid;

    public NewsArticle(UUID uuid, String title) {
        mUuid = uuid;
        this.title = title;
    }

    public UUID uuid() {
        return mUuid;
    }
}
