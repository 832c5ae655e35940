/*
 * Runs as an IntentService that asks the web service for an app's stored notifications and passes
 * the unseen ones to the app's listener. Two static per-appType tables drive it: the ids already
 * delivered, and the ids announced by recent pushes. initAnchor loads both lazily from the
 * "notiflib" preferences, and each change writes them back. Before each request the lowest
 * unconfirmed push id is taken as a hole, and the anchor sent for each app type is normally the
 * last delivered id below it. Results are filtered against pushes that already carried data and
 * sent to the listener as a PULLING_RESULT. Another pull is scheduled while more remain or a hole
 * is still open.
 */
package com.motorola.notification.client.channel;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import com.motorola.notification.client.NotifListener;
import com.motorola.notification.client.NotifResult;
import com.motorola.notification.client.impl.MessageReceiver;
import com.motorola.notification.client.impl.NotifClientImpl;
import com.motorola.notification.client.impl.NotifFactory;
import com.motorola.notification.client.util.SendWSReqService;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AppPullingChannel pulls an app's messages from the web service
 */
public class AppPullingChannel extends SendWSReqService implements PullingChannel {
    /**
     * Delivered notifStoreIds per appType, shared by every instance in the process. initAnchor
     * seeds a missing entry from preferences, using [0] when nothing is stored, and getAnchor
     * sorts and trims the list.
     */
    private static Map<String, List<Long>> syncAnchorMap = new HashMap<String, List<Long>>();
    /**
     * Pushed ids per appType, keyed by id, so a repeated push for the same id replaces the earlier
     * record and its time.
     */
    private static Map<String, Map<Long, PushAnchor>> pushAnchorMap = new HashMap<String, Map<Long, PushAnchor>>();
    /**
     * One pushed id, with the wall-clock time it was recorded and whether the push carried a
     * payload; getHole drops records older than 180 seconds.
     */
    private class PushAnchor {
        public long anchor;
        public long time;
        public boolean hasData;
        public PushAnchor(long anchor, boolean hasData) {
            this.anchor = anchor;
            this.time = System.currentTimeMillis();
            this.hasData = hasData;
        }
        /**
         * Rebuilds a record from the JSON object written by pushAnchorsToJson, keeping the stored
         * time rather than the current one.
         */
        public PushAnchor(JSONObject json) throws JSONException {
            anchor = json.getLong("anchor");
            time = json.getLong("time");
            hasData = json.getBoolean("hasData");
        }
    }

    public AppPullingChannel() {
        super("Notif-AppPullingChannel");
    }

    /**
     * Points the caller's intent at this service and starts it from the listener's context, so the
     * pull runs later on this service's worker thread with the intent's action and extras
     * unchanged.
     */
    @Override
    public <T extends NotifListener> void pull(Intent intent, T listener) {
        intent.setClass(listener, AppPullingChannel.class);
        listener.startService(intent);
    }

    /**
     * Loads the tables first so that an app type seen for the first time in this process keeps its
     * stored ids. The id is then appended unsorted, since getAnchor sorts the list before use, and
     * the whole list is rewritten to preferences on each call.
     */
    @Override
    public void msgDelivered(Context context, String appType, long notifStoreMessageid) {
        Log.d("Notif-AppPullingChannel", "msg delivered " + notifStoreMessageid);
        initAnchor(context, appType);
        List<Long> syncAnchorList = syncAnchorMap.get(appType);
        syncAnchorList.add(notifStoreMessageid);
        syncAnchorMap.put(appType, syncAnchorList);
        saveSyncAnchor(context, appType);
    }

    /**
     * Serialises the current list as a JSON array of longs under sync_anchor_<appType>; apply()
     * writes asynchronously.
     */
    private void saveSyncAnchor(Context context, String appType) {
        SharedPreferences prefs = context.getSharedPreferences("notiflib", Context.MODE_PRIVATE);
        List<Long> syncAnchorList = syncAnchorMap.get(appType);
        prefs.edit()
                .putString("sync_anchor_" + appType, new JSONArray(syncAnchorList).toString()).apply();
    }

    /**
     * Each table is loaded only when its key is absent, so loading happens once per appType per
     * process.
     */
    private void initAnchor(Context context, String appType) {
        SharedPreferences prefs = context.getSharedPreferences("notiflib", Context.MODE_PRIVATE);
        if (!syncAnchorMap.containsKey(appType)) {
            List<Long> syncAnchorList = new LinkedList<Long>();
            try {
                // Entries that are not longs are skipped one by one, while a stored value that is
                // not a JSON array at all resets the list to [0].
                JSONArray syncAnchors = new JSONArray(prefs.getString("sync_anchor_" + appType, "[0]"));
                for (int i = 0; i < syncAnchors.length(); i++) {
                    try {
                        syncAnchorList.add(syncAnchors.getLong(i));
                    } catch (JSONException e) {
                    }
                }
            } catch (JSONException e) {
                Log.e("Notif-AppPullingChannel", "sync anchor format error");
                prefs.edit().putString("sync_anchor_" + appType, "[0]").apply();
                syncAnchorList.add(0L);
            }
            syncAnchorMap.put(appType, syncAnchorList);
        }
        
        // Push records load the same way, with an empty array as both the default and the reset
        // value.
        if (!pushAnchorMap.containsKey(appType)) {
            Map<Long, PushAnchor> pushAnchorList = new HashMap<Long, PushAnchor>();
            try {
                JSONArray pushAnchors = new JSONArray(prefs.getString("push_anchor_" + appType, "[]"));
                for (int i = 0; i < pushAnchors.length(); i++) {
                    try {
                        PushAnchor pushAnchor = new PushAnchor(pushAnchors.getJSONObject(i));
                        pushAnchorList.put(pushAnchor.anchor, pushAnchor);
                    } catch (JSONException e) {
                    }
                }
            } catch (JSONException e) {
                Log.e("Notif-AppPullingChannel", "push anchor format error");
                prefs.edit().putString("push_anchor_" + appType, "[]").apply();
            }
            pushAnchorMap.put(appType, pushAnchorList);
        }
    }
    
    /**
     * Records a push only if its id is not yet delivered. Returns false for an id already in the
     * delivered list, so the caller can skip the pull. Expects initAnchor to have loaded both
     * tables for appType.
     */
    public boolean addPushAnchor(Context context, String appType, long anchor, boolean hasData) {
        List<Long> syncAnchorList = syncAnchorMap.get(appType);
        if(!syncAnchorList.contains(anchor)){
            Map<Long, PushAnchor> pushAnchorList = pushAnchorMap.get(appType);
            pushAnchorList.put(anchor, new PushAnchor(anchor, hasData));
            pushAnchorMap.put(appType, pushAnchorList);
            SharedPreferences prefs = getSharedPreferences("notiflib",
                    Context.MODE_PRIVATE);
            prefs.edit()
                    .putString("push_anchor_" + appType,
                            pushAnchorsToJson(pushAnchorList).toString()).apply();
            return true;
        }else{
            return false;
        }
    }

    /**
     * Entries are written in map order, and a record that fails to serialise is left out.
     */
    private JSONArray pushAnchorsToJson(Map<Long, PushAnchor> pushAnchors) {
        JSONArray array = new JSONArray();
        for (PushAnchor pushAnchor : pushAnchors.values()) {
            try {
                array.put(new JSONObject().put("anchor", pushAnchor.anchor)
                        .put("time", pushAnchor.time).put("hasData", pushAnchor.hasData));
            } catch (JSONException e) {
            }
        }
        return array;
    }

    /**
     * Nothing is pulled for an app type without a registered client. For a pushed message the id
     * is recorded first, so the hole it opens is already counted when buildRequest picks the
     * anchors.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        final String appType = intent.getStringExtra("appType");
        NotifClientImpl client = NotifFactory.getNotifClientByAppType(this, appType);
        if (client == null) {
            Log.e("Notif-AppPullingChannel", "app type is not registered: " + appType);
            return;
        }
        initAnchor(this, appType);
        if(intent.getAction().equals("com.motorola.notification.NEW_GCM_MESSAGE")){
            //record the pushed anchor before pulling
            JSONObject message = NotifFactory.getPushChannel(this).convertPushMsg(intent);
            try {
                // A push lacking its id throws here; it skips the record but still pulls.
                if(!addPushAnchor(this, appType, Long.valueOf(message.getString("notifStoreId")), message.has("payload"))){
                    //ignore the push, already delivered
                    return;
                }
            } catch (JSONException e) {
            }
        }            
        JSONObject wsRequest;
        Intent resp;
        try {
            wsRequest = buildRequest(client);
            Log.d("Notif-AppPullingChannel", "polling request for " + client.getAppId());
            // send returns the web service reply as an Intent. Any failure while building or
            // sending ends this pull, and no follow-up alarm is set.
            resp = send(wsRequest);
        } catch (Exception e) {
            Log.e("Notif-AppPullingChannel", "send polling request failed for " + client.getAppId(), e);
            return;
        }

        try {
            // the response carries its payload as a JSON encoded string
            JSONObject wsResp = new JSONObject(resp.getStringExtra("wsResponse"));
            final JSONObject respJson = wsResp.getJSONObject("response");
            // Messages go through only when the error text maps to NONE and a payload is present.
            // The payload is itself a JSON string that must report code OK.
            NotifResult.ErrorCode errorCode = NotifResult.translateErrMsg(respJson.optString("error"));
            if (errorCode == NotifResult.ErrorCode.NONE && respJson.has("payload")) {
                final JSONObject nsResp = new JSONObject(respJson.optString("payload"));
                if (nsResp.optString("code").equals("OK")) {
                    JSONArray appMessages = nsResp.getJSONArray("appidMessageDetails");
                    if (appMessages != null) {
                        // Messages already pushed with data are removed before delivery; the
                        // listener then reports each remaining one back through msgDelivered.
                        appMessages = processSyncResult(appMessages);
                        final Intent result = new Intent("com.motorola.notification.PULLING_RESULT");
                        // Targets the listener class registered for the client and starts it with
                        // a wake lock, which NotifListener releases once it has handled the
                        // intent.
                        result.setClassName(this, client.getListenerClass());
                        result.putExtra("appmsg", appMessages.toString());
                        MessageReceiver.startWakefulService(this, result);
                    }

                    // Pulls again while the server reports more pages or an undelivered push id
                    // younger than 180 seconds remains. Example: a push for id 12 arrives but the
                    // returned page stops at 11, so the hole stays at 12 and another pull is
                    // queued.
                    if (nsResp.getBoolean("more") || getHole(appType) < Long.MAX_VALUE) {
                        //more to pull, schedule the next pull
                        PendingIntent pullingIntent = PendingIntent.getBroadcast(this, 0,
                                new Intent("com.motorola.notification.NEW_NOTIFICATION").addCategory(appType),
                                PendingIntent.FLAG_CANCEL_CURRENT);
                        // Request code 0, FLAG_CANCEL_CURRENT and the appType category replace any
                        // pending pull alarm for the same app type. At most one follow-up is
                        // therefore queued, firing 10 seconds of elapsed time later and waking the
                        // device if needed.
                        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+10000, pullingIntent);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("Notif-AppPullingChannel", "cannot process polling result for " + client.getAppId(), e);
            return;
        }
    }

    /**
     * Copies each app entry with its message list filtered. A message whose id was pushed with a
     * payload is marked delivered and dropped, because the push already reached the listener; ids
     * pushed without data, or never pushed, are kept. An entry that fails to parse is logged and
     * left out of the result.
     */
    private JSONArray processSyncResult(JSONArray appMsgs) {
        JSONArray newAppMsgs = new JSONArray();
        for (int i = 0; i < appMsgs.length(); i++) {
            try {
                JSONObject appMsg = appMsgs.getJSONObject(i);
                String appType = appMsg.getString("appid");
                JSONArray msgs = appMsg.getJSONArray("NotificationMessageDetails");
                JSONArray newMsgs = new JSONArray();
                // Entries may name app types other than the one being pulled, so their tables are
                // loaded here.
                initAnchor(this, appType);
                Map<Long, PushAnchor> pushAnchors = pushAnchorMap.get(appType);
                for (int j = 0; j < msgs.length(); j++) {
                    JSONObject msg = msgs.getJSONObject(j);
                    Long anchor = msg.getLong("notifStoreId");
                    if (pushAnchors.containsKey(anchor)) {
                        PushAnchor pushAnchor = pushAnchors.get(anchor);
                        if (pushAnchor.hasData) {
                            //already pushed with data, only mark it delivered
                            msgDelivered(this, appType, anchor);
                            continue;
                        }
                    }
                    newMsgs.put(msg);
                }
                appMsg.put("NotificationMessageDetails", newMsgs);
                newAppMsgs.put(appMsg);
            } catch (JSONException e) {
                Log.e("Notif-AppPullingChannel", "parse " + i + " of app messages failed", e);
            }
        }
        return newAppMsgs;
    }

    /**
     * Covers every app type registered under the client's appId in one request, each with its own
     * anchor and a page size of 100, so one pull can return messages for several app types.
     */
    private JSONObject buildRequest(NotifClientImpl client) throws JSONException {
        SharedPreferences prefs = getSharedPreferences("notiflib", Context.MODE_PRIVATE);
        JSONArray anchorList = new JSONArray();
        Set<String> allAppTypes = prefs.getStringSet("reg_app_"+client.getAppId(), null);
        for (String app : allAppTypes) {
            JSONObject anchor = new JSONObject();
            anchor.put("appid", app);
            anchor.put("notifStoreMessageid", getAnchor(app));
            anchor.put("pageSize", 100);
            anchorList.put(anchor);
        }

        JSONObject payload = new JSONObject();
        payload.put("type", "json");
        payload.put("data", new JSONObject().put("appidNotifStoreMessageidPageSizeList", anchorList));

        JSONObject wsReq = new JSONObject();
        wsReq.put("wsReqId", 1);
        wsReq.put("requestFormat", "json");
        wsReq.put("httpMethod", "post");
        wsReq.put("baseUrl", "v1/gns/list/messages");
        wsReq.put("isSecure", true);
        wsReq.put("useOAuth", true);
        wsReq.put("retries", "-1");
        wsReq.put("appendDeviceId", true);
        JSONObject queryParams = new JSONObject();
        queryParams.put("appid", client.getAppId());
        wsReq.put("queryParams", queryParams);
        wsReq.put("payload", payload);

        JSONObject customOAuth = new JSONObject();
        customOAuth.put("signPayloadWithAppSecret", false);
        customOAuth.put("appId", client.getAppId());
        customOAuth.put("appSecret", client.getAppSecret());
        wsReq.put("customOAuth", customOAuth);
        return wsReq;
    }

    /**
     * Returns 0 for an app type whose list is not loaded in this process. Otherwise it sorts the
     * delivered ids, finds the first one at or above the hole, keeps the ids from the one just
     * before it onward, and saves the trimmed list. Example: delivered [0, 5, 7] with a recent
     * push for 6 gives hole 6, pos 2, kept list [5, 7] and anchor 5. With no hole, [0, 5, 7] trims
     * to [7] and the anchor is 7.
     */
    private long getAnchor(String appType) {
        long anchor;
        List<Long> syncAnchorList = syncAnchorMap.get(appType);
        if (syncAnchorList == null) {
            anchor = 0L;
        } else {
            //ordering first
            Collections.sort(syncAnchorList);

            //get to the hole
            long hole = getHole(appType);
            
            //move to the first anchor not below the hole
            int pos = 0;
            while(pos < syncAnchorList.size() && syncAnchorList.get(pos) < hole) pos++;
            
            // When no delivered id lies below the hole, the list is left as it is and its smallest
            // id is sent.
            if (pos == 0) {
              anchor = syncAnchorList.get(0);
            }else{
                //drop the anchors below the hole, keeping the last one of them
                List<Long> newSyncAnchorList = syncAnchorList.subList(pos-1, syncAnchorList.size());
                syncAnchorMap.put(appType, newSyncAnchorList);
                saveSyncAnchor(this, appType);
                anchor = newSyncAnchorList.get(0);
            }
            
        }
        return anchor;
    }

    /**
     * Returns the smallest pushed id that is under 180 seconds old and not yet delivered, or
     * Long.MAX_VALUE when there is none. As a side effect it removes expired and delivered push
     * records and saves the rest. Expects initAnchor to have loaded the push table.
     */
    long getHole(String appType) {
        List<Long> syncAnchorList = syncAnchorMap.get(appType);
        Map<Long, PushAnchor> pushAnchors = pushAnchorMap.get(appType);
        long hole = Long.MAX_VALUE;
        long now = System.currentTimeMillis();
        List<Long> invalidPushAnchor = new LinkedList<Long>();
        //guess the hole
        for (Long anchor : pushAnchors.keySet()) {
            //get the earliest which hasn't been verified by pulling
            PushAnchor pushAnchor = pushAnchors.get(anchor);
            // 180*1000 ms is three minutes; an id still undelivered by then no longer holds the
            // anchor back or forces further pulls.
            if((now - pushAnchor.time) > 180*1000l){
                //ignore older than 3 minutes
                invalidPushAnchor.add(anchor);
            }else if(syncAnchorList != null && syncAnchorList.contains(anchor)){
                invalidPushAnchor.add(anchor);
            }else if(hole > anchor){
                hole = anchor;
            }
        }
        // Removal happens after the loop, since removing from a HashMap while iterating its key
        // set throws ConcurrentModificationException.
        if(invalidPushAnchor.size() > 0){
            //remove the push anchor
            for (Long anchor : invalidPushAnchor) {
                pushAnchors.remove(anchor);
            }
            pushAnchorMap.put(appType, pushAnchors);
            SharedPreferences prefs = getSharedPreferences("notiflib",
                    Context.MODE_PRIVATE);
            prefs.edit()
                    .putString("push_anchor_" + appType,
                            pushAnchorsToJson(pushAnchors).toString()).apply();
        }
        return hole;
    }
}
