/*
 * Lets the user pick the temperature unit for one weather complication. onCreate reads the
 * complication id from the config intent and loads the current unit through ComplicationUtils. It
 * then fills a vertical list from two resource arrays, one of names and one of icons, indexed by
 * the same position. Tapping a row saves Fahrenheit for position 0 or Celsius for any other
 * position under that id, then returns RESULT_OK and closes the screen. The icon TypedArray is
 * shared with the adapter and recycled in onDestroy.
 */
package com.motorola.loop.complications;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.wearable.view.WearableListView;
import android.support.wearable.view.WearableRecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.loop.PermissionActivity;
import com.motorola.loop.utils.Log;
import com.motorola.targetnotif.R;

public class ConfigWeatherActivity extends PermissionActivity {
    private static final String TAG = "ConfigWeatherActivity";

    /**
     * Id of the complication being configured; it is 0 when the launching intent carries no id.
     */
    private int complicationId;
    private String mUnit;

    private TextView mHeader;
    private TypedArray mIconArray;

    WearableRecyclerView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_weather);
        mHeader = (TextView) findViewById(R.id.header);
        mListView = (WearableRecyclerView) findViewById(R.id.wearable_list);
        mHeader.setText(R.string.title_weather);
        // The wearable complication framework puts this extra on config intents. A missing extra
        // gives 0, and reads and writes then use weather_unit_0.
        complicationId = getIntent().getIntExtra(
                "android.support.wearable.complications.EXTRA_CONFIG_COMPLICATION_ID", 0);
        mUnit =  ComplicationUtils.getWeatherUnit(getApplicationContext(), complicationId);
        Log.d(TAG, complicationId + "mUnit=" + mUnit);

        String[] nameArray = getResources().getStringArray(R.array.dials3_weather_units);
        TypedArray iconArray = getResources().obtainTypedArray(R.array.dials3_weather_units_icons);
        // Kept so onDestroy can recycle it. The adapter reads from this same array, so it must not
        // be recycled while the list is shown.
        mIconArray = iconArray;
        mListView.setAdapter(
                new CustomizeAdapter(this, nameArray, iconArray, complicationId, mUnit));
        mListView.setLayoutManager(new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false));
    }

    @Override
    protected void onDestroy() {
        // The null check, followed by setting the field to null, keeps the array from being
        // recycled twice.
        if (mIconArray != null) {
            mIconArray.recycle();
            mIconArray = null;
        }
        super.onDestroy();
    }

    /**
     * Binds the name and icon arrays row by row by adapter position. The item count comes from the
     * names alone, so the icon array needs at least as many entries.
     */
    public static class CustomizeAdapter extends RecyclerView.Adapter {

        private static final String TAG = "CustomizeAdapter";
        private final Context mContext;
        private final LayoutInflater mInflater;

        private String[] mNameDataset;
        private TypedArray mIconDataset;
        private int complicationId;
        private String unit;
        private int mIconId;

        /**
         * The context must be a ConfigWeatherActivity, because the click handler casts it to one.
         */
        public CustomizeAdapter(Context context, String[] nameDataset, TypedArray iconDataset,
                                int id, String unit) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
            mNameDataset = nameDataset;
            mIconDataset = iconDataset;
            complicationId =id;
            this.unit = unit;
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ItemViewHolder WeatherItemViewHolder = new ItemViewHolder(
                    mInflater.inflate(R.layout.loop_setting_list_item, null));
            return WeatherItemViewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

            if ( holder instanceof ItemViewHolder) {
                ItemViewHolder itemHolder = (ItemViewHolder) holder;
                itemHolder.setText(mNameDataset[position]);
                // Returns -1 when the entry at this position is not a resource reference.
                int iconId = mIconDataset.getResourceId(position, -1);
                itemHolder.setImage(iconId);
                itemHolder.getTextView().setTextColor(
                        mContext.getResources().getColor(android.R.color.white));
            }

            // A new listener is set on every bind, so a recycled row always acts on the position
            // it now shows.
            holder.itemView.setTag(position);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Row 0 means Fahrenheit and every other row means Celsius; for example,
                    // tapping position 1 stores Celsius.
                    boolean WeatherFahrenheit = (position == 0 ? true : false);
                    Log.d(TAG, complicationId + "wasFahrenheit=" + WeatherFahrenheit);
                    ComplicationUtils.updateWeatherUnit(mContext, complicationId, WeatherFahrenheit ?
                            "Fahrenheit" : "Celsius");
                    ((ConfigWeatherActivity)mContext).mUnit =
                            WeatherFahrenheit? "Fahrenheit":"Celsius";
                    ((ConfigWeatherActivity)mContext).setResult(Activity.RESULT_OK);
                    ((ConfigWeatherActivity)mContext).finish();
                }
            });
        }

        @Override
        public int getItemCount() {
            // The row count follows the name array only.
            return mNameDataset.length;
        }

        /**
         * Keeps the name and icon views of loop_setting_list_item so that binding does not look
         * them up again.
         */
        public static class ItemViewHolder extends WearableListView.ViewHolder {
            private TextView textView;
            private ImageView imageView;

            public ItemViewHolder(View itemView) {
                super(itemView);
                textView = (TextView) itemView.findViewById(R.id.name);
                imageView = (ImageView) itemView.findViewById(R.id.icon);
            }

            public void setText(String text) { textView.setText(text);}

            public void setImage(int resId) { imageView.setImageResource(resId);}

            public TextView getTextView() {
                return textView;
            }

            public ImageView getImageView() {
                return imageView;
            }
        }
    }
}
