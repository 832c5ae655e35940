/*
 * Shows the dock customization menu as a WearableListView filled by DockCustomizeAdapter from the
 * dock_mode_customize name and icon arrays. The header slides up as the list scrolls. Row 0 opens
 * DockCustomizeColorActivity for a result and closes this menu when that returns RESULT_OK. Rows 1
 * and 2 toggle settings through the adapter's weather state and weather unit view holders.
 * onNewIntent resets the layout manager and builds a new adapter, and onResume rebinds the rows.
 */
package com.motorola.loop.dockMode;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.wearable.view.WearableListView;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.TextView;

import com.motorola.targetnotif.R;

public class DockCustomizeActivity extends Activity implements WearableListView.ClickListener,
        WearableListView.OnScrollListener {
    private static final String TAG = DockCustomizeActivity.class.getSimpleName();

    private DockCustomizeAdapter mAdapter;

    private View mContainer;
    private boolean mExitAnimation = false;
    private TextView mHeader;
    private static final int COLOR_CODE = 1;

    private OrientationEventListener mOrientationListener;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dock_customize);

        mContainer = findViewById(R.id.frame);
        mHeader = (TextView)findViewById(R.id.header);
        mHeader.setText(R.string.customize);

        final WearableListView listView =
                (WearableListView)findViewById(R.id.wearable_list);
        listView.setClickListener(this);
        listView.addOnScrollListener(this);
        initListView();
    }

    private void initListView() {
        final WearableListView listView =
                (WearableListView)findViewById(R.id.wearable_list);

        // Retrieves arrays.
        final int nameArrayId = R.array.dock_mode_customize_names;
        final int iconArrayId = R.array.dock_mode_customize_icons;

        final String[] nameArray = this.getResources().getStringArray(nameArrayId);
        // The TypedArray is handed to the adapter, which reads it on every bind.
        final TypedArray iconArray = this.getResources().obtainTypedArray(iconArrayId);

        mAdapter = new DockCustomizeAdapter(this, nameArray, iconArray);
        listView.setAdapter(mAdapter);
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        final WearableListView listView =
                (WearableListView)findViewById(R.id.wearable_list);
        // The layout manager is reset before a fresh adapter re-reads both resource arrays.
        listView.resetLayoutManager();

        initListView();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mExitAnimation) {
            finish();
        } else {
            // Every row is rebound each time the activity resumes, for example after returning
            // from the color screen.
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(final WearableListView.ViewHolder v) {
        // Positions follow the order of the name array. The casts require the adapter to create a
        // WeatherStateViewHolder at position 1 and a WeatherUnitViewHolder at position 2, or a
        // ClassCastException is thrown.
        final int position = v.getPosition();
        if (position == 0) {
            final Intent intent = new Intent(this, DockCustomizeColorActivity.class);
            startActivityForResult(intent, COLOR_CODE);
        } else if (position == 1) {
            final DockCustomizeAdapter.WeatherStateViewHolder viewHolder =
                    (DockCustomizeAdapter.WeatherStateViewHolder)v;
            ((DockCustomizeAdapter.WeatherStateViewHolder)v).toggleStateName(getApplicationContext());
        } else if (position == 2) {
            final DockCustomizeAdapter.WeatherUnitViewHolder viewHolder =
                    (DockCustomizeAdapter.WeatherUnitViewHolder)v;
            ((DockCustomizeAdapter.WeatherUnitViewHolder)v).toggleUnitText(getApplicationContext());
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only RESULT_OK closes this menu as well; a cancelled color screen leaves it open.
        if (resultCode == Activity.RESULT_OK) {
            finish();
        }
    }

    @Override
    public void onTopEmptyRegionClick() {
    }

    @Override
    public void onScroll(final int scroll) {

    }

    @Override
    public void onAbsoluteScrollChange(final int scroll) {
        // The header follows the list upward but never moves below its place. For example, scroll
        // 40 gives -40, while scroll -10 gives 0.
        float newTranslation = Math.min(-scroll, 0);
        mHeader.setTranslationY(newTranslation);
    }

    @Override
    public void onScrollStateChanged(final int scrollState) {

    }

    @Override
    public void onCentralPositionChanged(final int centralPosition) {

    }
}
