/*
 * Debug settings screen where a tester can switch debug mode and edit the config URL, hostname,
 * slug, two voting service ids, the vote-visible override and the device id. onCreate fills the
 * fields from the in-memory debug config. save writes the fields back to the Config statics, the
 * debug shared config and the persisted DebugSettings, then reacts to whatever changed. A host
 * change clears Facebook tokens, a voting or device-id change reinitialises the voting controller,
 * and a config URL change fetches the new config before the screen closes; otherwise the screen
 * closes at once. loadSavedSettings is the static path that copies persisted values into memory.
 */
package com.drarivex.shared.ui.activities;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.drarivex.shared.R;
import com.drarivex.shared.engine.Config;
import com.drarivex.shared.engine.DebugSettings;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.StringsConfig;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.VotingControllerBase;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.oAuth.TellyToFacebookOAuth;
import com.drarivex.shared.engine.parsers.ConfigParser;
import com.drarivex.shared.engine.requests.ServerRequest;
import com.drarivex.shared.engine.requests.ServerRequestTask;
import com.drarivex.shared.engine.types.ConfigJson;
import com.drarivex.shared.engine.types.SharedConfigJson;

import java.util.UUID;

public class ServerSettingsActivity extends SponsoredAnalyticsActivity implements ServerRequest.ServerRequestListener<ConfigJson> {

    private ToggleButton mUseDebugSwitch;
    private ToggleButton mOverrideVoteVisibleSwitch;
    private EditText mConfigURLView;
    private EditText mHostnameURLView;
    private EditText mSlugURLView;
    private EditText mDeviceIdView;
    private Button mNewIdButton;
    private Button mHWIdButton;
    private EditText mTECServiceIdView;
    private EditText mTBServiceIdView;
    private View mTestingConfigURLView;
    private Button mSaveButton;

    /**
     * The config URL as it was when the screen opened; onError restores it if fetching the edited
     * URL fails.
     */
    private String mInitialConfigURL;

    /**
     * Copies the persisted debug values into the Config statics and the debug shared config. The
     * config URL getter receives the current in-memory URL as its fallback. Call this before
     * anything reads those values.
     */
    public static void loadSavedSettings( Activity activity ) {
        Config.mDebugging = DebugSettings.getInstance().getDebugging();
        Config.mDebugConfigUrl = DebugSettings.getInstance().getConfigUrl(Config.mDebugConfigUrl);

        SharedConfig.getInstance().getDebugSharedConfigJson().setSlug(DebugSettings.getInstance().getSlug());
        SharedConfig.getInstance().getDebugSharedConfigJson().setTECServiceID(DebugSettings.getInstance().getTECId());
        SharedConfig.getInstance().getDebugSharedConfigJson().setTBServiceID(DebugSettings.getInstance().getTBId());
        SharedConfig.getInstance().getDebugSharedConfigJson().setOverrideVoteVisible(DebugSettings.getInstance().getOverrideVoteVisible());
        SharedConfig.getInstance().getDebugSharedConfigJson().setHostname( DebugSettings.getInstance().getHostname() );
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // Tablets lock to landscape and phones to portrait, and each still follows the sensor for
        // 180-degree flips.
        if(Utils.isTablet()){
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        else{
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT );
        }
        setContentView( R.layout.activity_debug_settings );
        Config.getInstance().getDebugConfigJson();
        SharedConfigJson sharedDebugConfig = SharedConfig.getInstance().getDebugSharedConfigJson();
        mInitialConfigURL = Config.mDebugConfigUrl;

        mUseDebugSwitch = (ToggleButton)findViewById( R.id.settings_use_debug );
        mUseDebugSwitch.setChecked(Config.mDebugging);

        mOverrideVoteVisibleSwitch = (ToggleButton)findViewById( R.id.settings_override_votevisible );
        mOverrideVoteVisibleSwitch.setChecked(sharedDebugConfig.getOverrideVoteVisible());

        mSlugURLView = (EditText)findViewById( R.id.settings_slug_url );
        mSlugURLView.setText( sharedDebugConfig.getCurrentSlug() );

        mHostnameURLView = (EditText)findViewById( R.id.settings_hostname );
        mHostnameURLView.setText( sharedDebugConfig.getCurrentHostname() );

        mConfigURLView = (EditText)findViewById( R.id.settings_config_url );
        mConfigURLView.setText( Config.mDebugConfigUrl );

        // The device id is kept in the game preferences under "device_id" and defaults to an empty
        // string when it was never set.
        String deviceId = GameUtils.getStringPref("device_id", "");
        mDeviceIdView = (EditText)findViewById( R.id.settings_device_id );
        mDeviceIdView.setText(deviceId);

        mNewIdButton = (Button)findViewById( R.id.settings_new_id );
        mNewIdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                generateNewId();
            }
        });

        mHWIdButton = (Button)findViewById( R.id.settings_hw_id );
        mHWIdButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                useHardwareId();
            }
        } );

        mTECServiceIdView = (EditText)findViewById( R.id.settings_tec_service_id );
        mTECServiceIdView.setText( sharedDebugConfig.getTECServiceId() );

        mTBServiceIdView = (EditText)findViewById( R.id.settings_tb_service_id );
        mTBServiceIdView.setText(sharedDebugConfig.getTBServiceId());

        // Progress view, shown only while save is fetching a new config.
        mTestingConfigURLView = findViewById( R.id.settings_testing_config_url );
        mTestingConfigURLView.setVisibility(View.GONE);

        mSaveButton = (Button)findViewById( R.id.settings_save );
        StringsConfig.setTextViewText(mSaveButton, StringsConfig.getInstance().getJson().stringSave);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        } );
    }

    /**
     * Only fills the field; nothing is stored until save, where an id that differs from the stored
     * one marks both voting services as changed.
     */
    private void generateNewId() {
        String newid = UUID.randomUUID().toString();
        mDeviceIdView.setText(newid);
    }

    /**
     * Fills the field with the platform ANDROID_ID; like generateNewId, this takes effect only on
     * save.
     */
    private void useHardwareId() {
        String newid = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        mDeviceIdView.setText(newid);
    }

    /**
     * Each change flag comes from comparing a field with the current value before that value is
     * overwritten, so moving a setter above its comparison would make the flag always false.
     * Comparisons ignore case, so editing only the letter case is not a change: a config URL "Abc"
     * saved as "abc" skips the fetch and finishes at once.
     */
    private void save() {
        boolean on = mUseDebugSwitch.isChecked();
        Config.mDebugging = on;
        SharedConfig.mDebugging = on;
        // Must be computed before the next line replaces mDebugConfigUrl.
        boolean debugConfigUrlChanged = !Config.mDebugConfigUrl.equalsIgnoreCase( mConfigURLView.getText().toString() );
        Config.mDebugConfigUrl = mConfigURLView.getText().toString();
        boolean debugTECValuesChanged = false;
        boolean debugTBValuesChanged = false;
        String newSlug = mSlugURLView.getText().toString();
        SharedConfig.getInstance().getDebugSharedConfigJson().setSlug(newSlug);
        boolean debugConfigHostChanged = false;
        String newHostname = mHostnameURLView.getText().toString();
        debugConfigHostChanged = !SharedConfig.getInstance().getDebugSharedConfigJson().serverAccesspoint.equalsIgnoreCase(newHostname);
        SharedConfig.getInstance().getDebugSharedConfigJson().setHostname( newHostname );
        String newTECServiceId = mTECServiceIdView.getText().toString();
        debugTECValuesChanged = !SharedConfig.getInstance().getDebugSharedConfigJson().inappVotingTecsid.equalsIgnoreCase(newTECServiceId);
        SharedConfig.getInstance().getDebugSharedConfigJson().setTECServiceID( newTECServiceId );
        String newTBServiceId = mTBServiceIdView.getText().toString();
        debugTBValuesChanged = !SharedConfig.getInstance().getDebugSharedConfigJson().votingService.equalsIgnoreCase(newTBServiceId);
        SharedConfig.getInstance().getDebugSharedConfigJson().setTBServiceID(newTBServiceId);
        boolean overridevotevisible = mOverrideVoteVisibleSwitch.isChecked();
        // The override is compared with the stored flag before setOverrideVoteVisible runs, so
        // toggling it marks both voting services as changed.
        debugTECValuesChanged = debugTECValuesChanged || overridevotevisible !=  SharedConfig.getInstance().getDebugSharedConfigJson().inappVotingVoteVisibleOverride;
        debugTBValuesChanged = debugTBValuesChanged || overridevotevisible !=  SharedConfig.getInstance().getDebugSharedConfigJson().inappVotingVoteVisibleOverride;
        SharedConfig.getInstance().getDebugSharedConfigJson().setOverrideVoteVisible( overridevotevisible );

        // Persists the same values so that loadSavedSettings restores them on a later launch.
        DebugSettings.getInstance().setSlug( newSlug );
        DebugSettings.getInstance().setHostname( newHostname );
        DebugSettings.getInstance().setDebugging( on );
        DebugSettings.getInstance().setConfigUrl( mConfigURLView.getText().toString() );
        DebugSettings.getInstance().setTECId( newTECServiceId );
        DebugSettings.getInstance().setTBId( newTBServiceId );
        DebugSettings.getInstance().setOverrideVoteVisible(overridevotevisible);

        // Read before the new id is saved, so that a differing id can mark both voting services as
        // changed.
        String oldId = GameUtils.getStringPref("device_id", "");
        String newId = mDeviceIdView.getText().toString();
        debugTECValuesChanged = debugTECValuesChanged || !oldId.equalsIgnoreCase( newId );
        debugTBValuesChanged = debugTBValuesChanged || !oldId.equalsIgnoreCase( newId );
        GameUtils.saveStringPref("device_id", newId);

        // Stored Facebook tokens belong to the old host, so clear them when the host changes
        if ( debugConfigHostChanged ) {
            TellyToFacebookOAuth.getInstance().clearAllTokensQuietly();
        }

        // Reinitialisation happens only when in-app voting is enabled in the config and an
        // initialiser is registered, and it uses the TEC id already updated above. When both flags
        // are set, the controller is initialised twice, with the TB id last.
        if (debugTECValuesChanged){
            if ( Config.getInstance().getConfigJson().enableInAppVoting){
                if(VotingControllerBase.sControllerInitialiser != null){
                    VotingControllerBase.sControllerInitialiser.initialiseVotingController(getApplicationContext(),SharedConfig.getInstance().getDebugSharedConfigJson().inappVotingTecsid);
                }
            }
        }
        // Same conditions as the block above, but passes the TB service id.
        if (debugTBValuesChanged){
            if ( Config.getInstance().getConfigJson().enableInAppVoting){
                if(VotingControllerBase.sControllerInitialiser != null){
                    VotingControllerBase.sControllerInitialiser.initialiseVotingController(getApplicationContext(),SharedConfig.getInstance().getDebugSharedConfigJson().votingService);
                }
            }
        }

        // The save button is hidden while the request runs so it cannot be pressed again; the
        // screen then stays open until onRequestFinished or onError.
        if ( debugConfigUrlChanged ) {
            mTestingConfigURLView.setVisibility( View.VISIBLE );
            mSaveButton.setVisibility( View.GONE );

            // The URL comes from Config.getConfigUrl after mDebugConfigUrl has been updated, with
            // cache mode FORCE_DONT_USE and this activity as the listener.
            new ServerRequestTask<ConfigJson>(null).executeInParallel(
                    new ServerRequest<ConfigJson>(
                            Config.getConfigUrl(),
                            Http.CacheMode.FORCE_DONT_USE,
                            new ConfigParser(ConfigJson.class),
                            this ) );
        }
        else {
            finish();
        }

    }

    @Override
    public void onRequestStarted( ServerRequest<ConfigJson> serverRequest ) {
    }

    @Override
    public void onCancelled( ServerRequest<ConfigJson> serverRequest ) {
    }

    /**
     * Restores the button and the in-memory and saved URL so the user can edit the URL and save again.
     */
    @Override
    public void onError( ServerRequest<ConfigJson> serverRequest, ErrorType errorType, Exception exception ) {
        mTestingConfigURLView.setVisibility( View.GONE );
        mSaveButton.setVisibility( View.VISIBLE );
        // Reset URL
        Config.mDebugConfigUrl = mInitialConfigURL;
        DebugSettings.getInstance().setConfigUrl( mInitialConfigURL );

        // Only the config URL is rolled back; the other values stay as save wrote them.
        Toast toast = Toast.makeText(ServerSettingsActivity.this, "Error in Config URL. Please fix and re-save.", Toast.LENGTH_LONG);
        toast.setGravity( Gravity.CENTER, 0, 0);
        toast.show();
    }

    @Override
    public void onRequestFinished( ServerRequest<ConfigJson> serverRequest, ConfigJson result, boolean isContentNew ) {
        // Hands the request and the parsed config to Config's result handling, then closes the
        // screen.
        Config.getInstance().doHandleResult(serverRequest, result);
        finish();
    }

}
