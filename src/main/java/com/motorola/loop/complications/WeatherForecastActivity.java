/*
 * Shows a multi-day weather forecast screen. onCreate builds the views and sets up a four-column
 * grid with an empty adapter. It then shows a loading message and asks WeatherDataManager for a
 * forecast, with the activity as the listener. When onUpdate receives data, it sets the header to
 * the city name and the footer to the last update time. It then hands the forecast list, minus its
 * first entry, to the nested adapter, or shows an error message for failure statuses. The adapter
 * binds each day's name, icon and high and low temperatures. It applies a Fahrenheit-to-Celsius
 * formula unless the unit is empty or "Fahrenheit".
 */
package com.motorola.loop.complications;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.wearable.view.WearableListView;
import android.support.wearable.view.WearableRecyclerView;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.loop.PermissionActivity;
import com.motorola.loop.data.complications.ComplicationData;
import com.motorola.loop.data.complications.WeatherComplicationData;
import com.motorola.loop.utils.DateUtils;
import com.motorola.loop.utils.Log;
import com.motorola.loop.utils.Resources;
import com.motorola.targetnotif.R;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class WeatherForecastActivity extends PermissionActivity implements WeatherDataManager.WeatherUpdateListener {
    private static final String TAG = "WeatherForecastActi";

    /**
     * Both patterns are chosen in onUpdate by the device's 24-hour setting and then passed to
     * DateUtils.createDateString.
     */
    private static final String DATE_FORMAT_24 = "k:mm";
    private static final String DATE_FORMAT = "k:mm a";
    WearableRecyclerView mForeCastList;
    private TextView messageTextView;
    private TextView headerTextView;
    private TextView footerTextView;
    private CustomizeAdapter mAdapter;
    private WeatherComplicationData weatherComplicationData;
    private int complicationId;
    private String unit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weather_forecast);
        mForeCastList = (WearableRecyclerView) findViewById(R.id.forecast_list);
        headerTextView = (TextView) findViewById(R.id.header);
        footerTextView = (TextView)findViewById(R.id.footer);
        messageTextView = (TextView)findViewById(R.id.message);
        // When the extra is absent the id is -1, which fails the positive check below, so no
        // complication is updated.
        complicationId = getIntent().getIntExtra("android.support.wearable.complications.EXTRA_COMPLICATION_ID", -1);
        // The unit is read once here and handed to the adapter, so later changes to the setting
        // are not seen by this screen.
        unit = ComplicationUtils.getWeatherUnit(getApplicationContext(), complicationId);
        mForeCastList.setLayoutManager(new GridLayoutManager(this, 4));
        // The list starts as null, so getItemCount reports 0 rows until onUpdate supplies
        // forecasts.
        mAdapter = new CustomizeAdapter(this, unit, null);
        mForeCastList.setAdapter(mAdapter);
        messageTextView.setText(getString(R.string.weather_loading));
        // The activity registers itself as the listener; the forecast comes back through onUpdate.
        WeatherDataManager.getInstance(this).requestWeatherForeCast(this);
        // Only positive ids trigger an update; zero and the -1 default are skipped.
        if(complicationId > 0) {
            ComplicationUtils.updateComplication(getApplicationContext(), complicationId);
        }
    }

    @Override
    public void onUpdate(WeatherComplicationData data) {
        Log.d(TAG, "data" + data);
        // Clears the loading text before deciding what to show. With null data nothing else
        // changes, so the header, footer and list keep their previous contents.
        messageTextView.setText("");
        weatherComplicationData = data;
        if (weatherComplicationData != null) {
            if(weatherComplicationData.getLocation() != null && weatherComplicationData.getLocation().cityName != null) {
                headerTextView.setText(weatherComplicationData.getLocation().cityName);
            }
            int status = weatherComplicationData.getStatus();
            if(status == ComplicationData.STATUS_SUCCESS){
                WeatherComplicationData.WeatherCondition weather = weatherComplicationData.getCurrentWeatherCondition();
                if(weather != null) {
                    Calendar time = Calendar.getInstance();
                    // Date treats timeStamp as milliseconds since the epoch.
                    time.setTime(new Date(weather.timeStamp));
                    String timeFormat =
                                     DateFormat
                                             .is24HourFormat(getApplicationContext()) ? DATE_FORMAT_24
                                                     : DATE_FORMAT;
                    String timeString = DateUtils.createDateString(getApplicationContext(), timeFormat, time, null);
                    footerTextView.setText(getString(R.string.weather_time_udpated) + " " + timeString);
                }
                List<WeatherComplicationData.DayForecast> list = data.getDayForecasts();
                if(list != null){
                    // Remove current day forecast
                    list.remove(0);
                }else{
                    // With no forecast list, the header and footer are blanked and the weather
                    // error is shown. The null list is still passed to the adapter below, so the
                    // grid shows no rows.
                    footerTextView.setText("");
                    headerTextView.setText("");
                    messageTextView.setText(getString(R.string.weather_error_description));
                }

                // The adapter only stores the reference, so notifyDataSetChanged is needed for the
                // grid to rebind its rows.
                mAdapter.setDayForecastList(list);
                Log.d(TAG, "onUpdate" + list);
                mAdapter.notifyDataSetChanged();
            }else if(status == 3){
                footerTextView.setText("");
                headerTextView.setText("");
                messageTextView.setText(getString(R.string.location_error_description));
            }else if(status == 2){
                footerTextView.setText("");
                headerTextView.setText("");
                messageTextView.setText(getString(R.string.weather_error_description));
            }
        }
    }



    /**
     * Binds one DayForecast per grid cell from a list that can be swapped through
     * setDayForecastList. Callers must notify the adapter after a swap.
     */
    public static class CustomizeAdapter extends RecyclerView.Adapter {
        private static final String TAG = "CustomizeAdapter";

        private final Context mContext;
        private final LayoutInflater mInflater;
        private List<WeatherComplicationData.DayForecast> dayForecastList;
        private String unit;

        public CustomizeAdapter(Context context,String unit,
                List<WeatherComplicationData.DayForecast> list) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
            dayForecastList = list;
            this.unit = unit;
        }

        public List<WeatherComplicationData.DayForecast> getDayForecastList() {
            return dayForecastList;
        }

        public void setDayForecastList( List<WeatherComplicationData.DayForecast> dayForecastList) {
            this.dayForecastList = dayForecastList;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ItemViewHolder WeatherItemViewHolder =
                    new ItemViewHolder(mInflater.inflate(R.layout.forecast_list_item, null));
            return WeatherItemViewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            ItemViewHolder WeatherItemViewHolder = (ItemViewHolder)holder;
            // The position indexes the list directly; getItemCount keeps it within the list's
            // size.
            WeatherComplicationData.DayForecast dayForecast = dayForecastList.get(position);

            WeatherItemViewHolder.setWeekText(dayForecast.dayName);

            WeatherItemViewHolder.setHighTempText(getWeatherString(unit, dayForecast.highTemp));
            WeatherItemViewHolder.setLowTempText(getWeatherString(unit, dayForecast.lowTemp));
            // dayIcon is used as an index into WEATHER_ICON_ARRAY, so it must lie within that
            // array's bounds.
            WeatherItemViewHolder.setImage(Resources.WEATHER_ICON_ARRAY[dayForecast.dayIcon]);
        }

        /**
         * Temperatures are shown as given when the unit is empty or "Fahrenheit", compared
         * ignoring case. Otherwise they are converted with 5(t−32)/9 and rounded. For example, 77
         * gives 5×45/9 = 25, shown as "25°", and 0 gives −17.78, which rounds to "-18°".
         */
        private String getWeatherString(String unit, int temp) {
            String weatherString;
            if(TextUtils.isEmpty(unit)||unit.equalsIgnoreCase("Fahrenheit")){
                weatherString = Integer.toString(temp) + "°";
            }else{
                weatherString = Integer.toString(Math.round(5f * (temp - 32) / 9)) + "°";
            }
            return weatherString;
        }
        @Override
        public int getItemCount() {
            // A null list counts as empty, which covers the time before onUpdate runs and the case
            // where no forecasts arrived.
            if(dayForecastList != null){
                return dayForecastList.size();
            }else{
                return 0;
            }

        }

        /**
         * Looks up the day name, high, low and icon views once per inflated row, so binding only
         * sets their contents.
         */
        public static class ItemViewHolder extends WearableListView.ViewHolder {
            private TextView weekView;
            private TextView highTemp;
            private TextView lowTemp;
            private ImageView imageView;

            public ItemViewHolder(View itemView) {
                super(itemView);
                weekView = (TextView) itemView.findViewById(R.id.week_name);
                highTemp = (TextView)itemView.findViewById(R.id.high_temp);
                lowTemp = (TextView)itemView.findViewById(R.id.low_temp);
                imageView = (ImageView) itemView.findViewById(R.id.icon);
            }

            public void setWeekText(String text) {
                weekView.setText(text);
            }

            public void setImage(int resId) {
                imageView.setImageResource(resId);
            }

            public TextView getWeekTextView() {
                return weekView;
            }

            public ImageView getImageView() {
                return imageView;
            }

            public void setHighTempText(String text) {
                highTemp.setText(text);
            }

            public TextView getHighTempTextView() {
                return highTemp;
            }

            public void setLowTempText(String text) {
                lowTemp.setText(text);
            }

            public TextView getLowTempTextView() {
                return lowTemp;
            }
        }
    }
}
