/*
 * Shows a grid of background images fed by a cursor loader and returns the chosen one to the
 * caller. The first four rows are fixed actions: camera capture and gallery pick both lead to a
 * crop, a third row opens a curated picker, and the fourth is a built-in image. Later rows are
 * saved images. A tap outside selection mode stores the image and its id, sets the result and
 * finishes. A long tap or the select menu starts an action mode in which rows from position 4 on
 * are toggled and can be deleted or cleared. Results from the camera, gallery, crop and curated
 * pickers come back through onActivityResult under request codes 1 to 4; a new cropped image is
 * stored, the loader is restarted, and the new row is picked once the reload finishes.
 */
package com.motorola.loop.plugin;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.loop.R;
import com.motorola.loop.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class BackgroundPickerActivity extends ActionBarActivity
        implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Holds the cursor plus a selection flag per row; every row index in this class is a cursor
     * position in it.
     */
    private BackgroundPickerCursorAdapter mImageAdapter;
    private GridView mGridView;
    private TextView mGridMessage;
    private ActionMode mActionMode;
    /**
     * Number of rows toggled on in the current action mode; it is shown as the mode title, enables
     * delete, and goes back to 0 when the mode ends.
     */
    private int mSelectedCount;
    /**
     * Set when a crop or curated result arrives before the first load has finished, so that
     * onResume applies it later.
     */
    private boolean mIsCropSuccessful;
    /**
     * Set after a cropped image is stored; the next onLoadFinished then picks row 4 and finishes.
     */
    private boolean mAutoSelectNewCroppedImage;
    private static final String TAG = BackgroundPickerActivity.class.getSimpleName();

    /**
     * Becomes true on the first onLoadFinished and is never cleared, so it gates only the first
     * load.
     */
    private boolean mIsThumbnailsLoaded;

    /**
     * Drives selection mode: it builds the delete and clear-all menu and confirms either action in
     * a dialog. When the mode exits, it resets the title, the selections and the count.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.background_picker_delete_menu, menu);
            inflater.inflate(R.menu.background_picker_clear_all_menu, menu);
            // The mode always opens showing 0; the long-click path overwrites this title with 1
            // right after starting the mode.
            String title = "0";
            mode.setTitle(title);
            // Delete starts disabled when nothing is counted; updateDeleteButton keeps it in step
            // after each toggle.
            menu.findItem(R.id.action_delete).setEnabled(mSelectedCount > 0);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            int id = item.getItemId();
            boolean handled;
            if (id == R.id.action_delete) {
                String message = String.format(getString(R.string.background_picker_delete_message),
                        mSelectedCount);
                AlertDialog alertDialog = new AlertDialog.Builder(BackgroundPickerActivity.this)
                        .setTitle(R.string.background_picker_delete_title)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                        Context context = getApplicationContext();
                                        // If the background currently in use is among the rows to
                                        // be deleted, the stored choice is flagged to reset to the
                                        // default before its row and file are removed.
                                        String currentCursorId = BackgroundPickerCursorLoader.loadSelectedBackgroundPickerId(context);
                                        boolean isCurrentCursorIdSelected = mImageAdapter.isIdSelected(currentCursorId);
                                        if (isCurrentCursorIdSelected) {
                                            BackgroundPickerCursorLoader.saveResetPickerToDefault(context, true);
                                        }
                                        // Deletes provider rows and image files; the restart
                                        // reloads the cursor so adapter positions match the
                                        // remaining rows.
                                        mImageAdapter.removeSelected();

                                        getLoaderManager().restartLoader(0, null,
                                                BackgroundPickerActivity.this);
                                        // Finishing the mode runs onDestroyActionMode, which
                                        // clears the selections and the count.
                                        mode.finish();
                                    }
                                })
                        .setNeutralButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                        .create();
                alertDialog.show();
                handled = true;
            } else if (id == R.id.action_clear_all) {
                AlertDialog alertDialog = new AlertDialog.Builder(BackgroundPickerActivity.this)
                        .setTitle(R.string.background_picker_clear_all_title)
                        .setMessage(R.string.background_picker_clear_all_message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                        Context context = getApplicationContext();
                                        // Clearing everything always flags a reset to default,
                                        // because the background in use may be one of the removed
                                        // rows.
                                        BackgroundPickerCursorLoader.saveResetPickerToDefault(context, true);
                                        mImageAdapter.removeAll();
                                        getLoaderManager().restartLoader(0, null,
                                                BackgroundPickerActivity.this);
                                        mode.finish();
                                    }
                                })
                        .setNeutralButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                        .create();
                alertDialog.show();
                handled = true;
            } else {
                handled = false;
            }
            return handled;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Null here switches the click listeners back to pick mode.
            mActionMode = null;
            getSupportActionBar().setTitle(R.string.background_picker_title);
            mImageAdapter.clearSelections();
            // Reloading rebinds the cells, and updateSelectedCount clears the flags again, so
            // marks and filters drawn during selection disappear.
            getLoaderManager().restartLoader(0, null, BackgroundPickerActivity.this);
            mSelectedCount = 0;
        }
    };

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // In selection mode a tap toggles a row; otherwise the tap acts on the row.
            if (mActionMode != null) {
                // The first four entries (camera, gallery, themes, default) can't be selected
                if (position >= 4) {
                    boolean selected = !mImageAdapter.isSelected(position);
                    mImageAdapter.setSelected(position, selected);
                    ImageView mMark = (ImageView) view.findViewById(R.id.mark);
                    ImageView mThumb = (ImageView) view.findViewById(R.id.thumb);
                    if (selected) {
                        mMark.setVisibility(View.VISIBLE);
                        mMark.setImageResource(R.drawable.ic_done);
                        // Integer.MIN_VALUE is 0x80000000, the same half-transparent black filter
                        // that the long-click path and the adapter use.
                        mThumb.setColorFilter(Integer.MIN_VALUE);
                        mSelectedCount++;
                    } else {
                        mMark.setVisibility(View.INVISIBLE);
                        mThumb.clearColorFilter();
                        // Deselecting lowers the count, so tapping a row twice returns the count
                        // to where it started.
                        mSelectedCount--;
                    }
                    String title = Integer.toString(mSelectedCount);
                    mActionMode.setTitle(title);
                    updateDeleteButton();
                }
            } else {
                Bitmap bitmap;
                // Positions 0 to 3 are the fixed rows the adapter draws. Position 3 is the
                // built-in image decoded from resources, and positions from 4 on are saved files
                // read back through the adapter.
                switch(position) {
                    case 0:
                        pickBackgroundFromCamera();
                        break;
                    case 1:
                        pickBackgroundFromGallery();
                        break;
                    case 2:
                        pickBackgroundFromCurator();
                        break;
                    case 3:
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.custom_bg);
                        processPhotoSelection(position, bitmap);
                        break;
                    default:
                        bitmap = mImageAdapter.getImage(position);
                        processPhotoSelection(position, bitmap);
                }
            }
        }
    };

    private AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {

        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            boolean handled = false;
            // Long click only starts selection mode, and only on a saved-image row; in any other
            // case it reports the event as unhandled.
            if (mActionMode == null) {
                if (position >= 4) {
                    mImageAdapter.setSelected(position, true);
                    // The row is flagged before the mode starts, but the count rises from 0 to 1
                    // only afterwards. So onCreateActionMode sees 0, and its title is overwritten
                    // with 1 below.
                    mActionMode = startSupportActionMode(mActionModeCallback);
                    ImageView mMark = (ImageView) view.findViewById(R.id.mark);
                    mMark.setVisibility(View.VISIBLE);
                    mMark.setImageResource(R.drawable.ic_done);
                    ImageView mThumb = (ImageView) view.findViewById(R.id.thumb);
                    mThumb.setColorFilter(0x80000000);
                    mSelectedCount++;
                    String title = "1";
                    mActionMode.setTitle(title);
                    updateDeleteButton();
                    handled = true;
                }
            }
            return handled;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_background_picker);
        // The adapter starts without a cursor; onLoadFinished swaps one in.
        mImageAdapter = new BackgroundPickerCursorAdapter(this, null, false);
        mGridView = (GridView) findViewById(R.id.grid_view);
        mGridView.setAdapter(mImageAdapter);
        mGridView.setOnItemClickListener(mOnItemClickListener);
        mGridView.setOnItemLongClickListener(mOnItemLongClickListener);
        mGridView.setSelector(R.drawable.ic_done);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        int displayOptions = ActionBar.DISPLAY_HOME_AS_UP
                | ActionBar.DISPLAY_SHOW_HOME
                | ActionBar.DISPLAY_SHOW_TITLE
                | ActionBar.DISPLAY_USE_LOGO;
        actionBar.setDisplayOptions(displayOptions, displayOptions);
        actionBar.setTitle(R.string.background_picker_title);
        // Loader id 0 is the only one used, and every restartLoader call in this class reuses it.
        getLoaderManager().initLoader(0, null, this);
        mGridMessage = (TextView) findViewById(R.id.grid_message);
        // Hidden until the first load decides whether any saved images exist.
        mGridMessage.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Apply a crop that finished before the thumbnails were loaded
        if (mIsCropSuccessful) {
            addCropPictures();
            mIsCropSuccessful = false;
        }
        // Redraws the cells so that a crop applied above, or flags changed while paused, show up.
        mGridView.invalidateViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.background_picker_select_menu, menu);
        return true;
    }

    /**
     * Up finishes without setting a result. The select item starts selection mode with nothing
     * chosen, and it is still passed on to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled;
        if (id == android.R.id.home) {
            finish();
            handled = true;
        } else {
            if (id == R.id.select) {
                mActionMode = startSupportActionMode(mActionModeCallback);
            }
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Called after each toggle, because onCreateActionMode sets the delete item's enabled state
     * only once.
     */
    private void updateDeleteButton() {
        if (mActionMode != null) {
            MenuItem deleteButton = mActionMode.getMenu().findItem(R.id.action_delete);
            boolean enable = (mSelectedCount > 0);
            deleteButton.setEnabled(enable);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results do nothing; any other result code that is not OK is only logged.
        if (resultCode == RESULT_OK) {
            Context context = getApplicationContext();
            switch (requestCode) {
                case 1: // gallery
                    Uri uri = data.getData();
                    // The 3 passed here is the request code that the crop case below handles.
                    CropOption.doCrop(this, uri, 3);
                    break;
                case 2: // camera
                    // The camera writes to the URI that pickBackgroundFromCamera saved in
                    // preferences, so the location is read back from there instead of from data.
                    String stringUrl = loadPickerCameraUrl(context);
                    uri = Uri.parse(stringUrl);
                    if (uri != null) {
                        CropOption.doCrop(this, uri, 3);
                    }
                    break;
                case 3: // crop
                    // Wait until all the thumbnails are loaded
                    if(mIsThumbnailsLoaded) {
                        addCropPictures();
                        mGridView.invalidateViews();
                    }
                    else {
                        // onActivityResult runs before onResume, which checks this flag; if the
                        // first load still has not finished then, the flag stays set until a later
                        // resume.
                        mIsCropSuccessful = true;
                    }
                    break;
                // Curated results take the same path as a crop: addCropPictures reads the image
                // from the temporary crop URI.
                case 4: // curated backgrounds
                    // Wait until all the thumbnails are loaded
                    if(mIsThumbnailsLoaded) {
                        addCropPictures();
                        mGridView.invalidateViews();
                    }
                    else {
                        mIsCropSuccessful = true;
                    }
                    break;
                default:
                    Log.e(TAG, "onActivityResult() default!");
                    break;
            }
        }
        else if (resultCode != RESULT_CANCELED){
            Log.e(TAG, "Crop activity launch unsuccessfully!");
        }
    }

   /**
    * Reads the image at the temporary crop URI. When it decodes, the image is stored as a new row,
    * the auto-select flag is set and the camera cache directory is removed. A null URI or an
    * undecodable stream leaves everything unchanged, and read errors are only printed.
    */
   private void addCropPictures() {
       Context context = getApplicationContext();
       Uri tempCropUri = CropOption.getTempCropUri(context);
       if (tempCropUri != null) {
          ContentResolver contentResolver = getContentResolver();
          try {
              InputStream is = contentResolver.openInputStream(tempCropUri);
              Bitmap bitmap = BitmapFactory.decodeStream(is);
              is.close();
              if (bitmap != null) {
                  applyCroppedImage(bitmap);
                  mAutoSelectNewCroppedImage = true;
                  CropOption.removeCacheDirForCamera(context);
               }
          } catch (IOException e) {
              e.printStackTrace();
          }
       }
   }

   /**
    * Reads the row's id and file name from the adapter's cursor, hands the bitmap to CropOption,
    * and returns both values in the result. It then stores the id as the current choice, clears
    * the reset-to-default flag and finishes. For rows from 4 on, the bitmap is null if the file is
    * missing.
    */
   private void processPhotoSelection(int position, Bitmap bitmap) {
        Intent result = new Intent();
        Cursor cursor = mImageAdapter.getCursor();
        cursor.moveToPosition(position);
        String id = cursor.getString(cursor.getColumnIndex("_id"));
        String pathName = cursor.getString(cursor.getColumnIndex("image_filename"));
        result.putExtra("SELECTED_PATH_NAME", pathName);
        Context context = getApplicationContext();
        CropOption.saveSelectBackgoundImage(context, bitmap);
        result.putExtra("SELECTED_BACKGROUND_PICKER_CURSOR_ID", id);
        setResult(RESULT_OK, result);
        BackgroundPickerCursorLoader.saveSelectedBackgroundPickerId(context, id);
        BackgroundPickerCursorLoader.saveResetPickerToDefault(context, false);
        finish();
    }

    private void pickBackgroundFromCurator() {
        Intent intent = new Intent(this, CuratedBackgroundPickerActivity.class);
        // Request code 4 routes the result to the curated case.
        startActivityForResult(intent, 4);
    }

    private void pickBackgroundFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, 1);
    }

    private void pickBackgroundFromCamera() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Context context = getApplicationContext();
        File file = CropOption.getCacheFileForCamera(context);
        Uri uri;
        // From Android N on, passing a file URI to another app throws, so a FileProvider content
        // URI is used instead; its authority must match a provider declared as the package name
        // plus .provider.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        	uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
        	Log.d(TAG, "SDK is >= N");
        } else {
        	uri = Uri.fromFile(file);
        	Log.d(TAG, "SDK is <  N");
        }
        Log.d(TAG, "pickBackgroundFromCamera" + uri);
        // Saved before the camera launches so onActivityResult can read the URI back from
        // preferences.
        savePickerCameraUrl(context, uri.toString());
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // If no app can capture, nothing is launched, though the URL has already been saved.
        if (cameraIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(cameraIntent, 2);
        }
    }

    /**
     * Stores the bitmap through the loader class, then restarts the loader so the new row appears
     * in the grid.
     */
    private Uri applyCroppedImage(Bitmap bitmap) {
        Uri uri = BackgroundPickerCursorLoader.applyCroppedImage(this, bitmap);
        getLoaderManager().restartLoader(0, null, this);
        return uri;
    }

    private void savePickerCameraUrl(Context context, String url) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("SELECTED_BACKGROUND_PICKER_CAMERA_URL", url);
        // commit writes synchronously, so the value is in place before the camera app starts.
        editor.commit();
    }

    private String loadPickerCameraUrl(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Null when nothing has been saved yet.
        String url = sp.getString("SELECTED_BACKGROUND_PICKER_CAMERA_URL", null);
        return url;
    }

    @Override
    public android.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The id and args are ignored; the same loader class serves every restart.
        return new BackgroundPickerCursorLoader(this);
    }

    @Override
    public void onLoadFinished(android.content.Loader<Cursor> loader, Cursor data) {
        mIsThumbnailsLoaded = true;
        mImageAdapter.swapCursor(data);
        // The flag list is grown and cleared only after the new cursor is swapped in, because
        // bindView indexes it by cursor position.
        mImageAdapter.updateSelectedCount();
        // After a crop, the new image is taken from row 4, the first row after the fixed entries,
        // and chosen at once; this finishes the activity.
        if(mAutoSelectNewCroppedImage) {
            int position = 4;
            Bitmap bitmap = mImageAdapter.getImage(position);
            processPhotoSelection(position, bitmap);
            mAutoSelectNewCroppedImage = false;
        }
        mGridMessage = (TextView) findViewById(R.id.grid_message);
        int visibility;
        int count = mImageAdapter.getCount();
        // The message shows only when there are no rows beyond the four fixed ones; for example, a
        // count of 4 shows it and a count of 5 hides it.
        visibility = (count > 4) ? View.GONE : View.VISIBLE;
        mGridMessage.setVisibility(visibility);
    }

    @Override
    public void onLoaderReset(android.content.Loader<Cursor> loader) {
        // Drops the cursor so the adapter no longer reads from data the loader is releasing.
        mImageAdapter.swapCursor(null);
    }
}
