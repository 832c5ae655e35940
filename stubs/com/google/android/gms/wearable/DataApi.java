// Stand-in for Google Play services' DataApi (com.google.android.gms.wearable).
package com.google.android.gms.wearable;

import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public interface DataApi {
    interface DataItemResult extends Result {
        DataItem getDataItem();
    }

    PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request);

    /**
     * Yields a plain Status here; Play services returns a DeleteDataItemsResult.
     */
    PendingResult<Status> deleteDataItems(GoogleApiClient client, Uri uri);
}
