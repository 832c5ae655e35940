// Stand-in for Google Play services' Api (com.google.android.gms.common.api.Api): names an API a
// GoogleApiClient is built with. Google Play services can't run here (see README).
package com.google.android.gms.common.api;

public final class Api {
    private final String mName;

    public Api(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
