package com.motorola.loop.dataProviders;

import com.motorola.loop.data.complications.ComplicationData;

public interface IDataProviderClient {
    /**
     * Callback to notify IDataProviderClient of event of interest.
     * @param data ComplicationData has been fetched by the provider, and it's being sent to client.
     * @see ComplicationData
     */
    void onUpdate(ComplicationData data);
    /**
     * error_code is one of the IDataProvider ERROR_ constants. type identifies which provider is
     * reporting.
     */
    void onStart(int error_code, ComplicationData.Type type);
    void onStop(int error_code, ComplicationData.Type type);
}
