/*
 * Supplies the current temperature text and weather icon for a dock-mode display, backed by a
 * WeatherDataProvider. onResume subscribes a provider client when the weather feature flag is set
 * and the stored weather setting is "ON", and onPause undoes that, so calls are expected in
 * resume/pause pairs. Each weather update is turned by prepareUpdates into a degree string and a
 * 48x48 bitmap. WeatherListener.onUpdateWeather then tells the owner to read them through isReady,
 * getBitmap and getTemperature. The Context is held weakly, and fallback and error icons are
 * cached in SoftReferences and rebuilt whenever they have been cleared.
 */
package com.motorola.loop.weather;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.motorola.loop.data.complications.ComplicationData;
import com.motorola.loop.data.complications.WeatherComplicationData;
import com.motorola.loop.dataProviders.IDataProviderClient;
import com.motorola.loop.dataProviders.weather.WeatherDataProvider;
import com.motorola.loop.events.Event;
import com.motorola.loop.utils.DockModeUtils;
import com.motorola.loop.utils.Log;
import com.motorola.loop.utils.Resources;
import com.motorola.targetnotif.R;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;

public class ChargeWeatherHandler {

    private WeatherListener mWeatherListener = null;
    private ComplicationData mWeatherData = null;
    /**
     * Weak, so the handler does not keep the owning Context alive; every resource load goes
     * through get().
     */
    private WeakReference<Context> mContextWRef = null;
    private WeatherDataProvider mDataProvider;
    private boolean mReady = false;
    /**
     * Captured in onResume so onPause only unsubscribes when a subscription was made, even if the
     * setting changes in between.
     */
    private boolean mWeatherEnabled = true;
    private int mError = WeatherComplicationData.STATUS_SUCCESS;
    private Bitmap mBitmap;
    private String mTempString;
    private SoftReference<Bitmap> mDefaultWeatherIcon, mLocationFailBitmap,
            mWeatherErrorBitmap;
    /**
     * Icon id of the current mBitmap; -1 means none, which forces the next successful update to
     * decode again.
     */
    private int mLastIconId = -1;

    private static final int WEATHER_ICON_HEIGHT = 48;
    private static final int WEATHER_ICON_WIDTH = 48;
    private static final int ERROR_ICON_HEIGHT = 24;
    private static final int ERROR_ICON_WIDTH = 24;

    private static final String TAG = "ChargeWeatherHandler";

    public ChargeWeatherHandler(Context context, WeatherListener mWeatherListener) {
        this.mWeatherListener = mWeatherListener;
        mContextWRef = new WeakReference<Context>(context);
        mDataProvider = new WeatherDataProvider(context);
    }

    public void onResume() {
        if (DockModeUtils.IS_WEATHER_ENABLED) {
            if (DockModeUtils.getWeatherState(mContextWRef.get()).equalsIgnoreCase("ON"))
                mWeatherEnabled = true;
            else mWeatherEnabled = false;

            if (mWeatherEnabled) {
                mDataProvider.startDataProvider(mContextWRef.get());
                mDataProvider.subscribeClient(null, mProviderClient);
            }
        }
    }

    public void onPause() {
        if (DockModeUtils.IS_WEATHER_ENABLED) {
            // Cleared so isReady reports false until the first update after the next resume.
            mReady = false;
            if (mWeatherEnabled) {
                mDataProvider.unsubscribeClient(mProviderClient);
                mDataProvider.stopDataProvider();
            }
        }
    }

    public boolean isReady() {
        // True only after an update has arrived since the last resume and weather was enabled at
        // that resume.
        return mReady & mWeatherEnabled;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public String getTemperature() {
        return mTempString;
    }

    public interface WeatherListener {
        void onUpdateWeather();
    }

    private IDataProviderClient mProviderClient = new IDataProviderClient() {

        @Override
        public void onStart(int state, ComplicationData.Type type) {
            Log.d(TAG, "dataProvider onStart Called");
        }

        @Override
        public void onStop(int state, ComplicationData.Type type) {
        }

        // Any non-null update marks the handler ready, but only weather-type data is stored and
        // turned into display values before the listener is called.
        @Override
        public void onUpdate(ComplicationData data) {
            Log.i(TAG, "Weather update received");
            if (data != null) {
                mReady = true;
                if (data.getType().getEventType() == Event.Type.WEATHER) {
                    mWeatherData = data;
                    prepareUpdates();
                    mWeatherListener.onUpdateWeather();
                }
            }
        }
    };

    /**
     * With no data or a released Context, nothing changes. On success the temperature is treated
     * as Fahrenheit and either shown as is or converted with integer math that truncates toward
     * zero: 72 becomes (72-32)*5/9 = 200/9 = 22, and 0 becomes -160/9 = -17. A missing temperature
     * leaves "--".
     */
    private void prepareUpdates() {
        String temp = "--";
        WeatherComplicationData weatherData = (WeatherComplicationData) mWeatherData;
        if(weatherData != null && mContextWRef.get() != null) {
           int error = weatherData.getStatus();
           mError = error;
           if(error == ComplicationData.STATUS_SUCCESS){
               Integer currentTemp = weatherData.getCurrentTemperature();
               Integer iconId = weatherData.getWeatherIconId();
               if(currentTemp != null){
                       if(DockModeUtils.getWeatherUnitsText(mContextWRef.get()).equalsIgnoreCase("Celsius")) {
                          temp = (Integer.toString((currentTemp.intValue()-32)*(5) / (9)) + "\u00b0");
                       } else {
                          temp = (Integer.toString(currentTemp.intValue()) + "\u00b0");
                       }
               }
               // Decodes only when the icon id changes and reuses the scaled bitmap otherwise; the
               // id indexes Resources.WEATHER_ICON_ARRAY directly.
               if(iconId != null && iconId != mLastIconId){
                   mLastIconId = iconId;
                   Bitmap icon = BitmapFactory.decodeResource(mContextWRef.get().getResources(),
                           Resources.WEATHER_ICON_ARRAY[iconId.intValue()]);
                   mBitmap = Bitmap.createScaledBitmap(icon, WEATHER_ICON_WIDTH,
                           WEATHER_ICON_HEIGHT, false);
               }
               mTempString = temp;
           }else {
               // On any error the remembered id is cleared so the next success redraws its icon.
               mLastIconId = -1;
               // Statuses 2 and 3 show the default icon with no temperature. Other errors keep the
               // last icon and leave the temperature unchanged, unless no icon exists yet; then
               // the default icon and "--" are used.
               if(error == 2 ||
                    error == 3){
                   mBitmap = getDefaultWeatherIcon();
                   mTempString = null;
               } else if(mBitmap == null){
                   mBitmap = getDefaultWeatherIcon();
                   mTempString = temp;
               }
           }
       }
    }

    public int getWeatherError() {
        return mError;
    }

    /**
     * Lazily decodes WEATHER_ERROR[0] at 24x24 and caches it softly, rebuilding it after the
     * reference is cleared under memory pressure.
     */
    public Bitmap getWeatherErrorBitmap() {
        if (mWeatherErrorBitmap == null || mWeatherErrorBitmap.get() == null) {
            Bitmap errorIcon = BitmapFactory.decodeResource(mContextWRef.get().getResources(),
                    Resources.WEATHER_ERROR[0]);
            Bitmap bitmap = Bitmap.createScaledBitmap(errorIcon, ERROR_ICON_WIDTH,
                    ERROR_ICON_HEIGHT, false);
            mWeatherErrorBitmap = new SoftReference<Bitmap>(bitmap);
        }
        return mWeatherErrorBitmap.get();
    }

    /**
     * The same lazy soft cache as getWeatherErrorBitmap, for WEATHER_ERROR[1].
     */
    public Bitmap getLocationFailBitmap() {
        if (mLocationFailBitmap == null || mLocationFailBitmap.get() == null) {
            Bitmap errorIcon = BitmapFactory.decodeResource(mContextWRef.get().getResources(),
                    Resources.WEATHER_ERROR[1]);
            Bitmap bitmap = Bitmap.createScaledBitmap(errorIcon, ERROR_ICON_WIDTH,
                    ERROR_ICON_HEIGHT, false);
            mLocationFailBitmap = new SoftReference<Bitmap>(bitmap);
        }
        return mLocationFailBitmap.get();
    }

    /**
     * The partly-sunny drawable scaled to the 48x48 weather size, used as the fallback icon in
     * prepareUpdates.
     */
    private Bitmap getDefaultWeatherIcon() {
        if(mDefaultWeatherIcon == null || mDefaultWeatherIcon.get() == null) {
            Bitmap icon = BitmapFactory.decodeResource(
                    mContextWRef.get().getResources(), R.drawable.ic_weather_partly_sunny);
            Bitmap bitmap = Bitmap.createScaledBitmap(icon, WEATHER_ICON_WIDTH,
                    WEATHER_ICON_HEIGHT, false);
            mDefaultWeatherIcon = new SoftReference<Bitmap>(bitmap);
        }
        return mDefaultWeatherIcon.get();
    }
}
