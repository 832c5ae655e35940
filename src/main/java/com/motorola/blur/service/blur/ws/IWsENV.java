package com.motorola.blur.service.blur.ws;

import org.apache.http.impl.client.DefaultHttpClient;

/**
* Groups the web service environment into utilities and services.
* @hide
*/
public interface IWsENV {

    public interface Utilities {
    }

    public interface Services {
        public void doAnyHttpClientConfig(DefaultHttpClient httpClient);

    }

    public abstract IWsENV.Services getServices();
}
