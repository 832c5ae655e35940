// Stand-in for Google Play services' Wearable (com.google.android.gms.wearable): the wearable
// APIs, working on the in-process WearableNetwork in the client's context.
package com.google.android.gms.wearable;

import android.net.Uri;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.List;
import java.util.Set;

public class Wearable {
    public static final Api API = new Api("Wearable.API");

    private static final Status SUCCESS = new Status(CommonStatusCodes.SUCCESS);

    public static final DataApi DataApi = new DataApi() {
        @Override
        public PendingResult<DataItemResult> putDataItem(GoogleApiClient client,
                PutDataRequest request) {
            // Stores the item and queues the listener calls during this call, then wraps a fixed
            // success; the real DataApi does the work asynchronously and reports the actual
            // outcome.
            final DataItem item = WearableNetwork.putDataItem(client.getContext(), request);
            return new PendingResult<DataItemResult>(new DataItemResult() {
                @Override
                public DataItem getDataItem() {
                    return item;
                }

                @Override
                public Status getStatus() {
                    return SUCCESS;
                }
            });
        }

        @Override
        public PendingResult<Status> deleteDataItems(GoogleApiClient client, Uri uri) {
            WearableNetwork.deleteDataItems(client.getContext(), uri);
            return new PendingResult<Status>(SUCCESS);
        }
    };

    public static final MessageApi MessageApi = new MessageApi() {
        @Override
        public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId,
                String path, byte[] data) {
            return new PendingResult<SendMessageResult>(
                    WearableNetwork.sendMessage(client.getContext(), nodeId, path, data));
        }
    };

    public static final NodeApi NodeApi = new NodeApi() {
        @Override
        public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
            // The client argument is ignored here and in getCapability; the nodes come from
            // WearableNetwork's static list, not from the client's connection as in the real API.
            final List<Node> nodes = WearableNetwork.connectedNodes();
            return new PendingResult<GetConnectedNodesResult>(new GetConnectedNodesResult() {
                @Override
                public List<Node> getNodes() {
                    return nodes;
                }

                @Override
                public Status getStatus() {
                    return SUCCESS;
                }
            });
        }
    };

    public static final CapabilityApi CapabilityApi = new CapabilityApi() {
        @Override
        public PendingResult<GetCapabilityResult> getCapability(GoogleApiClient client,
                final String capability, int nodeFilter) {
            final Set<Node> nodes = WearableNetwork.capableNodes(capability, nodeFilter);
            final CapabilityInfo info = new CapabilityInfo() {
                @Override
                public String getName() {
                    return capability;
                }

                @Override
                public Set<Node> getNodes() {
                    return nodes;
                }
            };
            return new PendingResult<GetCapabilityResult>(new GetCapabilityResult() {
                @Override
                public CapabilityInfo getCapability() {
                    return info;
                }

                @Override
                public Status getStatus() {
                    return SUCCESS;
                }
            });
        }
    };

    private Wearable() {
    }
}
