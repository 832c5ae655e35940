package com.motorola.loop.dataProviders;

import android.content.Context;

/**
 * Lifecycle is start, subscribe while RUNNING, unsubscribe, stop. The int methods return
 * ERROR_NONE (0) on success.
 */
public interface IDataProvider {
    public enum Status {
        PENDING,
        RUNNING,
        STOPPED
    }

    /**
     * Returned by the int methods and passed as error_code to IDataProviderClient.onStart and
     * onStop.
     */
    public static final int ERROR_NONE = 0;
    public static final int ERROR_START_FAILURE = 1;
    public static final int ERROR_STOP_FAILURE = 2;
    public static final int ERROR_PROVIDER_NOT_STARTED = 3;

    int startDataProvider(Context context);
    int stopDataProvider();

    /**
     * Subscribes the IDataProviderClient
     * @param client IDataProviderClient
     * @return  On success, ERROR_NONE is returned and you will begin to receive data updates in
     *          your IDataProviderClient on event of interest.
     *          On failure ERROR_PROVIDER_NOT_STARTED is returned.
     */
    <T extends Request> int subscribeClient(T request, IDataProviderClient client);
    void unsubscribeClient(IDataProviderClient client);

    /**
     * Requests that IDataProvider update IDataProviderClient once.
     * @param client IDataProviderClient to be updated once.
     * @return  On success, ERROR_NONE is returned and you will begin to receive update on
     *          IDataProviderClient.
     *          On failure ERROR_PROVIDER_NOT_STARTED is returned.
     */
    <T extends Request> int requestSingleUpdate(T request, IDataProviderClient client);
}
