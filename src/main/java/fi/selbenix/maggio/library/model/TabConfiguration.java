package fi.selbenix.maggio.library.model;

import com.google.gson.annotations.SerializedName;

/**
 * One tab of the app config's "tabs" list. A news tab carries the configuration of its feed.
 */
public class TabConfiguration {

    public static class NewsFeedConfig {
        public String id;
        public String url;
        @SerializedName("merge_config")
        public String mergeConfig;
    }

    public String type;

    @SerializedName("news_feed_config")
    private NewsFeedConfig newsFeedConfig;

    public NewsFeedConfig getNewsFeedConfig() {
        return newsFeedConfig;
    }

    public boolean isNewsTab() {
        return "news".equals(type) && newsFeedConfig != null;
    }
}
