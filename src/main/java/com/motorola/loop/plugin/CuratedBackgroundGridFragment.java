/*
 * Shows a grid of curated background folders, each with a masked thumbnail from the app assets,
 * its name and a folder icon. The names, filter keys and thumbnail asset paths are three parallel
 * string resource arrays read by the same position. Tapping a cell hands that position's filter
 * key and the position to the host activity through ICuratedPickerListener. While attached, the
 * fragment asks the host to hide its GL view and restores it on detach. The host must be both an
 * ActionBarActivity and an ICuratedPickerListener.
 */
package com.motorola.loop.plugin;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.loop.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class CuratedBackgroundGridFragment extends Fragment {

    /**
     * Host activity cast in onAttach and cleared in onDetach. Clicks rely on it being non-null.
     */
    private ICuratedPickerListener mCuratedPickerCallback;

    private GridViewFolderAdapter mGridViewFolderAdapter;
    /**
     * The grid size comes from mFolderNamesArray, so this array and the path array must be at
     * least as long.
     */
    private String[] mFilterArray;
    private String[] mFolderNamesArray;
    private String[] mFolderImagePathNameArray;
    /**
     * Mask applied to every decoded thumbnail through CropOption.maskImage.
     */
    private Bitmap mMaskBitmap;
    private GridView mGridView;
    private AssetManager mAssetManager;
    private LayoutInflater mInflater;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_curated_gridview, container, false);
        mGridView = (GridView) rootView.findViewById(R.id.folder_grid_view);

        // The cast fails if the host is not an ActionBarActivity, and a host without a support
        // action bar would leave this null.
        ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        int options = ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_USE_LOGO
                | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP;
        // Passing the same value as both options and mask turns these four flags on and leaves the
        // other display flags unchanged.
        actionBar.setDisplayOptions(options, options);

        actionBar.setTitle(R.string.curated_folder_picker_title);
        // Resource id 0 tells the action bar to use the theme's default up indicator.
        actionBar.setHomeAsUpIndicator(0);

        mAssetManager = getActivity().getAssets();
        mInflater = inflater;
        mFolderNamesArray = getResources().getStringArray(R.array.curated_picker_spinner_array);
        mFilterArray = getResources().getStringArray(R.array.curated_picker_filter_array);
        mMaskBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.mask);


        // Folder thumbnail image paths
        mFolderImagePathNameArray = getResources().getStringArray(R.array.curated_picker_folder_array);
        // Grid view
        mGridViewFolderAdapter = new GridViewFolderAdapter();
        mGridView.setAdapter(mGridViewFolderAdapter);
        mGridView.setOnItemClickListener(mOnItemClickListener);

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // A host that does not implement the listener makes this cast throw, and the exception
            // is rethrown with the host's name.
            mCuratedPickerCallback = (ICuratedPickerListener) activity;
            // The GL view is hidden for as long as the picker is attached.
            mCuratedPickerCallback.setGLViewVisible(View.INVISIBLE);
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement IWatchFaceSettingListener");
        }
    }

    @Override
    public void onDetach(){
        super.onDetach();
        if(mCuratedPickerCallback != null){
            mCuratedPickerCallback.setGLViewVisible(View.VISIBLE);// Set GL surface back to normal
        }
        mCuratedPickerCallback = null;
    }

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Sends the filter key at the tapped position along with the position itself.
            mCuratedPickerCallback.onFolderClick(mFilterArray[position], position);
        }
    };


    public class GridViewFolderAdapter extends BaseAdapter {


        @Override
        public int getCount() {
            return mFolderNamesArray.length;
        }

        @Override
        public String getItem(int position) {
            return mFolderNamesArray[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Recycled rows are reused, so every view inside the row is reset below.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.background_picker_row, parent, false);
            }

            ImageView thumb = (ImageView) convertView.findViewById(R.id.thumb);
            thumb.setScaleType(ImageView.ScaleType.FIT_XY);
            // The same color filter is applied to every thumbnail on every bind.
            thumb.setColorFilter(0x33000000);


            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
            TextView text = (TextView) convertView.findViewById(R.id.text);
            ImageView bubble = (ImageView) convertView.findViewById(R.id.mark);

            InputStream ims = null;
            Bitmap bitmap = null;

            try {
                // The asset path at this position is opened, decoded, masked and then shown. If
                // opening or reading fails, the stack trace is printed and the thumbnail is left
                // as it was.
                ims = mAssetManager.open(mFolderImagePathNameArray[position]);
                if (ims != null) {
                    bitmap = BitmapFactory.decodeStream(ims);
                    bitmap = CropOption.maskImage(bitmap, mMaskBitmap);
                    ims.close();
                    thumb.setImageBitmap(bitmap);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The label, folder icon and hidden mark are set on every bind, overriding whatever a
            // recycled row last showed.
            text.setVisibility(View.VISIBLE);
            text.setText(mFolderNamesArray[position]);
            text.setTextSize(12);
            text.setTextColor(Color.WHITE);
            icon.setVisibility(View.VISIBLE);
            icon.setImageResource(R.drawable.ic_folder);
            bubble.setVisibility(View.INVISIBLE);
            return convertView;
        }
    }

}
