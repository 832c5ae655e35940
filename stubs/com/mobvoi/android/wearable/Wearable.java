// Stand-in for Mobvoi's API (com.mobvoi.android.wearable.Wearable): the wearable APIs, working through
// the Google stand-in on the same in-process wearable network.
package com.mobvoi.android.wearable;

import android.net.Uri;

import com.google.android.gms.common.api.Api;
import com.mobvoi.android.common.MobvoiDataConverter;
import com.mobvoi.android.common.api.MobvoiApiClient;
import com.mobvoi.android.common.api.PendingResult;
import com.mobvoi.android.common.api.Result;
import com.mobvoi.android.common.api.Status;

import java.util.ArrayList;
import java.util.List;

public class Wearable {
    public static final Api API = com.google.android.gms.wearable.Wearable.API;

    public static final NodeApi NodeApi = new NodeApi() {
        @Override
        public PendingResult<GetConnectedNodesResult> getConnectedNodes(MobvoiApiClient client) {
            com.google.android.gms.wearable.NodeApi.GetConnectedNodesResult result =
                    com.google.android.gms.wearable.Wearable.NodeApi
                            .getConnectedNodes(client.getClient()).await();
            final Status status = MobvoiDataConverter.convertToMobvoi(result.getStatus());
            final List<Node> nodes = new ArrayList<Node>();
            for (com.google.android.gms.wearable.Node node : result.getNodes()) {
                nodes.add(MobvoiDataConverter.convertToMobvoi(node));
            }
            return new PendingResult<GetConnectedNodesResult>(new GetConnectedNodesResult() {
                @Override
                public List<Node> getNodes() {
                    return nodes;
                }

                @Override
                public Status getStatus() {
                    return status;
                }
            });
        }
    };

    public static final MessageApi MessageApi = new MessageApi() {
        @Override
        public PendingResult<SendMessageResult> sendMessage(MobvoiApiClient client, String nodeId,
                String path, byte[] data) {
            final com.google.android.gms.wearable.MessageApi.SendMessageResult result =
                    com.google.android.gms.wearable.Wearable.MessageApi
                            .sendMessage(client.getClient(), nodeId, path, data).await();
            final Status status = MobvoiDataConverter.convertToMobvoi(result.getStatus());
            return new PendingResult<SendMessageResult>(new SendMessageResult() {
                @Override
                public int getRequestId() {
                    return result.getRequestId();
                }

                @Override
                public Status getStatus() {
                    return status;
                }
            });
        }
    };

    public static final DataApi DataApi = new DataApi() {
        @Override
        public PendingResult<DataItemResult> putDataItem(MobvoiApiClient client,
                PutDataRequest request) {
            com.google.android.gms.wearable.PutDataRequest gmsRequest =
                    com.google.android.gms.wearable.PutDataRequest.create(
                            request.getUri().getPath());
            gmsRequest.setData(request.getData());
            com.google.android.gms.wearable.DataApi.DataItemResult result =
                    com.google.android.gms.wearable.Wearable.DataApi
                            .putDataItem(client.getClient(), gmsRequest).await();
            final Status status = MobvoiDataConverter.convertToMobvoi(result.getStatus());
            final DataItem item = MobvoiDataConverter.convertToMobvoi(result.getDataItem());
            return new PendingResult<DataItemResult>(new DataItemResult() {
                @Override
                public DataItem getDataItem() {
                    return item;
                }

                @Override
                public Status getStatus() {
                    return status;
                }
            });
        }

        @Override
        public PendingResult<Result> deleteDataItems(MobvoiApiClient client, Uri uri) {
            final Status status = MobvoiDataConverter.convertToMobvoi(
                    com.google.android.gms.wearable.Wearable.DataApi
                            .deleteDataItems(client.getClient(), uri).await().getStatus());
            return new PendingResult<Result>(status);
        }
    };

    private Wearable() {
    }
}
