/*
 * A Request carrying an optional forecast period, stored as the enum ordinal under "period" in the
 * request bundle. A null period stores nothing, and reading an absent key gives null.
 */
package com.motorola.loop.dataProviders.weather;

import com.motorola.loop.dataProviders.Request;

public class WeatherRequest extends Request {
    public enum ForecastPeriod {
        ONE_DAY,
        FIVE_DAYS,
    }

    private static final String KEY_PERIOD = "period";

    public WeatherRequest() {
        this(null);
    }

    public WeatherRequest(ForecastPeriod forecastPeriod) {
        setForecastPeriod(forecastPeriod);
    }

    public WeatherRequest setForecastPeriod(ForecastPeriod forecastPeriod) {
        if (forecastPeriod != null) {
            getBundle().putInt(KEY_PERIOD, forecastPeriod.ordinal());
        }

        return this;
    }

    /**
     * Decodes by ordinal, so reordering the enum changes which period a stored value reads back
     * as.
     */
    public ForecastPeriod getForecastPeriod() {
        int val = getBundle().getInt(KEY_PERIOD, -1);
        return val == -1 ? null : ForecastPeriod.values()[val];
    }

    @Override
    public boolean isValid() {
        // We'll always return true as there is no validity failure here.
        return true;
    }
}
