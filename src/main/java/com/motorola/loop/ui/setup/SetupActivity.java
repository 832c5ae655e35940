/*
 * Runs a device's setup flow by adding every setup fragment the device's product supplies to the
 * content area at once, then showing one and hiding the rest. The device comes from the launching
 * intent built by doDeviceSetupFlow, is replaced by the saved copy on recreation, and is reloaded
 * from the device content provider by a cursor loader keyed on its id. Fragments are tagged "TAG"
 * plus their index, and hideOtherFrags, flapFrag and onSetupFinished all find them by that tag, so
 * mNumOfFrag and mCurrentFrag must match what was added. On success, each fragment updates the
 * device in turn, the device is saved and the detail screen opens before the activity finishes.
 */
package com.motorola.loop.ui.setup;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;

import com.motorola.loop.checkin.CheckinManager;
import com.motorola.loop.plugin.Device;
import com.motorola.loop.plugin.Product;
import com.motorola.loop.plugin.manager.PluginManager;
import com.motorola.loop.provider.DeviceContentProvider;
import com.motorola.loop.setup.BaseSetupFragment;
import com.motorola.loop.ui.details.DeviceDetailActivity;
import com.motorola.loop.util.Log;
import com.motorola.targetnotif.R;

import java.util.List;

public class SetupActivity extends Activity implements LoaderManager.LoaderCallbacks<Cursor>, BaseSetupFragment.OnDeviceSetupListener {
    private static final String TAG = "LoopUI." + SetupActivity.class.getSimpleName();

    private final PluginManager mPluginManager = PluginManager.get();
    private Device<?> mDevice;
    /**
     * Id used to build the loader URI, read from the "device_id" extra on every creation.
     */
    private Long mDeviceId;
    /**
     * mNumOfFrag counts the fragments added and mCurrentFrag is the index of the visible one; both
     * are saved so a recreated activity can restore visibility without rebuilding the list.
     */
    private int mNumOfFrag;
    private int mCurrentFrag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDeviceId = getIntent().getExtras().getLong("device_id");
        mDevice = (Device<?>) getIntent().getExtras().getSerializable("device");
        if (savedInstanceState != null) {
            // On recreation the saved device replaces the intent copy, since it may hold changes
            // made after launch.
            mDevice = (Device<?>) savedInstanceState.getSerializable("device");
            mNumOfFrag = savedInstanceState.getInt("num_of_fragments");
            mCurrentFrag = savedInstanceState.getInt("current_fragment");
        }

        // The load result replaces mDevice later, so updateView below builds the fragments from
        // the intent or saved device.
        getLoaderManager().initLoader(0, null, this);
        updateView();
    }

    @Override
    public void onResume() {
        super.onResume();
        CheckinManager.getInstance(this).logScreenView(SetupActivity.class.getSimpleName());
    }

    private void updateView() {
        // After recreation the framework restores the added fragments, so a fragment already in
        // the content area means the list exists and only visibility is reset from the saved
        // counters.
        Fragment mainFrag = getFragmentManager().findFragmentById(android.R.id.content);
        if (mainFrag == null) {
            Product mProduct = mPluginManager.getProductForDevice(mDevice);
            List<BaseSetupFragment> fragList = mProduct.getDeviceSetupCards(mDevice);

            mNumOfFrag = fragList.size();
            FragmentTransaction trans = getFragmentManager().beginTransaction();
            if (mNumOfFrag > 0) {
                for (int index = 0; index < mNumOfFrag; index++) {
                    // Tags follow the list order: three cards give "TAG0", "TAG1" and "TAG2" with
                    // mNumOfFrag at 3.
                    trans.add(android.R.id.content, fragList.get(index), "TAG" + index);
                }
            }
            trans.commit();
            // Runs the commit now so findFragmentByTag in hideOtherFrags can already see the new
            // fragments.
            getFragmentManager().executePendingTransactions();
            mCurrentFrag = 0;
        }

        // With three fragments and index 0, this hides TAG1 and TAG2 so only the first card shows.
        hideOtherFrags(mCurrentFrag);
    }

    private void hideOtherFrags(int currentIndex) {
        FragmentTransaction trans = getFragmentManager().beginTransaction();
        for (int index = 0; index < mNumOfFrag; index++) {
            if (index != currentIndex) {
                Fragment tempFrag = getFragmentManager().findFragmentByTag("TAG" + index);
                trans.hide(tempFrag);
            }
        }
        trans.commit();
    }

    private void flapFrag(int indexToShow) {
        Fragment currentFrag = getFragmentManager().findFragmentByTag("TAG" + mCurrentFrag);
        Fragment newFrag = getFragmentManager().findFragmentByTag("TAG" + indexToShow);
        FragmentTransaction trans = getFragmentManager().beginTransaction();
        trans.hide(currentFrag);
        trans.show(newFrag);
        trans.commit();
        // Recording the new index here is what onSaveInstanceState later stores.
        mCurrentFrag = indexToShow;
        getFragmentManager().executePendingTransactions();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, R.anim.fade_out_top);
    }

    @Override
    public void onSetupFinished(boolean success) {
        Log.d(TAG, "Setup Finished for Device: " + mDevice.friendlyName);
        // Returns without saving or starting anything when the activity is already finishing.
        if (isFinishing()) {
            Log.d(TAG, "Is finishing...");
            return;
        }

        if (success && (mNumOfFrag > 0)) {
            // Each fragment receives the device returned by the one before it, in index order, so
            // TAG1 sees what TAG0 changed.
            for (int index = 0; index < mNumOfFrag; index++) {
                BaseSetupFragment frag = (BaseSetupFragment) getFragmentManager().findFragmentByTag("TAG" + index);
                mDevice = frag.getUpdatedDevice(mDevice);
            }
            // Clearing setupRequired before saving marks the device as set up in the provider.
            mDevice.setupRequired = false;
            mDevice.save(getContentResolver());
            // Shows the last card just before the detail screen starts.
            flapFrag(mNumOfFrag - 1);
            startDetailView();
        }

        // Runs on failure or with no fragments as well, which just closes the screen with the
        // fade-out.
        finish();
        overridePendingTransition(0, R.anim.fade_out_top);
    }

    private void startDetailView() {
        Intent intent = new Intent(this, DeviceDetailActivity.class);
        intent.putExtra("device_id", mDevice._id);
        startActivity(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("device", mDevice);
        outState.putInt("num_of_fragments", mNumOfFrag);
        outState.putInt("current_fragment", mCurrentFrag);
        super.onSaveInstanceState(outState);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries the single device row for mDeviceId, with all columns and no selection or sort.
        CursorLoader loader = new CursorLoader(this,
                DeviceContentProvider.DEVICES_ID_URI(mDeviceId),
                null,
                null,
                null,
                null);

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Only the first row is read into mDevice.
        cursor.moveToFirst();
        mDevice = mPluginManager.getDeviceForCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Lets setup fragments get the product for a device; getDevice below returns whichever device
     * onCreate or the loader stored last.
     */
    @Override
    public Product getProduct(Device<?> device) {
        return mPluginManager.getProductForDevice(device);
    }

    @Override
    public Device<?> getDevice () {
        return mDevice;
    }

    /**
     * Puts the id and the serialized device under the keys onCreate reads, then starts the flow
     * with the same fade-out used on exit.
     */
    public static void doDeviceSetupFlow(Activity context, Device<?> device) {
        Intent intent = new Intent(context, SetupActivity.class);
        intent.putExtra("device_id", device._id);
        intent.putExtra("device", device);
        context.startActivity(intent);
        context.overridePendingTransition(0, R.anim.fade_out_top);
    }
}
