// Stand-in for Mobvoi's API (com.mobvoi.android.wearable.MessageApi).
package com.mobvoi.android.wearable;

import com.mobvoi.android.common.api.MobvoiApiClient;
import com.mobvoi.android.common.api.PendingResult;
import com.mobvoi.android.common.api.Result;

public interface MessageApi {
    interface SendMessageResult extends Result {
        int getRequestId();
    }

    PendingResult<SendMessageResult> sendMessage(MobvoiApiClient client, String nodeId, String path,
            byte[] data);
}
