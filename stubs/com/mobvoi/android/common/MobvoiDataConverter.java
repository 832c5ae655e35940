// Stand-in for Mobvoi's API (com.mobvoi.android.common.MobvoiDataConverter): converts between Mobvoi's and
// Google's wearable types.
package com.mobvoi.android.common;

import android.net.Uri;

import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.NodeApi;
import com.mobvoi.android.common.api.Status;
import com.mobvoi.android.wearable.DataEvent;
import com.mobvoi.android.wearable.DataItem;
import com.mobvoi.android.wearable.MessageEvent;
import com.mobvoi.android.wearable.Node;
import com.mobvoi.android.wearable.PutDataRequest;

import java.util.ArrayList;
import java.util.List;

public final class MobvoiDataConverter {
    private MobvoiDataConverter() {
    }

    public static com.google.android.gms.common.ConnectionResult convertToGoogle(
            ConnectionResult result) {
        return new com.google.android.gms.common.ConnectionResult(result.getErrorCode());
    }

    public static com.google.android.gms.common.api.Status convertToGoogle(Status status) {
        return status == null ? null : new com.google.android.gms.common.api.Status(
                status.getStatusCode(), status.getStatusMessage());
    }

    public static Status convertToMobvoi(com.google.android.gms.common.api.Status status) {
        return status == null ? null : new Status(status.getStatusCode(),
                status.getStatusMessage());
    }

    public static com.google.android.gms.wearable.Node convertToGoogle(final Node node) {
        return new com.google.android.gms.wearable.Node() {
            @Override
            public String getId() {
                return node.getId();
            }

            @Override
            public String getDisplayName() {
                return node.getDisplayName();
            }

            @Override
            public boolean isNearby() {
                return true;
            }

            @Override
            public String toString() {
                return node.toString();
            }
        };
    }

    public static Node convertToMobvoi(final com.google.android.gms.wearable.Node node) {
        return new Node() {
            @Override
            public String getId() {
                return node.getId();
            }

            @Override
            public String getDisplayName() {
                return node.getDisplayName();
            }

            @Override
            public String toString() {
                return node.toString();
            }
        };
    }

    public static PutDataRequest convertToMobvoi(
            com.google.android.gms.wearable.PutDataRequest request) {
        return PutDataRequest.create(request.getUri().getPath()).setData(request.getData());
    }

    public static com.google.android.gms.wearable.DataItem convertToGoogle(final DataItem item) {
        return item == null ? null : new com.google.android.gms.wearable.DataItem() {
            @Override
            public Uri getUri() {
                return item.getUri();
            }

            @Override
            public byte[] getData() {
                return item.getData();
            }
        };
    }

    public static DataItem convertToMobvoi(final com.google.android.gms.wearable.DataItem item) {
        return item == null ? null : new DataItem() {
            @Override
            public Uri getUri() {
                return item.getUri();
            }

            @Override
            public byte[] getData() {
                return item.getData();
            }
        };
    }

    public static com.google.android.gms.wearable.DataEvent convertToGoogle(
            final DataEvent event) {
        final com.google.android.gms.wearable.DataItem item = convertToGoogle(event.getDataItem());
        return new com.google.android.gms.wearable.DataEvent() {
            @Override
            public int getType() {
                return event.getType();
            }

            @Override
            public com.google.android.gms.wearable.DataItem getDataItem() {
                return item;
            }
        };
    }

    public static com.google.android.gms.wearable.MessageEvent convertToGoogle(
            final MessageEvent event) {
        return new com.google.android.gms.wearable.MessageEvent() {
            @Override
            public int getRequestId() {
                return event.getRequestId();
            }

            @Override
            public String getPath() {
                return event.getPath();
            }

            @Override
            public byte[] getData() {
                return event.getData();
            }

            @Override
            public String getSourceNodeId() {
                return event.getSourceNodeId();
            }
        };
    }

    public static NodeApi.GetConnectedNodesResult convertToGoogle(
            com.mobvoi.android.wearable.NodeApi.GetConnectedNodesResult result) {
        final com.google.android.gms.common.api.Status status = convertToGoogle(result.getStatus());
        final List<com.google.android.gms.wearable.Node> nodes =
                new ArrayList<com.google.android.gms.wearable.Node>();
        for (Node node : result.getNodes()) {
            nodes.add(convertToGoogle(node));
        }
        return new NodeApi.GetConnectedNodesResult() {
            @Override
            public List<com.google.android.gms.wearable.Node> getNodes() {
                return nodes;
            }

            @Override
            public com.google.android.gms.common.api.Status getStatus() {
                return status;
            }
        };
    }

    public static MessageApi.SendMessageResult convertToGoogle(
            final com.mobvoi.android.wearable.MessageApi.SendMessageResult result) {
        final com.google.android.gms.common.api.Status status = convertToGoogle(result.getStatus());
        return new MessageApi.SendMessageResult() {
            @Override
            public int getRequestId() {
                return result.getRequestId();
            }

            @Override
            public com.google.android.gms.common.api.Status getStatus() {
                return status;
            }
        };
    }

    public static DataApi.DataItemResult convertToGoogle(
            com.mobvoi.android.wearable.DataApi.DataItemResult result) {
        final com.google.android.gms.common.api.Status status = convertToGoogle(result.getStatus());
        final com.google.android.gms.wearable.DataItem item = convertToGoogle(result.getDataItem());
        return new DataApi.DataItemResult() {
            @Override
            public com.google.android.gms.wearable.DataItem getDataItem() {
                return item;
            }

            @Override
            public com.google.android.gms.common.api.Status getStatus() {
                return status;
            }
        };
    }
}
