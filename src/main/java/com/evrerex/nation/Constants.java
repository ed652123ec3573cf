/*
 * Shared names and settings for the app: RSS element names for parsing feed items, keys for Intent
 * extras and saved state, the database name, version and per-category table names, the feed
 * addresses, and the column names and cursor positions of an article row. Activities read a
 * category index under EXTRA_NAME_CAT_INDEX, and ArchiveListActivity reads row ids through
 * COLUMN_ID_INDEX.
 */
package com.evrerex.nation;

public class Constants {

    /**
     * Element names of an RSS item, used when reading each item's title, description, link and
     * publication date.
     */
    public static final String ARTICLE_ITEM = "item";
    public static final String ARTICLE_TITLE = "title";
    public static final String ARTICLE_DESCRIPTION = "description";
    public static final String ARTICLE_LINK = "link";
    public static final String ARTICLE_PUB_DATE = "pubDate";
    /**
     * Extra keys. EXTRA_NAME carries the current page index to RefreshIntentService, and
     * EXTRA_NAME_CAT_INDEX carries a category index both in intents and in saved instance state.
     */
    public static final String EXTRA_NAME = "com.evrerex.nation";
    public static final String EXTRA_NAME_POSITION = "com.evrerex.nation.position";
    public static final String EXTRA_NAME_ID = "com.evrerex.nation.id";
    public static final String EXTRA_NAME_URI_LIST = "com.evrerex.nation.uriList";
    public static final String EXTRA_NAME_CAT_INDEX = "com.evrerex.nation.catIndex";
    public static final String DB_NAME = "nation";
    public static final String DB_TABLE_SPORTS = "sports";
    public static final String DB_TABLE_SATURDAY_MAG = "saturdaymag";
    public static final String DB_TABLE_BUSINESS = "business";
    public static final String DB_TABLE_COLUMNISTS = "columnists";
    public static final String DB_TABLE_EDITORIAL = "editorial";
    public static final String DB_TABLE_EDUCATION = "education";
    public static final String DB_TABLE_NEWS = "news";
    public static final String DB_TABLE_POLITICS = "politics";
    public static final String DB_TABLE_SOCIETY = "society";
    public static final String DB_TABLE_SUNDAY_MAG = "sundaymag";
    public static final int DB_VERSION = 2;
    /**
     * Holds all ten category table names, the same count as the ten pages MainActivity shows.
     */
    public static final String[] TABLES = {DB_TABLE_SPORTS, DB_TABLE_SATURDAY_MAG,
            DB_TABLE_BUSINESS, DB_TABLE_COLUMNISTS, DB_TABLE_EDITORIAL, DB_TABLE_EDUCATION, DB_TABLE_NEWS,
            DB_TABLE_POLITICS, DB_TABLE_SOCIETY, DB_TABLE_SUNDAY_MAG};
    public static final String[] newsFeedUrl = {"http://www.thenationonlineng.net/2011/index.php/feed/news/index.1.rss",
            "http://www.thenationonlineng.net/2011/index.php/feed/football-golf-boxing/index.1.rss",
            "http://www.thenationonlineng.net/2011/index.php/feed/politics/index.1.rss",
            "http://www.thenationonlineng.net/2011/index.php/feed/editorial/index.1.rss",
            "http://www.thenationonlineng.net/2011/index.php/feed/columnist/index.1.rss",
            "http://www.thenationonlineng.net/2011/index.php/feed/business/index.1.rss",
            "http://www.thenationonlineng.net/2011/index.php/feed/society/index.1.rss",
            "http://www.thenationonlineng.net/2011/index.php/feed/education/index.1.rss",
            "http://www.thenationonlineng.net/2011/index.php/feed/saturday-magazine/index.1.rss",
            "http://www.thenationonlineng.net/2011/index.php/feed/sunday-magazine/index.1.rss"};
    /**
     * Column names of an article row.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_CONTENT = "content";
    public static final String COLUMN_DATE = "date";
    public static final String COLUMN_LINK = "link";
    /**
     * Archived rows hold the text '1' in the archive column, since ArchiveListActivity selects
     * them with archive='1'.
     */
    public static final String COLUMN_READ = "read";
    public static final String COLUMN_ARCHIVE = "archive";
    /**
     * The name follows Android's convention for a column that holds a file path.
     */
    public static final String COLUMN_IMAGE = "_data";
    /**
     * Positions of columns in a row as read from a cursor. The date sits at 1, before the title at
     * 2, so these positions do not follow the order of the name constants above.
     */
    public static final int COLUMN_ID_INDEX = 0;
    public static final int COLUMN_TITLE_INDEX = 2;
    public static final int COLUMN_DATE_INDEX = 1;
    public static final int COLUMN_DESCRIPTION_INDEX = 3;
    public static final int COLUMN_CONTENT_INDEX = 4;
    public static final int COLUMN_IMAGE_INDEX = 5;
    public static final int COLUMN_LINK_INDEX = 6;
    public static final int COLUMN_READ_INDEX = 7;
    public static final int COLUMN_ARCHIVE_INDEX = 8;

}
