/*
 * Sets up the process-wide state of the app. On create it stores the app context and optionally
 * starts Crashlytics with a user id. It then wipes cached data and stored config after a major
 * version upgrade, sets up the voting and playalong controllers, and creates the config
 * singletons. On each return to the foreground it resumes analytics and initialises the current
 * vote engine with an id from shared config. It also refreshes contestants and reloads raw config
 * into TalentConfig once the initial config has loaded. It tracks the current activity and marks
 * background state when memory is trimmed.
 */
package com.drarivex.core.ui;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.multidex.MultiDex;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.drarivex.contentbase.engine.requests.RawConfigRequest;
import com.drarivex.core.R;
import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.game.shared.engine.GameConfig;
import com.drarivex.game.shared.playalong.PlayalongGameController;
import com.drarivex.game.talent.engine.TalentConfig;
import com.drarivex.inappvoting.engine.ContestantsController;
import com.drarivex.inappvoting.engine.VotingController;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.Config;
import com.drarivex.shared.engine.DebugSettings;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.SocialConfig;
import com.drarivex.shared.engine.StringsConfig;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.ui.utils.BaseApp;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.InputStream;

public class Talent2016 extends BaseApp implements RawConfigRequest.RawConfigLoadedListener {

    private static final String UPGRADE_HISTORY = "UPGRADE_HISTORY";
    private static final String MAJOR_VERSION_CODE = "MAJOR_VERSION_CODE";


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed here, before onCreate, so classes in secondary dex files can be loaded by the
        // code that follows.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Context ct = getApplicationContext();

        // Stored before the upgrade check and the singleton calls below.
        AppContextProvider.setContext(ct);
        DebugSettings.getInstance().setContext(ct);

        // configure crashlytics
        Resources res = ct.getResources();

        // Crashlytics starts only when the resource flag is true; the user id is attached only
        // when the second flag is also true and the id is non-empty.
        if (res.getBoolean(R.bool.enable_crashlytics)) {
            Crashlytics crashlytics = new Crashlytics();
            Fabric.with(this, crashlytics);

            // set crashlytics user id
            if (res.getBoolean(R.bool.enable_crashlytics_userid)) {
                String uid = GameUtils.getDrarivexUserId();
                if (uid != null && !uid.isEmpty()) {
                    Crashlytics.setUserIdentifier(uid);
                }
            }
        }
        // Runs before the config singletons are requested below, so whatever it deletes is gone
        // before they are obtained here.
        checkIfJustUpgraded(this);

        // setup vote engine here
        VotingController.getInstance().setupVoteEngine(VotingController.VoteEngine.DrariVex);

        PlayalongGameController.getInstance();
        PlayalongGameController.getInstance().setAdsyncInterface(new TalentAdsyncInterface());

        // and now lazy loading all these singletons:
        Config.getInstance();
        SocialConfig.getInstance();
        SharedConfig.getInstance();
        GameConfig.getInstance();
        TalentConfig.getInstance();
        StringsConfig.getInstance();
        ContestantsController.getInstance();

        // Installs the HTTP cache only if none is installed yet.
        Utils.installHttpCacheIfNull(ct);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // The HTTP cache is kept across upgrades but flushed under low memory.
        Utils.flushHttpCache(false);
    }

    /**
     * Deletes every entry of the cache directory except "http", so the HTTP cache survives the
     * wipe.
     */
    void clearCacheData() {
        File cache = getCacheDir();
        if (cache.exists()) {
            String[] children = cache.list();
            for (String child : children) {
                // keep the http cache
                if (!child.equals("http")) {
                    File childFile = new File(cache, child);
                    DeleteRecursive(childFile);
                    Log.d(Talent2016.class.getSimpleName(), "* File /data/data/APP_PACKAGE/cache/" + child + " DELETED *");
                }
            }
        }
    }

    /**
     * Deletes children first, since File.delete fails on a non-empty directory; the result
     * reflects only the top-level item.
     */
    boolean DeleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                DeleteRecursive(child);
            }
        }
        return fileOrDirectory.delete();
    }

    /**
     * E.g. stored 3 and resource 4 clears the data, stored 4 skips it, and no stored value (-1)
     * also clears; a stored value higher than the current one leaves the data alone.
     */
    private void checkIfJustUpgraded(Context ctx) {
        SharedPreferences upgradeHistory = ctx.getSharedPreferences(UPGRADE_HISTORY, Context.MODE_PRIVATE);
        int lastLaunchVersion = upgradeHistory.getInt(MAJOR_VERSION_CODE, -1);
        int currentVersion = ctx.getResources().getInteger(R.integer.MAJOR_VERSION);

        if ((lastLaunchVersion == -1) || (lastLaunchVersion < currentVersion)) {
            Log.d(this.getClass().getSimpleName(), "First launch after major upgrade of app, deleting cache & config");
            long startTime = System.currentTimeMillis();

            clearCacheData();
            boolean config_result = clearConfigSharedPrefs(ctx);
            String socialConfig_result = clearSocialConfig(ctx);
            Log.d(this.getClass().getSimpleName(), "Config was reset: " + config_result + " & socialConfig.dat was: " + socialConfig_result);

            // The version is saved only after clearing, so if the commit fails the next launch
            // clears again.
            if (updateVersionCode(upgradeHistory, currentVersion)) {
                long endTime = System.currentTimeMillis();
                long duration = endTime - startTime;
                Log.d(this.getClass().getSimpleName(), "Cache & config deletion took: " + duration + "ms");
            } else {
                Log.d(this.getClass().getSimpleName(), "Updating versionCode failed!");
            }
        }
    }

    private boolean updateVersionCode(SharedPreferences upgradeHistory, int currentVersion) {
        // set current version of app to shared preferences, after upgrade sucessfull
        SharedPreferences.Editor editor = upgradeHistory.edit();
        editor.putInt(MAJOR_VERSION_CODE, currentVersion);

        // commit writes synchronously and reports success, which the caller uses to choose its log
        // message.
        return editor.commit();
    }

    /**
     * Removes every key in the "CONFIG" preferences file.
     */
    private boolean clearConfigSharedPrefs(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("CONFIG", Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        spe.clear();
        return spe.commit();
    }

    /**
     * The returned text ("Not Found", "Deleted" or "Not Deleted") is used only for logging.
     */
    private String clearSocialConfig(Context ctx) {
        String result = "Not Found";
        File pickupFile = new File(ctx.getFilesDir(), "socialConfig.dat");
        if (pickupFile.exists()) {
            result = DeleteRecursive(pickupFile) ? "Deleted" : "Not Deleted";
        }
        return result;
    }

    //region SET CURRENT ACTIVITY INFORMATION
    private AppCompatActivity mCurrentActivity = null;

    /**
     * Holds whatever setCurrentActivity last stored, and null before any activity registers.
     */
    @Override
    public AppCompatActivity getCurrentActivity() {
        return mCurrentActivity;
    }

    @Override
    public void setCurrentActivity(AppCompatActivity pCurrentActivity) {
        this.mCurrentActivity = pCurrentActivity;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        super.onActivityStopped(activity);

        // check if we are goint from main to second activity
        if (activity.getClass() == MainActivity.class && this.getCurrentActivity() != null) {
            if (this.getCurrentActivity().getClass() != MainActivity.class) {
            }
        }
    }
    //endregion

    @Override
    public void screenOffBroadcastReceived() {
        // Turning the screen off is reported as background to analytics, as onTrimMemory does at
        // UI-hidden level.
        AppAnalytics.getInstance().gemiusBackground(this);
    }


    @Override
    public void handleOnAppComeToForeground() {
        AppAnalytics.getInstance().gemiusResume(this);
        Config configJson = Config.getInstance();

        // Tectonic uses the shared-config tecsid and DrariVex the votingService id; any other
        // engine type is not initialised, yet contestants are still refreshed.
        if (configJson.getConfigJson().enableInAppVoting) {
            // get tecsid & setup voteEngine
            if (VotingController.getInstance().voteEngineType() == VotingController.VoteEngine.Tectonic) {
                String tecsid = SharedConfig.getInstance().getSharedConfigJson().inappVotingTecsid;
                VotingController.getInstance().initialise(this.getApplicationContext(), tecsid);
            } else if (VotingController.getInstance().voteEngineType() == VotingController.VoteEngine.DrariVex) {
                String voteEndpointId = SharedConfig.getInstance().getSharedConfigJson().votingService;
                VotingController.getInstance().initialise(this.getApplicationContext(), voteEndpointId);
            }

            ContestantsController.getInstance().doRequestUpdateContestants();
        }

        // The raw config is reloaded only after the initial config has loaded; onRawConfigLoaded
        // hands the stream to TalentConfig, and failures are ignored.
        if (configJson.initialLoaded()) {
            RawConfigRequest request = new RawConfigRequest();
            request.setListener(this);
            request.doLoadRawConfig();
        }

    }

    @Override
    public void onRawConfigLoaded(InputStream result, String encoding, boolean jsonArray) {
        TalentConfig.getInstance().doHandleResult(result, encoding, jsonArray);
    }

    @Override
    public void onRawConfigFailed() {
        //noop
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        // TRIM_MEMORY_UI_HIDDEN and every higher level set the static background flag and report
        // background to analytics; lower levels change nothing here.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            Talent2016.wasInBackground = true;
            AppAnalytics.getInstance().gemiusBackground(this);
        }
    }
}
