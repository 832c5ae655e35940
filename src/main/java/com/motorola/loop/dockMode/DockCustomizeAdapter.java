/*
 * Builds a three-row settings list for dock mode: a single-line row for the first name and icon, a
 * weather on/off row, and a weather units row. The constructor inflates all three row holders once
 * and links the weather row to the units row. Because getItemViewType returns the position,
 * onCreateViewHolder hands back the prebuilt holder for positions 0, 1 and 2. Weather state lives
 * in the static sWeatherOn flag, which the weather row writes and the units row reads, and both
 * rows save their changes through DockModeUtils.
 */
package com.motorola.loop.dockMode;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.wearable.view.WearableListView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.loop.utils.DockModeUtils;
import com.motorola.targetnotif.R;

public class DockCustomizeAdapter extends WearableListView.Adapter {

    /**
     * Holder for a single-line row: the name text and icon found by the R.id.name and R.id.icon
     * ids in the inflated row.
     */
    public static class ItemViewHolder extends WearableListView.ViewHolder {
        private TextView textView;
        private ImageView imageView;

        public ItemViewHolder(View itemView) {
            super(itemView);

            textView = (TextView) itemView.findViewById(R.id.name);
            imageView =  (ImageView) itemView.findViewById(R.id.icon);
        }
    }

    /**
     * Holder for two-line rows: a title, an icon and a second line from R.id.state; the fields are
     * protected so the weather subclasses can set them.
     */
    public static class TwoLinesItemViewHolder extends WearableListView.ViewHolder {
        protected TextView textViewTop;
        protected ImageView imageView;
        protected TextView textViewBot;
        public TwoLinesItemViewHolder(View itemView) {
            super(itemView);
            textViewTop = (TextView) itemView.findViewById(R.id.name);
            imageView =  (ImageView) itemView.findViewById(R.id.icon);
            textViewBot = (TextView) itemView.findViewById(R.id.state);
        }
    }

    /**
     * Each construction reads the stored weather state and overwrites the shared static
     * sWeatherOn; only "ON", in any letter case, counts as on, and any other stored value shows
     * the grey icon and "OFF".
     */
    public static class WeatherStateViewHolder extends TwoLinesItemViewHolder {
        private WeatherUnitViewHolder unitView;
        public WeatherStateViewHolder(View itemView, Context context) {
            super(itemView);
            textViewTop.setText(WEATHER_TEXT);
            if (DockModeUtils.getWeatherState(context).equalsIgnoreCase("ON")) {
                sWeatherOn = true;
                imageView.setImageResource(R.drawable.ic_menu_weather);
                textViewBot.setText("ON");
            } else {
                sWeatherOn = false;
                imageView.setImageResource(R.drawable.ic_menu_weather_off_gray);
                textViewBot.setText("OFF");
            }
        }

        /**
         * Returns the static flag, so every instance reports the same value, including after
         * another holder changed it.
         */
        public boolean getState() {
            return sWeatherOn;
        }

        public void setWeatherUnitView(WeatherUnitViewHolder view) {
            unitView = view;
        }
        /**
         * Precondition: setWeatherUnitView must have been called, because both branches
         * dereference unitView to recolour the units row. The new state goes to the shared flag,
         * both rows' icons and the stored "ON"/"OFF" setting.
         */
        public void setState(boolean newState, Context context) {
            sWeatherOn = newState;

            context.getResources();

            if (newState) {
                imageView.setImageResource(R.drawable.ic_menu_weather);
                textViewBot.setText("ON");
                unitView.setImage(R.drawable.ic_menu_weather);
                DockModeUtils.saveWeatherState("ON", context);
            } else {
                imageView.setImageResource(R.drawable.ic_menu_weather_off_gray);
                textViewBot.setText("OFF");
                unitView.setImage(R.drawable.ic_menu_weather_gray);
                DockModeUtils.saveWeatherState("OFF", context);
            }
        }
        public void setTitle(String name) {
            textViewTop.setText(name);
        }
        /**
         * Flips whatever the shared flag holds, so the result depends on the last writer of
         * sWeatherOn, not on this row's text.
         */
        public void toggleStateName(Context context) {
            if (sWeatherOn)
                setState(false, context);
            else
                setState(true, context);
        }
        public void setImage(int resId) {
            imageView.setImageResource(resId);
        }
    }

    /**
     * Units row whose icon is coloured or grey according to the stored weather state at
     * construction time.
     */
    public static class WeatherUnitViewHolder extends TwoLinesItemViewHolder {
        /**
         * This default is replaced in the constructor by the stored units text.
         */
        private String unitText = "FAHRENHEIT";

        public WeatherUnitViewHolder(View itemView, Context context) {
            super(itemView);
            textViewTop.setText(WEATHER_UNITS_TEXT);
            unitText = DockModeUtils.getWeatherUnitsText(context);

            textViewBot.setText(unitText);
            if (DockModeUtils.getWeatherState(context).equalsIgnoreCase("ON")) {
                imageView.setImageResource(R.drawable.ic_menu_weather);
            } else {
                imageView.setImageResource(R.drawable.ic_menu_weather_gray);
            }

        }

        public void setTitle(String name) {
            textViewTop.setText(name);
        }
        /**
         * Shows the new unit and saves it at once, so the display and the stored value stay
         * matched.
         */
        public void setUnitText(String tempUnit, Context context) {
            unitText = tempUnit;
            textViewBot.setText(unitText);
            DockModeUtils.saveWeatherUnit(unitText, context);
        }
        public void setImage(int resId) {
            imageView.setImageResource(resId);
        }

        /**
         * Does nothing while weather is off. Otherwise "FAHRENHEIT" (any case) becomes "CELSIUS",
         * and any other text, including "CELSIUS", becomes "FAHRENHEIT".
         */
        public void toggleUnitText(Context context) {
            if (sWeatherOn) {
                if (unitText.equalsIgnoreCase("FAHRENHEIT")) {
                    setUnitText("CELSIUS", context);
                } else {
                    setUnitText("FAHRENHEIT", context);
                }
            }
        }
    }

    private static final String WEATHER_TEXT = "Weather";
    private static final String WEATHER_UNITS_TEXT = "Weather units";
    /**
     * Public and static, so it is shared by all adapters and holders in the process and keeps its
     * value across adapter instances.
     */
    public static boolean sWeatherOn = true;

    private TypedArray mIconDataset;
    private ItemViewHolder mColorViewItem;
    private WeatherStateViewHolder mWeatherStateView;
    private WeatherUnitViewHolder mWeatherUnitView;

    private final Context mContext;
    private final LayoutInflater mInflater;
    private String[] mNameDataset;

    private static final String TAG = "DockCustomizeAdapter";

    // Provide a suitable constructor (depends on the kind of data mNameDataset)
    public DockCustomizeAdapter(Context context, String[] nameDataset, TypedArray iconDataset) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mNameDataset = nameDataset;
        mIconDataset = iconDataset;

        // Each row is inflated once with no parent and reused, so every call to onCreateViewHolder
        // for the same type returns the same holder object.
        mColorViewItem = new ItemViewHolder(mInflater.inflate(R.layout.loop_setting_list_item, null));
        mColorViewItem.textView.setText(mNameDataset[0]);
        // getResourceId(0, -1) yields -1 when the first icon entry is missing, and that value is
        // passed to setImageResource as is.
        mColorViewItem.imageView.setImageResource(mIconDataset.getResourceId(0, -1));

        mWeatherStateView = new WeatherStateViewHolder(mInflater.inflate(R.layout.loop_setting_list_twolines_item, null), mContext);
        mWeatherUnitView = new WeatherUnitViewHolder(mInflater.inflate(R.layout.loop_setting_list_twolines_item, null), mContext);
        // This link must happen before any setState call, which dereferences the units holder.
        mWeatherStateView.setWeatherUnitView(mWeatherUnitView);
    }

    @Override
    public WearableListView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        WearableListView.ViewHolder holder = null;
        // The view type equals the position, so positions 0, 1 and 2 select the three prebuilt
        // holders and any other position leaves holder null.
        switch (viewType) {
            case 0:
                holder = mColorViewItem;
                break;
            case 1:
                holder = mWeatherStateView;
                break;
            case 2:
                holder = mWeatherUnitView;
                break;
        }

        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(WearableListView.ViewHolder holder, int position) {
        // Stores the row position as the view's tag so code holding only the view can recover
        // which row it is.
        holder.itemView.setTag(position);
    }

    @Override
    public int getItemCount() {
        // The name array length sets the row count, while the two weather rows take their titles
        // from constants rather than from this array.
        return mNameDataset.length;
    }
}
