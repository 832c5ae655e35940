package com.motorola.checkin.uploader;

import android.content.Context;

/**
 * Exposes the pieces the checkin service needs to accomplish its tasks.
 */
interface IBcsPlatform {

    /**
     * handleConfigChanges - update our configuration, this will update our
     * conditions used to determine if we should be checking in.
     */
    void handleConfigChanges();

    /**
     * Installs the handler that receives events through handleEvent.
     */
    void registerHandler(IEventHandler reqHandler);

    /**
     * Get the Application Context
     *
     * @return the context of which to work in
     */
    Context getAppContext();

    /**
     * Get the datasource for checkin, these are all used to produce the event
     * data
     *
     * @return the data sources
     */
    IBcsDS[] getDataSources();

    /**
     * Get the network
     *
     * @return Network implementation
     */
    IBcsNet getNetwork();

    /**
     * Get a net state wrapper.
     *
     * @return the network state
     */
    IBcsNetState getNetworkState();

    /**
     * Get the logging facitlities
     *
     * @return Logger for the log output
     */
    Logger getLogger();

    /**
     * Get Device
     *
     * @return Get the current device props
     */
    String getDeviceProperties();

    /**
     * Return our configuration
     *
     * @return the configuration
     */
    IBcsConfig getConfig();

    /**
     * Pairs with init(), which re-initialises the state machine, so shutdown() followed by init()
     * restarts it.
     */
    void shutdown();

    /**
     * Init or re-init the state machine if its shutting down
     */
    void init();

    /**
     * Reports that handling of an event finished, with its result code and the last
     * CheckinUtils.Error seen.
     */
    void eventDone(IEventHandler.Event e, int rc, CheckinUtils.Error lastError);

    public static interface IEventHandler {
        /**
         * CALL_HOME_FT is the fast-tracked form of CALL_HOME, and handleEvent carries the
         * FastTrackType alongside it.
         */
        public enum Event {
            CALL_HOME,
            CONFIG,
            PERIODIC,
            PROFILE,
            CALL_HOME_FT,  // fast track call home
        }

        void handleEvent(Event e, int id, CheckinUtils.FastTrackType type);
    }

    /**
     * Method names follow android.util.Log levels. setLogLevel takes the int level also exposed by
     * IBcsConfig.logLevel().
     */
    public static interface Logger {
        void setLogLevel(int i);

        void v(String tag, String msg, boolean flog);

        void v(String tag, String msg);

        void d(String tag, String msg);

        void i(String tag, String msg);

        void w(String tag, String msg, Throwable tr);

        void e(String tag, String msg);

        void e(String tag, String msg, Throwable tr);

        void wtf(String tag, String msg);

        void wtf(String tag, String msg, Throwable tr);
    }
}
