/*
 * Holds the app's shared settings: feature flags, endpoint URL prefixes that callers complete by
 * appending a symbol, search term or currency code, and {key, label} tables that map short field
 * keys to display labels. The *_ROW_* constants are row positions in those tables: QUOTE_ROW_* in
 * CHART_FIELD_LABELS (also reachable as QUOTE_KEYS), GOOGLE_ROW_* in GOOGLE_QUOTE_KEYS and
 * SUMMARY_ROW_* in SUMMARY_FIELD_LABELS. Reordering a table therefore means renumbering its
 * constants. Apart from the arrays, fields are static but not final, so any code can change a
 * setting for the whole process at runtime.
 */
package app.stock;

public class AppConstants {
    public static boolean IS_PREMIUM = false;
    /**
     * DEFAULT_THEME equals LIGHT_THEME (0) and is the fallback StockPrefs uses for the stored
     * display mode. DEFAULT_MODE (1) equals QUOTE_LIST_MODE and is what StockPrefs.getDefaultMode
     * returns. DEFAULT_PERIOD (2) has the value of PERIOD_5D.
     */
    public static int DEFAULT_THEME = 0;
    public static int DEFAULT_MODE = 1;
    public static int DEFAULT_PERIOD = 2;

    // Base URL for quote stocks
    public static String QUOTE_URL = "https://query1.finance.yahoo.com/v7/finance/quote?lang=en-US&formatted=true&fields=symbol,shortName,longName,regularMarketPrice,regularMarketChange,regularMarketChangePercent,regularMarketOpen,regularMarketVolume,regularMarketDayHigh,regularMarketDayLow&symbols=";
    /**
     * Same request as QUOTE_URL, but it also asks for the 52-week high and low, trailing EPS,
     * trailing PE, market cap and beta. Symbols are appended after "symbols=".
     */
    public static String QUOTE_URL_EXTENDED = "https://query1.finance.yahoo.com/v7/finance/quote?lang=en-US&formatted=true&fields=symbol,shortName,longName,regularMarketPrice,regularMarketChange,regularMarketChangePercent,regularMarketOpen,regularMarketVolume,regularMarketDayHigh,regularMarketDayLow,fiftyTwoWeekHigh,fiftyTwoWeekLow,epsTrailingTwelveMonths,,trailingPE,marketCap,beta&symbols=";
    // chart url base
    public static String CHART_URL_BASE = "https://sg.finance.yahoo.com/chart/";
    /**
     * Like CHART_URL_BASE, it ends in a slash so the caller's path segment can follow directly.
     */
    public static String QUOTE_PAGE_URL = "https://sg.finance.yahoo.com/quote/";

    /**
     * The search term goes right after "q=". SEARCH_URL_SUFFIX starts with "&", so it can be
     * appended after the term.
     */
    public static String SEARCH_URL = "https://query1.finance.yahoo.com/v1/finance/search?q=";
    /**
     * RSS 2.0 headlines; the symbol is appended directly.
     */
    public static String NEWS_URL = "https://feeds.finance.yahoo.com/rss/2.0/headline?region=US&lang=en-US&s=";
    // RSS 2.0 general finance news
    public static String FINANCE_NEWS_URL = "https://finance.yahoo.com/news/rssindex";
    /**
     * Exchange rates as JSON with a "rates" object; the base currency code is appended directly.
     */
    public static String RATE_URL = "https://open.er-api.com/v6/latest/";
    /**
     * Caps results at 6 quotes and 4 news items and turns fuzzy matching off.
     */
    public static String SEARCH_URL_SUFFIX = "&quotesCount=6&newsCount=4&enableFuzzyQuery=false&quotesQueryId=tss_match_phrase_query&multiQuoteQueryId=multi_quote_single_token_query&newsQueryId=news_cie_vespa&enableCb=true&enableNavLinks=true&vespaNewsTimeoutMs=600";

    /**
     * Has no initializer, so it holds Java's default 0, completing the 0-3 view-mode range.
     */
    public static int VIEW_MODE_ZERO;
    public static int VIEW_MODE_ONE = 1;
    public static int VIEW_MODE_TWO = 2;
    public static int VIEW_MODE_THREE = 3;
    /**
     * Positions in GOOGLE_QUOTE_KEYS; for example, GOOGLE_ROW_TIME (6) is {"lt", "DATE TIME"} and
     * GOOGLE_ROW_OPEN (8) is {"op", "OPEN"}. Row 0 ("e") has no constant.
     */
    public static int GOOGLE_ROW_PRICE = 1;
    public static int GOOGLE_ROW_CHANGE = 2;
    public static int GOOGLE_ROW_CHANGE_PERCENT = 3;
    public static int GOOGLE_ROW_HIGH = 4;
    public static int GOOGLE_ROW_LOW = 5;
    public static int GOOGLE_ROW_TIME = 6;
    public static int GOOGLE_ROW_SYMBOL = 7;
    public static int GOOGLE_ROW_OPEN = 8;
    public static int SUMMARY_ROW_SYMBOL = 0;
    /**
     * Column 1 of a {key, label} pair, the label side, opposite KEY_COLUMN (0).
     */
    public static int NAME_COLUMN = 1;
    public static int QUOTE_ROW_SYMBOL = 0;

    /**
     * Past the nine rows shared with CHART_FIELD_LABELS, it has 52-week, PE, EPS, shares and
     * company keys and no "e" row. So QUOTE_ROW_TYPE (9) would land on "hi52" here, not on "e".
     */
    public static final String[][] QUOTE_FIELD_LABELS = {
        {"t", "SYMBOL"},
        {"l", "LAST"},
        {"c", "CHANGE"},
        {"cp", "CHANGE PERCENT"},
        {"lt", "DATE TIME"},
        {"vo", "VOLUMN"},
        {"op", "OPEN"},
        {"hi", "HIGH"},
        {"lo", "LOW"},
        {"hi52", "52WK HIGH"},
        {"lo52", "52WK LOW"},
        {"pe", "PE RATIO"},
        {"eps", "EARNINGS PER SHARE"},
        {"shares", "SHARES"},
        {"name", "COMPANY"}};
    /**
     * Ten rows; QUOTE_ROW_PRICE through QUOTE_ROW_TYPE (1-9) index it, ending with "e" at row 9.
     */
    public static final String[][] CHART_FIELD_LABELS = {
            {"t", "SYMBOL"},
            {"l", "LAST PRICE"},
            {"c", "CHANGE"},
            {"cp", "CHANGE PERCENT"},
            {"lt", "DATE TIME"},
            {"vo", "VOLUMN"},
            {"op", "OPEN"},
            {"hi", "HIGH"},
            {"lo", "LOW"},
            {"e", "TYPE"}};
    /**
     * The keys the list parser writes; rows 0-8 equal QUOTE_FIELD_LABELS' too.
     */
    public static final String[][] QUOTE_KEYS = CHART_FIELD_LABELS;
    /**
     * Keys of the "// [...]" data source read by applyBundleQuotes; row 0 is not read.
     */
    public static final String[][] GOOGLE_QUOTE_KEYS = {
            {"e", "TYPE"},
            {"l", "LAST PRICE"},
            {"c", "CHANGE"},
            {"cp", "CHANGE PERCENT"},
            {"hi", "HIGH"},
            {"lo", "LOW"},
            {"lt", "DATE TIME"},
            {"t", "SYMBOL"},
            {"op", "OPEN"}};
    /**
     * Fifteen rows indexed by SUMMARY_ROW_* (0-14). SUMMARY_ROW_EPS (11) is "eps" and
     * SUMMARY_ROW_PE (12) is "pe", the reverse of QUOTE_FIELD_LABELS' order, so the two tables
     * can't share indices past row 8.
     */
    public static final String[][] SUMMARY_FIELD_LABELS = {
            {"t", "SYMBOL"},
            {"l", "LAST PRICE"},
            {"c", "CHANGE"},
            {"cp", "CHANGE PERCENT"},
            {"lt", "DATE TIME"},
            {"vo", "VOLUMN"},
            {"op", "OPEN"},
            {"hi", "HIGH"},
            {"lo", "LOW"},
            {"hi52", "52WK HIGH"},
            {"lo52", "52WK LOW"},
            {"eps", "EARNINGS PER SHARE"},
            {"pe", "PE RATIO"},
            {"marketCap", "Market Cap"},
            {"beat", "Beta"}};

    public static final String[][] SEARCH_FIELD_LABELS = {
            {"t", "SYMBOL"},
            {"x", "TYPE"},
            {"nq", "COMPANY"},
            {"exchDisp", "EXCHANGE NAME"}};
    public static int INDEX_STOCK_NUMBER = 0;
    public static int INDEX_STOCK_TYPE = 1;
    public static int INDEX_STOCK_NAME = 2;
    /**
     * Column 0 of the {key, label} arrays and of MainLargeActivity's stockTable.
     */
    public static int KEY_COLUMN = 0;
    /**
     * The fetch mode that parses a list of quotes; any other mode parses one quote.
     */
    public static int QUOTE_LIST_MODE = 1;

    public static int CHART_TYPE_ONE = 1;
    public static int QUOTE_QUERY_TYPE = 6;
    public static int MAX_STOCKS = 45;
    public static int MAX_HOLDINGS = 45;
    public static boolean SHOW_CHART = true;
    public static boolean SEARCH_ALL_TYPES = false;
    public static boolean SHOW_SUMMARY = false;
    public static boolean SHOW_DEBUG = false;
    public static boolean SHOW_BANNER = true;
    public static boolean OPEN_LINKS_IN_APP = true;
    public static boolean SHOW_GRID = true;

    public static boolean USE_YAHOO_QUOTES = true;

    public static String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

    /**
     * Each display name that EXCHANGE_ALIASES maps to also appears in this list.
     */
    public static final String[] EXCHANGE_NAMES = { "NASDAQ", "NYSE", "AMEX", "INDEXNASDAQ", "NYSEARCA", "CURRENCY",
        "NYSEMKT", "INDEXDJX", "INDEXSP", "OTCMKTS" };

    /**
     * {code, name} pairs that fold NAS, NGM and NMS to "NASDAQ" and NIM to "INDEXNASDAQ".
     */
    public static final String[][] EXCHANGE_ALIASES = { { "NAS", "NASDAQ" }, { "NGM", "NASDAQ" }, { "NMS", "NASDAQ" }, { "NIM", "INDEXNASDAQ" } };

    /**
     * The default entries in StockPrefs use symbols with this suffix, for example "Z74.SI".
     * SymbolNormalizer does not read this list.
     */
    public static final String[] SYMBOL_SUFFIXES = {".SI"  };

    /**
     * A {from, to} pair that maps "SES", the exchange field of StockPrefs' default entries, to
     * "SGX".
     */
    public static final String[][] EXCHANGE_MAPPING = { { "SES", "SGX"} };

    /**
     * Last two SUMMARY_FIELD_LABELS rows: 13 is "marketCap" and 14 is "beat".
     */
    public static int SUMMARY_ROW_MARKET_CAP = 13;
    public static int SUMMARY_ROW_BETA = 14;
    /**
     * Has no initializer, so it is 0.
     */
    public static int LEVEL_ZERO;
    /**
     * Positions in QUOTE_KEYS; for example, QUOTE_ROW_VOLUME (5) is "vo" and QUOTE_ROW_TYPE (9) is
     * "e".
     */
    public static int QUOTE_ROW_PRICE = 1;
    public static int QUOTE_ROW_CHANGE = 2;
    public static int QUOTE_ROW_CHANGE_PERCENT = 3;
    public static int QUOTE_ROW_TIME = 4;
    public static int QUOTE_ROW_VOLUME = 5;
    public static int QUOTE_ROW_OPEN = 6;
    public static int QUOTE_ROW_HIGH = 7;
    public static int QUOTE_ROW_LOW = 8;
    public static int QUOTE_ROW_TYPE = 9;
    /**
     * Chart periods numbered 1-6. StockPrefs.getChartDisplayMode falls back to PERIOD_1M (3).
     */
    public static int PERIOD_1D = 1;
    public static int PERIOD_5D = 2;
    public static int PERIOD_1M = 3;
    public static int PERIOD_6M = 4;
    public static int PERIOD_1Y = 5;
    public static int PERIOD_3Y = 6;
    public static int LIGHT_THEME = 0;
    public static int SUMMARY_ROW_PRICE = 1;
    public static int SUMMARY_ROW_CHANGE = 2;
    public static int SUMMARY_ROW_CHANGE_PERCENT = 3;
    public static int SUMMARY_ROW_TIME = 4;
    public static int SUMMARY_ROW_VOLUME = 5;
    public static int SUMMARY_ROW_OPEN = 6;
    public static int SUMMARY_ROW_HIGH = 7;
    public static int SUMMARY_ROW_LOW = 8;
    public static int SUMMARY_ROW_YEAR_HIGH = 9;
    public static int SUMMARY_ROW_YEAR_LOW = 10;
    public static int SUMMARY_ROW_EPS = 11;
    public static int SUMMARY_ROW_PE = 12;
}
