package com.drarivex.game.talent.playalong.bling;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.drarivex.game.shared.engine.types.BlingJson;
import com.drarivex.game.talent.R;
import com.drarivex.game.talent.engine.TalentConfig;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.StringsConfig;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AnalyticsActivity;

import java.util.List;

/**
 * Activity that lists the available blings and lets the user select one
 */
public class BlingListActivity extends AnalyticsActivity {

    /**
     * Request code for startActivityForResult. The launching Activity checks it in
     * onActivityResult.
     */
    public static int BLING_LIST_SELECT = 1000;

    private BlingListAdapter mBlingAdapter;
    private ListView mBlingList;
    /**
     * Set only by the window attach and detach callbacks.
     */
    private Boolean mAttached = false;

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mAttached = false;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        mAttached = true;
    }


    /**
     * Launches the Activity.
     * @param fromActivity Activity that is launching this
     * @param currentBlingId currently selected bling id
     */
    public static void launch(final Activity fromActivity, int currentBlingId) {
        Bundle bundle = new Bundle();
        bundle.putInt("currentBlingId", currentBlingId);
        BlingListActivity.launch(fromActivity, com.drarivex.game.talent.playalong.bling.BlingListActivity.class, bundle);
    }

    /**
     * Launches a given BlingListActivity class for a result.
     * @param fromActivity Activity that is launching this
     * @param activityClass BlingListActivity or a subclass of it
     * @param extras any bundle parameters to include
     */
    private static void launch(final Activity fromActivity, final Class<? extends BlingListActivity> activityClass,
                               final Bundle extras) {
        Intent intent = new Intent(fromActivity, activityClass);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // The caller gets RESULT_OK only through selectItem. Other exits leave the result unset.
        fromActivity.startActivityForResult(intent, BLING_LIST_SELECT);
    }

    @Override
    public boolean dispatchTouchEvent(@NonNull MotionEvent ev) {
        // dismiss the dialog when you click outside it on tablets
        if (Utils.isTablet()) {
            Rect dialogBounds = new Rect();
            View v = getWindow().findViewById(R.id.popup_bling_it_activity_content);
            if (v != null) {
                v.getHitRect(dialogBounds);

                if (!dialogBounds.contains((int) ev.getX(), (int) ev.getY())) {
                    if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                        finish();
                    }
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tablets get the landscape popup layout and phones the portrait list layout. Both must
        // contain bling_list and navigate_up. Only the tablet layout is looked up for
        // popup_bling_it_activity_content.
        if (Utils.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            setContentView(R.layout.tablet_popup_bling_it);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            setContentView(R.layout.activity_bling_list);
        }

        // get a hook on the action bar...
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Setup runs on every creation, including when the Activity is recreated from saved
        // state, so the adapter, list and click listener are always set here.
        {

            // Determine the ID of the current bling
            int currentBlingId = -1;
            if (getIntent() != null && getIntent().getExtras() != null) {
                currentBlingId = getIntent().getExtras().getInt("currentBlingId", -1);
            }

            // set up our bling list
            mBlingAdapter = new BlingListAdapter(this);

            mBlingList = (ListView) findViewById(R.id.bling_list);

            mBlingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    selectItem(position);
                }
            });

            mBlingList.setAdapter(mBlingAdapter);

            // Set Listbox Title
            StringsConfig.setTextViewText(
                    (TextView)findViewById(R.id.navigate_up),
                    StringsConfig.getInstance().getJson().playalongBuzzerSelectABuzzerTitle);

            // Find the selected bling item in the list do set its selected state.
            List<BlingJson> blings = TalentConfig.getInstance().getAllBlings();
            // If an id is given but not found, nothing is selected. If no id is given or the list
            // is null, index 0 is tried; setSelectedIndex ignores it when the list is empty. Index
            // lookup assumes the adapter holds the same list in the same order.
            if (currentBlingId >= 0 && blings != null) {
                int index = 0;
                for (BlingJson item : blings) {
                    if (item.id == currentBlingId) {
                        mBlingAdapter.setSelectedIndex(index);
                        break;
                    }
                    index+=1;
                }
            } else {
                mBlingAdapter.setSelectedIndex(0);
            }

            // Attempt to refresh BLING data.
            if (TalentConfig.getInstance().getGameConfigJson().buzzerBlingEnabled) {
                String blingUrl = TalentConfig.getInstance().getBlingListUrl(GameUtils.getDrarivexUserId());
                // The adapter is the listener. When the list changes it rebuilds its rows and
                // reapplies the selected index.
                TalentConfig.getInstance().requestBlingList(blingUrl, false, mBlingAdapter);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_bling, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Finishing here leaves the result unset, so the caller gets RESULT_CANCELED.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Helper function to process a click on the bling list menu
     * @param position indexed position in menu
     */
    private void selectItem(int position) {
        // get details about the selected bling
        BlingJson bling = mBlingAdapter.getBling(position);

        // mark as selected in the UI
        mBlingAdapter.setSelectedIndex(position);

        // save as a record this item has been seen and selected
        BlingItemStateStore.getInstance().setRead(bling);

        // inform the engine this item has been selected
        TalentConfig.getInstance().saveSelectedBling(bling, false);

        // return our success status
        setResult(Activity.RESULT_OK);

        finish();
    }
}
