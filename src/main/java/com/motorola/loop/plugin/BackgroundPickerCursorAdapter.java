/*
 * Binds background rows from a cursor into grid cells and keeps a selection flag for each row,
 * indexed by cursor position. Rows 0 to 3 are drawn as fixed camera, gallery, themes and built-in
 * image cells; later rows decode their image from the path in image_filename. The activity toggles
 * flags through setSelected, and then removeSelected or removeAll delete the matching provider
 * rows and image files. updateSelectedCount must run after each new cursor so that the flag list
 * has an entry for every row.
 */
package com.motorola.loop.plugin;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.loop.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class BackgroundPickerCursorAdapter extends CursorAdapter {

    private LayoutInflater mInflater;
    /**
     * One Item per cursor row, by position; the list grows to fit the cursor but is never
     * shortened.
     */
    private ArrayList<Item> mItemArray;
    private Context mContext;

    public BackgroundPickerCursorAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mItemArray = new ArrayList<Item>();
        mContext = context;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return mInflater.inflate(R.layout.background_picker_row, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        String fileName = cursor.getString(cursor.getColumnIndex("image_filename"));
        int position = cursor.getPosition();
        ImageView thumb = (ImageView) view.findViewById(R.id.thumb);
        thumb.setScaleType(ImageView.ScaleType.FIT_XY);
        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        TextView text = (TextView) view.findViewById(R.id.text);
        ImageView mark = (ImageView) view.findViewById(R.id.mark);
        // Throws if updateSelectedCount has not yet grown the list to this cursor's size.
        Item item = mItemArray.get(position);
        int visibility = item.selected ? View.VISIBLE : View.INVISIBLE;
        mark.setVisibility(visibility);
        // Selected cells get a half-transparent black filter and others have it cleared, because
        // cell views are reused.
        if(visibility == View.VISIBLE) {
            thumb.setColorFilter(0x80000000);
        }
        else {
            thumb.clearColorFilter();
        }
        switch(position) {
            case 0:
                thumb.setImageResource(R.drawable.circle);
                icon.setVisibility(View.VISIBLE);
                icon.setImageResource(R.drawable.ic_camera);
                text.setVisibility(View.VISIBLE);
                text.setText(R.string.camera);
                break;
            case 1:
                thumb.setImageResource(R.drawable.circle);
                icon.setVisibility(View.VISIBLE);
                icon.setImageResource(R.drawable.ic_gallery);
                text.setVisibility(View.VISIBLE);
                text.setText(R.string.gallery);
                break;
            case 2:
                thumb.setImageResource(R.drawable.circle);
                icon.setVisibility(View.VISIBLE);
                icon.setImageResource(R.drawable.ic_folder);
                text.setVisibility(View.VISIBLE);
                text.setText(R.string.themes);
                break;
            case 3:
                thumb.setImageResource(R.drawable.custom_bg);
                text.setVisibility(View.INVISIBLE);
                icon.setVisibility(View.INVISIBLE);
                break;
            default:
                // Cleared first so a reused cell shows no old image when the file is missing or
                // fails to decode.
                thumb.setImageDrawable(null);
                try {
                    File iconFile = new File(fileName);
                    if (iconFile.exists()) {
                        // The whole file is decoded on every bind, on the calling thread.
                        FileInputStream is = new FileInputStream(iconFile);
                        Bitmap bitmap = BitmapFactory.decodeStream(is);
                        is.close();
                        thumb.setImageBitmap(bitmap);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                text.setVisibility(View.INVISIBLE);
                icon.setVisibility(View.INVISIBLE);
        }
    }

    public void setSelected(int position, boolean selected) {
        mItemArray.get(position).selected = selected;
    }

    public boolean isSelected(int position) {
        return mItemArray.get(position).selected;
    }

    public void clearSelections() {
        for(Item item : mItemArray) {
            item.selected = false;
        }
    }

    /**
     * Starts at 4 so the fixed rows are never touched. A selected row is deleted from the provider
     * only when its file exists, and the row goes before the file.
     */
    public void removeSelected() {
        for(int i=4; i < mItemArray.size(); i++) {
            Item item = mItemArray.get(i);
            if(item.selected) {
                Cursor cursor = getCursor();
                cursor.moveToPosition(i);
                String id = cursor.getString(cursor.getColumnIndex("_id"));
                String fileName = cursor.getString(cursor.getColumnIndex("image_filename"));
                File iconFile = new File(fileName);
                if (iconFile.exists()) {
                    deleteItem(id);
                    iconFile.delete();
                }
            }
        }
    }

    /**
     * Compares the id of each selected row from 4 on with the given id; returns false when none
     * match.
     */
    public boolean isIdSelected(String currentCursorId) {
        for(int i = 4; i<mItemArray.size();i++) {
            Item item = mItemArray.get(i);
            if(item.selected) {
                Cursor cursor = getCursor();
                cursor.moveToPosition(i);
                String id = cursor.getString(cursor.getColumnIndex("_id"));
                if(currentCursorId.equals(id)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean deleteItem(String rowId) {
        // The row URI is the provider's content URI with the id appended; for example, id 12 gives
        // CONTENT_URI/12.
        Uri uri = BackgroundPickerProvider.CONTENT_URI.buildUpon().appendPath(String.valueOf(rowId)).build();
        ContentResolver cr = mContext.getContentResolver();
        int rowsDeleted = cr.delete(uri, null, null);
        return (rowsDeleted > 0) ? true : false;
    }

    /**
     * Walks every row from the first. For each row whose image_filename is not one of the four
     * listed names, it deletes the provider row and then the file if present. Unlike
     * removeSelected, it removes the row even when the file is missing.
     */
    public void removeAll() {
        Cursor cursor = getCursor();
        cursor.moveToFirst();
        while(true) {
            String id = cursor.getString(cursor.getColumnIndex("_id"));
            String fileName = cursor.getString(cursor.getColumnIndex("image_filename"));
            // Keep the built-in entries
            if (!fileName.equals("camera")
                    && !fileName.equals("gallery")
                    && !fileName.equals("themes")
                    && !fileName.equals("beach")) {
                    File iconFile = new File(fileName);
                    deleteItem(id);
                    if (iconFile.exists()) {
                        iconFile.delete();
                    }
            }
            if(cursor.isLast()) break;
            cursor.moveToNext();
        }
    }

    /**
     * Returns null when the file is missing or cannot be read.
     */
    public Bitmap getImage(int position) {
        Cursor cursor = getCursor();
        cursor.moveToPosition(position);
        String fileName = cursor.getString(cursor.getColumnIndex("image_filename"));
        try {
            File iconFile = new File(fileName);
            if (iconFile.exists()) {
                FileInputStream is = new FileInputStream(iconFile);
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                is.close();
                return bitmap;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Pads the list to the cursor's row count and clears every flag, so each reload drops all
     * selections.
     */
    public void updateSelectedCount() {
        int count = getCursor().getCount();
        mItemArray.ensureCapacity(count);
        while(mItemArray.size() < count) {
            mItemArray.add(new Item());
        }
        clearSelections();
    }

    /**
     * Holds the selection state of one row.
     */
    public class Item {
        boolean selected;
    }
}
