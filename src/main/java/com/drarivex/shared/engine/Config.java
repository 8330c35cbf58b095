/*
 * Holds the app's active configuration as a lazily created singleton: a bundled raw JSON default,
 * a server-delivered ConfigJson, a debug copy of it, and a list of remote categories. During
 * construction the base class installs the bundled default and then overlays values persisted in
 * SharedPreferences. Later server results arrive through doHandleResult, which stores and persists
 * them, marks the config loaded, notifies the ConfigLoadedListener on sHandler and then fetches
 * the social config in parallel. Categories shown to users combine local ones built from
 * StringsConfig manual additions with remote ones fetched by requestRemoteCategories, and the
 * debugging flag decides whether readers get the debug copy or the live config.
 */
package com.drarivex.shared.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.drarivex.shared.R;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.CategoriesParser;
import com.drarivex.shared.engine.parsers.ConfigParser;
import com.drarivex.shared.engine.parsers.DefaultConfigParser;
import com.drarivex.shared.engine.parsers.Parser;
import com.drarivex.shared.engine.parsers.SocialConfigParser;
import com.drarivex.shared.engine.requests.CategoriesRequest;
import com.drarivex.shared.engine.requests.ServerRequest;
import com.drarivex.shared.engine.requests.ServerRequestTask;
import com.drarivex.shared.engine.types.Category;
import com.drarivex.shared.engine.types.CategoryJson;
import com.drarivex.shared.engine.types.CategoryLocal;
import com.drarivex.shared.engine.types.ConfigJson;
import com.drarivex.shared.engine.types.NewsItemBase;
import com.drarivex.shared.engine.types.SharedConfigJson;
import com.drarivex.shared.engine.types.SocialConfigJson;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class Config extends ConfigBase implements ServerRequest.ServerRequestListener<SocialConfigJson> {

    /**
     * A persisted category string must split into exactly this many parts (id, title, image); any
     * other count is skipped on restore.
     */
    private static final int CATEGORY_ELEMENTS_COUNT = 3;
    private static final String CATEGORY_ELEMENTS_SEPERATOR = ";";
    /**
     * Remote categories are stored under keys Category0, Category1, ... with no gaps; restore
     * stops at the first missing index and save removes stale higher indices.
     */
    private static final String CATEGORY_KEY_PREFIX = "Category";
    private static final boolean DEFAULT_USE_IPAD_VIDEO = true;
    private static final boolean mDebugUseIpadVideo = DEFAULT_USE_IPAD_VIDEO;
    /**
     * Refreshed from DebugSettings each time setConfigLoaded runs; while true, getConfigUrl,
     * useIpadVideo and getConfigJson() serve debug values.
     */
    public static boolean mDebugging = false;
    /**
     * Replaced by the config_url string resource in the constructor when a context is available,
     * and stays empty otherwise.
     */
    private static String DEFAULT_CONFIG_URL = "";
    public  static String mDebugConfigUrl = DEFAULT_CONFIG_URL;
    /**
     * Created during class initialization, so callbacks posted here run on the looper of the
     * thread that first initialized Config.
     */
    private static final Handler sHandler= new Handler();
    /**
     * Static and never reset, so once any load completes, initialLoaded() reports true for the
     * rest of the process.
     */
    private static boolean initialLoaded = false;
    /**
     * Holds a copy made by ConfigJson.copy whenever the live config is set; returned instead of
     * mConfigJson while debugging.
     */
    private ConfigJson mDebugConfigJson;
    /**
     * Parsed once from the bundled raw resource and cached by getDefaultConfig.
     */
    private ConfigJson mDefaultConfigJson;
    private ConfigJson mConfigJson;
    /**
     * Not null after construction: getDefaultConfig seeds an empty array, restore replaces it with
     * the persisted list, and setRemoteCategories maps null to empty.
     */
    private CategoryJson[] mRemoteCategories;
    /**
     * Held weakly, so a listener referenced nowhere else may be collected and then receives no
     * callbacks.
     */
    private WeakReference<ConfigLoadedListener> mConfigLoadedListener;
    private WeakReference<RemoteCategoriesListener> mRemoteCategoriesListener;
    /**
     * The request, its handler and its task are kept in fields, and each requestRemoteCategories
     * call replaces all three.
     */
    private CategoriesRequest     mCategoryRequest;
    private CategoriesHandler     mCategoriesHandler;
    private ServerRequestTask<CategoryJson[]> mCategoryRequestTask;

    /**
     * Runs after ConfigBase's constructor has already loaded defaults and restored prefs, so only
     * the config URL is set here.
     */
    private Config() {
        Context ctx = AppContextProvider.getContext();
        if (ctx != null) {
            DEFAULT_CONFIG_URL = ctx.getResources().getString(R.string.config_url);
            mDebugConfigUrl = DEFAULT_CONFIG_URL;
        }
    }

    /**
     * Initialization-on-demand holder: the JVM builds the single instance on the first call, with
     * thread-safe class initialization.
     */
    public static Config getInstance() {
        return ConfigHolder.sInstance;
    }

    public static String getConfigUrl(){
        return mDebugging ? mDebugConfigUrl : DEFAULT_CONFIG_URL;
    }

    public static boolean useIpadVideo() {
        if (mDebugging) {
            return mDebugUseIpadVideo;
        }
        return DEFAULT_USE_IPAD_VIDEO;
    }

    /**
     * Maps a news item's display_type to one of the local category titles; any other type gives
     * null, which findCategoryWithTitle turns into a null category. A null display_type throws
     * NullPointerException, as a switch on a String does.
     */
    public static String getLocalCategoryTitleForNewsItemType(NewsItemBase newsItem) {

        String categoryTitle = null;
        switch (newsItem.display_type) {
            case "article":
                categoryTitle = "ARTICLES";
                break;
            case "video":
                categoryTitle = "VIDEOS";
                break;
            case "photogallery":
                categoryTitle = "PHOTOS";
                break;
        }
        return categoryTitle;
    }

    /**
     * Linear, case-sensitive search returning the first category whose title equals the given one;
     * a null title or no match gives null. Example: titles [ARTICLES, VIDEOS] searched for VIDEOS
     * returns the second.
     */
    public static Category findCategoryWithTitle(java.util.List<Category> categories, String categoryTitle) {
        if (categoryTitle != null) {
            Category category = null;
            for (Category c : categories) {
                if (c.getTitle().equals(categoryTitle)) {
                    category = c;
                    break;
                }
            }
            return category;
        }
        return null;
    }

    public ConfigJson getDebugConfigJson() {
        return mDebugConfigJson;
    }

    /**
     * Stores a copy rather than the caller's object.
     */
    void setDebugConfigJson(ConfigJson mConfigJson) { this.mDebugConfigJson = ConfigJson.copy(mConfigJson); }

    /**
     * The debug copy is returned only when debugging is on and the caller allows it; passing false
     * gives the live config.
     */
    ConfigJson getConfigJson(boolean canReturnDebug) {
        return mDebugging && canReturnDebug ? mDebugConfigJson : mConfigJson;
    }

    public ConfigJson getConfigJson() {
        return getConfigJson(true);
    }

    /**
     * Persists immediately, so the next launch restores this config on top of the bundled default.
     */
    void setConfigJson(ConfigJson mConfigJson) {
        this.mConfigJson = mConfigJson;
        saveToSharedPrefs();
    }

    public void setRemoteCategoriesListener(RemoteCategoriesListener categoriesListener) {
        this.mRemoteCategoriesListener = new WeakReference<>(categoriesListener);
    }

    public void setConfigLoadedListener(ConfigLoadedListener listener) {
        this.mConfigLoadedListener = new WeakReference<>(listener);
    }

    /**
     * Runs after each server result handled by doHandleResult; the debug flag and URL are
     * refreshed from DebugSettings before the listener is told.
     */
    void setConfigLoaded() {
        initialLoaded = true;
        this.mDebugging = DebugSettings.getInstance().getDebugging();

        mDebugConfigUrl = DebugSettings.getInstance().getConfigUrl(mDebugConfigUrl);

        if (mConfigLoadedListener != null) {
            final ConfigLoadedListener listener = this.mConfigLoadedListener.get();
            if (listener != null) {
                // Posted rather than called directly, so the callback runs on sHandler's thread
                // whatever thread called this method.
                sHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConfigLoaded();
                    }
                });
            }
        }
    }

    /**
     * Every callback is empty, so subclasses override only what they need; requestRemoteCategories
     * uses an anonymous subclass.
     */
    public class CategoriesHandler implements ServerRequest.ServerRequestListener<CategoryJson[]> {
        @Override
        public void onRequestStarted(ServerRequest<CategoryJson[]> serverRequest) {

        }

        @Override
        public void onError(ServerRequest<CategoryJson[]> serverRequest, ErrorType errorType, Exception exception) {

        }

        @Override
        public void onCancelled(ServerRequest<CategoryJson[]> serverRequest) {

        }

        @Override
        public void onRequestFinished(ServerRequest<CategoryJson[]> serverRequest, CategoryJson[] result, boolean success) {

        }
    }

    /**
     * Starts an asynchronous fetch of categories from the config's cmsFeedPath with caching
     * disabled. Only a successful result is stored; errors, cancellation and start events are
     * ignored, so the previously stored categories remain.
     */
    public void requestRemoteCategories() {
        mCategoriesHandler = new CategoriesHandler() {
            @Override
            public void onRequestStarted(ServerRequest<CategoryJson[]> serverRequest) {

            }

            @Override
            public void onRequestFinished(ServerRequest<CategoryJson[]> serverRequest, CategoryJson[] result, boolean success) {
                if (success) {
                    Config.getInstance().setRemoteCategories(result);
                }
            }

            @Override
            public void onCancelled(ServerRequest<CategoryJson[]> serverRequest) {

            }

            @Override
            public void onError(ServerRequest<CategoryJson[]> serverRequest, ErrorType errorType, Exception exception) {

            }
        };

        // Reads getConfigJson(), so while debugging the feed path comes from the debug copy.
        mCategoryRequest = new CategoriesRequest(getInstance().getConfigJson().cmsFeedPath,
                Http.CacheMode.FORCE_DONT_USE,
                new CategoriesParser(CategoryJson[].class),
                mCategoriesHandler);

        mCategoryRequestTask = new ServerRequestTask<CategoryJson[]>(null);
        mCategoryRequestTask.execute(mCategoryRequest);
    }

    public boolean initialLoaded() {
        return initialLoaded;
    }

    public CategoryJson[] getRemoteCategories() {
        return mRemoteCategories;
    }

    /**
     * Null becomes an empty array so getAllCategories and saveToSharedPrefs can iterate it; the
     * list is persisted before the listener is notified.
     */
    void setRemoteCategories(CategoryJson[] categories) {
        mRemoteCategories = categories != null? categories : new CategoryJson[0];
        saveToSharedPrefs();

        if (mRemoteCategoriesListener != null) {
            final RemoteCategoriesListener listener = mRemoteCategoriesListener.get();
            if (listener != null) {
                sHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onRemoteCategoryChange();
                    }
                });
            }
        }
    }

    /**
     * Local categories come first, followed by the remote ones in stored order; getLocalCategories
     * builds a new list on each call, so the returned list is the caller's own.
     */
    public List<Category> getAllCategories() {
        List<Category> categories = getLocalCategories();
        Collections.addAll(categories, mRemoteCategories);
        return categories;
    }

    /**
     * Builds categories from StringsConfig's cmsManualAdditions, a comma-separated list of
     * title|urlName pairs. An entry is kept when it splits into two parts and its urlName matches
     * a category resource name; e.g. "Clips|x", where x equals the category_videos string ignoring
     * case, yields CategoryLocal("Clips", cmsListVideos). With no live config or no manual
     * additions, the list is empty.
     */
    public List<Category> getLocalCategories() {

        ArrayList<Category> categories = new ArrayList<>();

        if (mConfigJson != null && StringsConfig.getInstance().getJson().cmsManualAdditions != null) {
            String[] manualCategoriesRaw = StringsConfig.getInstance().getJson().cmsManualAdditions.split(",");

            for (String s : manualCategoriesRaw) {
                // The bar is escaped because split takes a regular expression, where a bare |
                // means alternation.
                String[] titleAndUrlName = s.split("\\|");
                if (titleAndUrlName.length == 2) {
                    String dataFeedUrl = getDataFeedUrlForLocalCategory(titleAndUrlName[1]);
                    // Entries whose urlName matches no resource name, or whose feed URL is null in
                    // the config, are dropped.
                    if (dataFeedUrl != null) {
                        Category localCategory = new CategoryLocal(titleAndUrlName[0], dataFeedUrl);
                        categories.add(localCategory);
                    }
                }
            }
        }
        return categories;
    }

    /**
     * Looks up the local category whose title matches newsItem's display type; null when the type
     * has no mapping or no local category carries that title.
     */
    public Category getLocalCategoryForNewsItemType(int newsItemType, NewsItemBase newsItem) {

        return findCategoryWithTitle(getLocalCategories(), getLocalCategoryTitleForNewsItemType(newsItem));
    }

    /**
     * Compares case-insensitively against the localized category names in the order all, videos,
     * photos, articles, and returns the matching list URL from mConfigJson directly, not the debug
     * copy; null when none match.
     */
    private String getDataFeedUrlForLocalCategory(String urlName) {

        String all    = AppContextProvider.getContext().getResources().getString(R.string.category_all);
        String photos = AppContextProvider.getContext().getResources().getString(R.string.category_photos);
        String videos = AppContextProvider.getContext().getResources().getString(R.string.category_videos);
        String articles = AppContextProvider.getContext().getResources().getString(R.string.category_articles);

        return urlName.equalsIgnoreCase(all) ? mConfigJson.cmsListAll :
                urlName.equalsIgnoreCase(videos) ? mConfigJson.cmsListVideos :
                        urlName.equalsIgnoreCase(photos) ? mConfigJson.cmsListPhotos :
                                urlName.equalsIgnoreCase(articles) ? mConfigJson.cmsListArticles : null;
    }

    private static class ConfigHolder {
        static final Config sInstance = new Config();
    }

    /**
     * Parses the bundled raw config once, requiring every attribute, and caches it; a missing
     * attribute becomes an IllegalArgumentException. On the first call, it also refreshes the
     * debug copy and resets the remote categories to empty.
     */
    public ConfigJson getDefaultConfig() {
        if (mDefaultConfigJson != null) {
            return mDefaultConfigJson;
        }

        ConfigJson configJson;
        InputStream is = AppContextProvider.getContext().getResources().openRawResource(R.raw.config);
        DefaultConfigParser parser = new DefaultConfigParser(ConfigJson.class);
        try {
            parser.setRequireAllAttributes(true);
            configJson = parser.parse(is, "UTF-8", /*json_array*/ false);
        }
        catch (Parser.ParseException e) {
            throw new IllegalArgumentException("Bundled config.json is missing some attributes: " + e.getMessage());
        }
        finally {
            // Closed in finally so the resource stream is released on both success and parse
            // failure.
            Utils.safeClose(is); // close input stream
        }
        parser.setRequireAllAttributes(false);

        setDebugConfigJson(mConfigJson);
        mRemoteCategories = new CategoryJson[0];

        mDefaultConfigJson = configJson;

        return mDefaultConfigJson;
    }

    /**
     * Overlays persisted values onto the live config field by field: each public ConfigJson field
     * is read under its own name with its current value as default, so that value also fixes the
     * stored type. Arrays, HashMaps and sponsor-tooltip objects are not stored and keep their
     * values; a null field, or a type get() rejects, throws inside the try and is logged and
     * skipped.
     */
    @Override
    protected void restoreFromSharedPrefs() {

        for (Field field : ConfigJson.class.getFields()) {
            try {
                if (!field.get(mConfigJson).getClass().isArray() &&
                        !(field.get(mConfigJson) instanceof HashMap) &&
                        !(field.get(mConfigJson) instanceof SharedConfigJson.ConfigSponsorTooltip))
                {
                    Object value = get(field.getName(), field.get(mConfigJson));
                    field.set(mConfigJson, value);
                }
            } catch (Exception e) {
                Log.error(getClass(), "unable to restore value: " + field.getName(), e);
            }
        }

        // Reads Category0, Category1, ... until the first missing key. Example: '12;News;news.png'
        // becomes id 12, title News, image news.png; a title containing ';' or an empty image
        // changes the part count and the entry is dropped, as is a non-numeric id.
        int i = 0;
        ArrayList<CategoryJson> categories = new ArrayList<>();
        while (true) {
            String categoryAsString = getString(CATEGORY_KEY_PREFIX + i++, null);

            if (categoryAsString != null) {
                String[] elements = categoryAsString.split(CATEGORY_ELEMENTS_SEPERATOR);

                try {
                    if (elements.length == CATEGORY_ELEMENTS_COUNT) {
                        CategoryJson category = new CategoryJson();
                        category.id = Integer.valueOf(elements[0]);
                        category.title = elements[1];
                        category.image = elements[2];

                        categories.add(category);
                    }
                } catch (Exception e) {
                    Log.error(getClass(), "unable to restore category: " + categoryAsString, e);
                }

            } else {
                break;
            }
        }

        // Replaces the categories seeded by getDefaultConfig, with an empty array when nothing was
        // stored.
        mRemoteCategories = new CategoryJson[categories.size()];
        categories.toArray(mRemoteCategories);
    }

    /**
     * Writes every persistable field and all categories into one editor and applies it
     * asynchronously; the field filter matches restoreFromSharedPrefs, so both handle the same
     * fields.
     */
    @Override
    protected void saveToSharedPrefs() {

        SharedPreferences.Editor editor = getPreferences().edit();

        for (Field field : ConfigJson.class.getFields()) {
            try {
                if (!field.get(mConfigJson).getClass().isArray() &&
                        !(field.get(mConfigJson) instanceof HashMap) &&
                        !(field.get(mConfigJson) instanceof SharedConfigJson.ConfigSponsorTooltip))
                {
                    set(field.getName(), field.get(mConfigJson), editor);
                }
            } catch (Exception e) {
                Log.error(getClass(), "unable to save value: " + field.getName(), e);
            }
        }

        int size = mRemoteCategories.length;
        for (int i = 0; i < size; i++) {
            CategoryJson category = mRemoteCategories[i];
            // Encodes id;title;image, the layout restoreFromSharedPrefs splits back apart.
            String categoryAsString = category.id + CATEGORY_ELEMENTS_SEPERATOR
                    + category.title + CATEGORY_ELEMENTS_SEPERATOR
                    + category.image;
            set(CATEGORY_KEY_PREFIX + i, categoryAsString, editor);
        }
        // Removes leftover keys from a longer earlier list, checking stored prefs rather than the
        // editor. Example: 5 stored and 3 now → Category3 and Category4 are removed, stopping at
        // the missing Category5.
        for (int i = size; getString(CATEGORY_KEY_PREFIX + i, null) != null; i++) {
            editor.remove(CATEGORY_KEY_PREFIX + i);
        }

        editor.apply();
    }

    @Override
    protected SharedPreferences getPreferences() {
        // Opens the CONFIG preferences file in private mode (0); returns null when no context was
        // captured at construction.
        return getContext() != null ? getContext().getSharedPreferences(SP_NAME, 0) : null;
    }

    @Override
    public void setDefaultConfig() {
        mConfigJson = getDefaultConfig();
        setDebugConfigJson(mConfigJson);
    }

    /**
     * Handles a parsed server config. A null result is only reported to analytics and the existing
     * config stays; either way, the config is then marked loaded and the social config is fetched.
     */
    public void doHandleResult(ServerRequest<ConfigJson> serverRequest, ConfigJson result) {

        // sanity checks
        if (result == null) {
            AppAnalytics.getInstance().configFileLoadFromServerFailed(new Exception("ConfigRequest returned null result: " + serverRequest.getUrl()));
        } else {
            // set config
            setConfigJson(result);
            // Refreshes the debug copy too, so a debugging session sees the new server config.
            setDebugConfigJson(result);

            AppAnalytics.getInstance().configFileLoadFromServerSucceeded();
        }

        // Runs after storing, so ConfigLoadedListener callbacks see the new values.
        setConfigLoaded();

        loadSocialConfig();
    }

    public void loadSocialConfig() {

        // Load Social Config on a parallel thread.
        ServerRequestTask<SocialConfigJson> itemLoadTask = new ServerRequestTask<SocialConfigJson>(null);
        // Uses the social config URL from the current, possibly debug, config with caching
        // disabled; this object receives the callbacks below.
        itemLoadTask.executeInParallel(new ServerRequest(getInstance().getConfigJson().socialConfigFile, Http.CacheMode.FORCE_DONT_USE, new SocialConfigParser(SocialConfigJson.class), this));
    }


    /**
     * Parses a raw config stream. A parse failure is logged and reported, and the listener is told
     * that the load failed.
     */
    public void doHandleResult(InputStream is, String charset, boolean json_array) {
        try {
            ConfigParser parser = new ConfigParser(ConfigJson.class);
            ConfigJson result = parser.parse(is, charset, /*json_array*/false);
            // No request object exists here, so null is passed; exceptions raised while storing
            // the result also reach the catch below and are reported as a load failure.
            doHandleResult(null, result);
        } catch (Exception e) {
            Log.error(getClass(), "doHandleResult(): " + e.getLocalizedMessage());
            AppAnalytics.getInstance().onHandledException(e);
            doHandleLoadFailed();
        }
    }

    /**
     * Only notifies the listener; initialLoaded stays unchanged and no social config is fetched.
     */
    public void doHandleLoadFailed() {
        if (mConfigLoadedListener != null) {
            final ConfigLoadedListener listener = this.mConfigLoadedListener.get();
            if (listener != null) {
                sHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConfigLoadFailed();
                    }
                });
            }
        }
    }

    @Override
    public void onRequestStarted(ServerRequest<SocialConfigJson> serverRequest) {

    }

    @Override
    public void onError(ServerRequest<SocialConfigJson> serverRequest, ErrorType errorType, Exception exception) {
        // Social config failures are logged and reported but leave the loaded state and
        // SocialConfig's current data as they were.
        Exception e = new Exception("Social Config Load failed: " + serverRequest.getUrl() + " ErrorType: " + errorType.toString() + " Exception: " + exception.getLocalizedMessage());
        Log.error(getClass(), e.getLocalizedMessage());
        AppAnalytics.getInstance().onHandledException(e);
    }

    @Override
    public void onCancelled(ServerRequest<SocialConfigJson> serverRequest) {

    }

    @Override
    public void onRequestFinished(ServerRequest<SocialConfigJson> serverRequest, SocialConfigJson result, boolean success) {
        // Only a successful, non-null result replaces SocialConfig's data.
        if (success && result != null) {
            SocialConfig.getInstance().setSocialConfigJson(result);
        }
    }

    /**
     * Callbacks arrive posted on sHandler: onConfigLoaded after doHandleResult, onConfigLoadFailed
     * after a parse failure or doHandleLoadFailed.
     */
    public interface ConfigLoadedListener {
        void onConfigLoaded();
        void onConfigLoadFailed();
    }

    public interface BlingListListener {
        void onBlingListChange();
    }

    /**
     * Notified through sHandler after setRemoteCategories stores and persists a new list.
     */
    public interface RemoteCategoriesListener {
        void onRemoteCategoryChange();
    }
}
