// Stand-in for Mobvoi's API (com.mobvoi.android.wearable.DataApi).
package com.mobvoi.android.wearable;

import android.net.Uri;

import com.mobvoi.android.common.api.MobvoiApiClient;
import com.mobvoi.android.common.api.PendingResult;
import com.mobvoi.android.common.api.Result;

public interface DataApi {
    interface DataItemResult extends Result {
        DataItem getDataItem();
    }

    PendingResult<DataItemResult> putDataItem(MobvoiApiClient client, PutDataRequest request);

    PendingResult<Result> deleteDataItems(MobvoiApiClient client, Uri uri);
}
