/*
 * Lets the user pick a background from images bundled as app assets, preview it on a GL surface,
 * and return it as a PNG temp file. The activity opens on a folder fragment, and a folder click
 * (onFolderClick) removes that fragment, filters the asset path list by the folder name and moves
 * the spinner to match. Grid taps and each non-empty filter result load, mask and preview an
 * image, storing it in mSelectedPathName and mSelectedBitmap. setCuratedBackground later logs,
 * saves and writes out that selection. The spinner index persists across launches in default
 * shared preferences.
 */
package com.motorola.loop.plugin;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.Spinner;
import android.widget.TextView;

import com.motorola.loop.MyGLSurfaceView;
import com.motorola.loop.R;
import com.motorola.loop.checkin.CheckinManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class CuratedBackgroundPickerActivity extends ActionBarActivity implements ICuratedPickerListener {

    /**
     * Opens the asset paths from mOriginalData, both for grid thumbnails and for the chosen image.
     */
    private AssetManager mAssetManager;

    /**
     * Decoded once in onCreate and applied through CropOption.maskImage to every decoded asset,
     * thumbnails and selection alike.
     */
    private Bitmap mMaskBitmap;

    /**
     * Last masked bitmap chosen by selectCuratedBackground; setCuratedBackground saves and writes
     * this bitmap, so a selection must have been made before it runs.
     */
    private Bitmap mSelectedBitmap;

    /**
     * Asset path of the current selection, used only for the check-in log.
     */
    private String mSelectedPathName;

    private LayoutInflater mInflater;

    /**
     * Full list of asset paths from curated_background_pathname_array; the filter searches this
     * list and never changes it.
     */
    private ArrayList<String> mOriginalData = new ArrayList<String>();

    private Spinner mSpinner;

    /**
     * Filter strings kept in step with the spinner entries, so a spinner position picks the string
     * at the same index.
     */
    private String[] mFilterArray;

    private GridView mGridView;

    private CustomAdapter mGridViewAdapter;

    /**
     * Non-null exactly while the folder fragment is shown; back, home and startFolderFragment all
     * branch on it.
     */
    private CuratedBackgroundGridFragment mFolderFragment;

    /**
     * Filter name sent to check-in together with the picked path; set by onFolderClick and by user
     * spinner picks.
     */
    private String mSelectedFilter;

	private ActionBar mActionBar;

    // False while the spinner selection is changed from code, so the filter is not applied again
    private boolean mIsUserSelectingSpinner = true;

    private View mCuratedPickerContainer;

    private View mFragmentContainer;

	private MyGLSurfaceView mGLView;

    private OnItemSelectedListener mOnItemSelectedListener = new OnItemSelectedListener() {
        @SuppressWarnings("rawtypes")
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // When the change came from onFolderClick, the grid was already filtered there by
            // folder name, so only the flag is reset and the index saved.
            if (mIsUserSelectingSpinner) {
                Filter filter = mGridViewAdapter.getFilter();
                filter.filter(mFilterArray[position]);
                mSelectedFilter = mFilterArray[position];
            }
            // Reset after every callback so the next change counts as a user pick.
            mIsUserSelectingSpinner = true;
            saveSelectedFilterIndex(position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_curated_background_picker);

        mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        // The mask equals the value, so these four flags are switched on and any other display
        // options keep their current state.
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_HOME_AS_UP |
                ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE,
                ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_HOME_AS_UP |
                ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
        mActionBar.setTitle(R.string.curated_background_picker_title);
        // The home button shows a done icon; onOptionsItemSelected treats it as confirm once the
        // grid is showing.
        mActionBar.setHomeAsUpIndicator(R.drawable.ic_done);
        Resources res = getResources();
        mFilterArray = res.getStringArray(R.array.curated_picker_filter_array);
        mSpinner = (Spinner) findViewById(R.id.spinner);
        mFragmentContainer = findViewById(R.id.fragment_container);
        mCuratedPickerContainer = findViewById(R.id.curated_picker_container);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.curated_picker_spinner_array, R.layout.curated_picker_spinner_item);
        adapter.setDropDownViewResource(R.layout.curated_picker_spinner_dropdown_item);
        mSpinner.setAdapter(adapter);
        // Restores the last saved filter index, defaulting to 0, before the listener is attached.
        mSpinner.setSelection(loadSelectedFilterIndex());

        mSpinner.setOnItemSelectedListener(mOnItemSelectedListener);
        mGridView = (GridView) findViewById(R.id.grid_view);
        mGridViewAdapter = new CustomAdapter();
        mGridView.setAdapter(mGridViewAdapter);
        mGridView.setOnItemClickListener(mOnItemClickListener);
        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mAssetManager = getAssets();
        mMaskBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.mask);
        mGLView = (MyGLSurfaceView) findViewById(R.id.gl_surface_view);
        mGLView.setClickable(true);
        mGLView.setEnabled(true);
        // Tapping the preview confirms the current selection and finishes with RESULT_OK.
        mGLView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCuratedBackground();
            }
        });
        String[] pathNames = res.getStringArray(R.array.curated_background_pathname_array);
        for (String pathName : pathNames) {
            mOriginalData.add(pathName);
        }
        // Preview drawing stays off until a selection's texture has been set.
        mGLView.enableDraw(false);
        // The activity opens on the folder list whatever filter index was saved.
        startFolderFragment();
    }

    private OnItemClickListener mOnItemClickListener = new OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
            mGridViewAdapter.selectCuratedBackground(position);
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // With the grid showing, home confirms like tapping the preview; with the folder list
        // showing, it cancels, and that branch still falls through to super after finish().
        if (item.getItemId() == android.R.id.home) {
            if (mFolderFragment == null) {
                setCuratedBackground();
                finish();
                return true;
            }
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back from the grid returns to the folder list instead of leaving; back from the folder
        // list uses the default handling.
        if (mFolderFragment == null) {
            startFolderFragment();
        } else {
            super.onBackPressed();
        }
    }

    public void startFolderFragment() {
        // The guard stops a second fragment from being added while the list is already shown.
        if (mFolderFragment == null) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            mFolderFragment = new CuratedBackgroundGridFragment();
            ft.add(R.id.fragment_container, mFolderFragment);
            ft.commit();
            mFragmentContainer.setVisibility(View.VISIBLE);
            mCuratedPickerContainer.setVisibility(View.GONE);
            mGLView.enableDraw(false);
            // Re-filters the grid with the string "none"; whatever matches becomes the grid
            // content, and publishResults selects the first match if there is one.
            mGridViewAdapter.getFilter().filter("none");
            mActionBar.setDisplayShowCustomEnabled(false);
        }
    }

    @Override
    public void onFolderClick(final String name, final int folderIndex) {
        finishFolderFragment();
        mGridViewAdapter.getFilter().filter(name);
        // Moving the spinner to a new position fires onItemSelected; clearing the flag makes that
        // callback skip refiltering, so the grid keeps the folder-name filter. Example: spinner at
        // 0, folderIndex 2 gives false, the callback sees false and resets it to true. If the
        // position already matches, the flag stays true.
        mIsUserSelectingSpinner = mSpinner.getSelectedItemPosition() == folderIndex;
        mSpinner.setSelection(folderIndex);
        saveSelectedFilterIndex(folderIndex);
        mGLView.enableDraw(false);
        // The logged filter is set here and again when the user changes the spinner.
        mSelectedFilter = name;
    }

    @Override
    public void setGLViewVisible(int vis) {
    	mGLView.setVisibility(vis);
    }


    /**
     * Requires mFolderFragment to be non-null, since it is passed to remove. Swaps the folder list
     * for the grid and replaces the title with a custom action bar view.
     */
    public void finishFolderFragment() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.remove(mFolderFragment);
        ft.commit();
        mFragmentContainer.setVisibility(View.GONE);
        mCuratedPickerContainer.setVisibility(View.VISIBLE);
        mFolderFragment = null;
        mActionBar.setTitle(null);
        mActionBar.setHomeAsUpIndicator(R.drawable.ic_done);
        mGLView.enableDraw(false);
        // DISPLAY_SHOW_TITLE is not in the mask, so the title flag keeps its state while logo,
        // home and up are switched on.
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME	| ActionBar.DISPLAY_HOME_AS_UP,
        		ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);
        mActionBar.setCustomView(R.layout.curated_picker_custom_actionbar);
        mActionBar.setDisplayShowCustomEnabled(true);

        View bar = mActionBar.getCustomView();
    	// Tapping the custom title area confirms just like tapping the preview.
    	View actionBar = bar.findViewById(R.id.title_content);
    	actionBar.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			setCuratedBackground();
    		}
    	});
    }

    /**
     * Logs the pick, stores the bitmap, and writes it as PNG to the temp file. The result is set
     * to RESULT_OK only after the file is written, so an IO failure leaves it unset and
     * skips finish().
     */
    private void setCuratedBackground() {
    	try {
        	// Logging needs both a non-empty filter and a non-empty path; the save and file write
        	// run either way.
        	if (mSelectedFilter != null && !mSelectedFilter.isEmpty() && mSelectedPathName != null &&
        			!mSelectedPathName.isEmpty()) {
        		collectCuratedBackgroundHit(mSelectedFilter, mSelectedPathName);
        	}
            Intent result = new Intent();
            CropOption.saveSelectBackgoundImage(getApplicationContext(), mSelectedBitmap);
            File file = CropOption.getTempFile(getApplicationContext());
            FileOutputStream os = new FileOutputStream(file);
            mSelectedBitmap.compress(CompressFormat.PNG, 100, os);
            os.close();
            // The Intent carries no extras; the image leaves through the temp file written above.
            setResult(RESULT_OK, result);
            finish();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void collectCuratedBackgroundHit(String filter, String filename) {
    	CheckinManager cm = CheckinManager.getInstance(getBaseContext());
    	// Records one check-in event per confirmed pick, with the filter and asset path as its
    	// values.
    	cm.logDeviceOp("XCLOCKPLUGIN_CURATED_BACKGROUND_HIT", filter, filename, 0L);
    }


    private void saveSelectedFilterIndex(int index) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SharedPreferences.Editor editor = prefs.edit();
        // Same key that loadSelectedFilterIndex reads; commit() writes synchronously.
        editor.putInt("SELECTED_FILTER_INDEX", index);
        editor.commit();
    }

    private int loadSelectedFilterIndex() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        return prefs.getInt("SELECTED_FILTER_INDEX", 0);
    }


    /**
     * Grid adapter whose rows come from mFilteredData, the result of the last filter run; the list
     * starts empty, so the grid is blank until a filter publishes.
     */
    public class CustomAdapter extends BaseAdapter implements Filterable {

        private ArrayList<String> mFilteredData = new ArrayList<String>();

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            return mFilteredData.size() == 0;
        }

        @Override
        public int getCount() {
            return mFilteredData.size();
        }

        @Override
        public String getItem(int position) {
            return mFilteredData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Reuses a recycled row and inflates a new one only when none is given.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.background_picker_row, parent, false);
            }
            ImageView thumb = (ImageView) convertView.findViewById(R.id.thumb);
            thumb.setScaleType(ScaleType.FIT_XY);
            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
            TextView text = (TextView) convertView.findViewById(R.id.text);
            ImageView mark = (ImageView) convertView.findViewById(R.id.mark);
            try {
                // Each call reopens, decodes and masks the asset with no cache, so rows coming
                // back on screen decode again. If opening fails, a recycled row keeps its previous
                // thumbnail.
                InputStream is = mAssetManager.open(mFilteredData.get(position));
                if (is != null) {
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    bitmap = CropOption.maskImage(bitmap, mMaskBitmap);
                    is.close();
                    thumb.setImageBitmap(bitmap);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Only the thumbnail is shown; text, icon and mark are hidden on every row.
            text.setVisibility(View.INVISIBLE);
            icon.setVisibility(View.INVISIBLE);
            mark.setVisibility(View.INVISIBLE);
            return convertView;
        }

        private ItemFilter mFilter;

        @Override
        public Filter getFilter() {
            // Created lazily, and one filter instance is shared by every call.
            if (mFilter == null) {
                mFilter = new ItemFilter();
            }
            return mFilter;
        }

        /**
         * Expects position to lie within mFilteredData; records the path, then decodes, masks and
         * hands the bitmap to the GL view.
         */
        public void selectCuratedBackground(int position) {
            try {
                mSelectedPathName = mFilteredData.get(position);
                InputStream is = mAssetManager.open(mSelectedPathName);
                if (is != null) {
                    mSelectedBitmap = BitmapFactory.decodeStream(is);
                    mSelectedBitmap = CropOption.maskImage(mSelectedBitmap, mMaskBitmap);
                    // Drawing is turned off right after this call and turned back on only by this
                    // Runnable, so the preview stays blank until setWatchFaceTexture runs it.
                    mGLView.setWatchFaceTexture("background", "", mSelectedBitmap, new Runnable() {
                		public void run() {
                	        mGLView.enableDraw(true);
                		}
                	});
                    is.close();
                    mGLView.enableDraw(false);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        private class ItemFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Case-insensitive substring match: constraint "Sea" becomes "sea", and a path
                // "img/SeaView.png" lowercases to "img/seaview.png", so it is kept.
                String filterString = constraint.toString().toLowerCase();
                FilterResults results = new FilterResults();
                // Reads the original list into a new list; mOriginalData itself is left unchanged.
                final List<String> list = mOriginalData;
                int count = list.size();
                final ArrayList<String> nlist = new ArrayList<String>(count);
                String filterableString;
                for (int i = 0; i < count; i++) {
                    filterableString = list.get(i);
                    if (filterableString.toLowerCase().contains(filterString)) {
                        nlist.add(filterableString);
                    }
                }
                results.values = nlist;
                results.count = nlist.size();
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Replaces the whole row list with the new result before the grid is told to
                // redraw.
                mFilteredData = (ArrayList<String>) results.values;
                notifyDataSetChanged();
                notifyDataSetInvalidated();
                // Every non-empty result auto-selects its first item, replacing the preview and
                // mSelectedBitmap; an empty result leaves the previous selection in place.
                if (mFilteredData.size() != 0) {
                	selectCuratedBackground(0);
                }
            }
        }
    }
}
