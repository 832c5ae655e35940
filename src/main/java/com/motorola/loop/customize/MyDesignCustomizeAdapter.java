package com.motorola.loop.customize;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.wearable.view.WearableListView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.motorola.loop.utils.FileUtils;
import com.motorola.loop.utils.Log;
import com.motorola.targetnotif.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows one list item per custom face design. Each name in the dataset is a subdirectory under
 * mCustomFaceDir, and its thumbnail becomes the item's image.
 */
public class MyDesignCustomizeAdapter extends WearableListView.Adapter {
    private static final String TAG = "MyDesignCustomizeAdapter";
    private final Context mContext;
    private final LayoutInflater mInflater;
    private final String[] mNameDataset;
    private final String mCustomFaceDir;

    private static final String BG_FILE = "custom_bg.png";
    private static final String BG_THUMB_FILE = "custom_bg_thumb.png";

    // Provide a suitable constructor (depends on the kind of dataset)
    public MyDesignCustomizeAdapter(Context context, String[] nameDataset, String customFaceDir) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mNameDataset = nameDataset;
        mCustomFaceDir = customFaceDir;
    }

    // Create new views for list items
    // (invoked by the WearableListView's layout manager)
    @Override
    public WearableListView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                          int viewType) {

        // Inflated with a null parent, so layout params declared on the item's root element are
        // not applied.
        View view  = mInflater.inflate(R.layout.loop_mydesign_list_item, null);
        return new ItemViewHolder(view);
    }

    /**
     * Tries the design's thumbnail first, then its full background, then the default light custom
     * face thumbnail. The first two are checked with File.exists before opening.
     */
    private InputStream getThumbnailFile(int position) throws IOException {
        // No separator goes between mCustomFaceDir and the name, so mCustomFaceDir must end with
        // one. With "faces/" and "mine" this gives "faces/mine/custom_bg_thumb.png".
        String thumbnailFile = mCustomFaceDir + mNameDataset[position]
                + File.separator + BG_THUMB_FILE;
        File file = new File(thumbnailFile);
        InputStream bitmapStream = null;
        if (file.exists()) {
            bitmapStream = FileUtils.openFile(mContext, thumbnailFile);
        } else {
            thumbnailFile = mCustomFaceDir + mNameDataset[position]
                    + File.separator + BG_FILE;
            file = new File(thumbnailFile);
            if (file.exists()) {
                bitmapStream = FileUtils.openFile(mContext, thumbnailFile);
            } else {
                // fall back to the default light custom face thumbnail
                bitmapStream = FileUtils.openFile(mContext,
                        "faces" + File.separator + "custom_light" + File.separator
                                + BG_THUMB_FILE);
            }
        }
        return bitmapStream;
    }

    // Replace the contents of a list item
    // Instead of creating a new view, invoked by the WearableListView's layout manager
    @Override
    public void onBindViewHolder(WearableListView.ViewHolder holder,
                                 int position) {
        ItemViewHolder itemHolder = (ItemViewHolder) holder;
        InputStream thumbnailFile;
        try {
            thumbnailFile = getThumbnailFile(position);
            // decodeStream returns null for undecodable data, which leaves the item with no image.
            itemHolder.imageView.setImageBitmap(BitmapFactory.decodeStream(thumbnailFile));
            if (thumbnailFile != null) {
                thumbnailFile.close();
            }
        } catch (IOException e) {
            // On failure, a recycled holder keeps the bitmap from the item it showed before.
            Log.e(TAG, e.getMessage());
        }

        // Set the tag of the itemView to the position (adapter).
        holder.itemView.setTag(position);
    }

    // Return the size of your dataset
    // (invoked by the WearableListView's layout manager)
    @Override
    public int getItemCount() {
        return mNameDataset.length;
    }

    // Provide a reference to the type of views you're using
    public static class ItemViewHolder extends WearableListView.ViewHolder {
        private ImageView imageView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            // find the image view within the custom item's layout
            imageView = (ImageView) itemView.findViewById(R.id.icon);
        }
    }
}
