/*
 * Dispatches watch-face events to actors. Producers queue Event objects, and each update() drains
 * the queue, hands every event to the actors subscribed to its Type, then applies editor events to
 * the Engine. Subscribe and unsubscribe calls are recorded and applied only at the start or end of
 * update(), so subscriber lists never change while being walked. Two Handler messages drive the
 * per-second and per-frame ticks. The latest complication, dial, peek and overlay values are kept
 * so a new subscriber gets the current value at once. init() must run before subscribing or
 * updating.
 */
package com.motorola.loop.events;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.format.DateFormat;

import com.motorola.loop.Engine;
import com.motorola.loop.actors.Actor;
import com.motorola.loop.events.Event.Type;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

public class EventManager implements Handler.Callback {

    /**
     * A key exists only while its list is non-empty. The first key for ORIENTATION, FRAME or
     * TIME_CHANGE_SECOND starts the sensor or a timer.
     */
    private Map<Type, ArrayList<Actor> > mEventSubscribers;
    private Engine mEngine;
    private ConcurrentLinkedQueue<Event> mEventQueue;
    /**
     * These flags gate rescheduling in handleMessage. They survive pause(), so resume() knows
     * which timers to restart.
     */
    private boolean mHaveSecondSubscriber;
    private boolean mHaveFrameSubscriber;
    private boolean mPaused;
    private boolean m24Hour;
    private Calendar mLastTime;
    private Handler mHandler;
    private Context mContext;
    private Parcelable mNotificationData;
    private Parcelable mCalendarData;
    /**
     * Static, so the last weather data is shared by every instance and outlives any one of them.
     */
    private static Parcelable mWeatherData;
    private Rect mPeekLocation;
    private Parcelable mBodyData;
    private Parcelable mPermissionData;
    private final Map<Type, android.support.wearable.complications.ComplicationData> mDialData =
            new HashMap<Type, android.support.wearable.complications.ComplicationData>();
    private int mOverlayColor;
    private float mOverlayAlpha;

    private Queue<SubscribeRequest> mRequests;

    /**
     * Public static and read on every tick, so a new rate takes effect at the next reschedule.
     */
    public static float mFramesPerSecond = 30.0f;

    public EventManager(Engine engine) {
        mEngine = engine;
        // Built without a Looper argument, so it binds to the Looper of the thread running this
        // constructor, and handleMessage runs on that thread.
        mHandler = new Handler(this);
        mPeekLocation = new Rect();
    }

    public void init(Context context) {
        mHandler.removeCallbacksAndMessages(null);
        mEventQueue = new ConcurrentLinkedQueue<Event>();
        mHaveSecondSubscriber = false;
        mHaveFrameSubscriber = false;
        mPaused = false;
        mLastTime = Calendar.getInstance();
        mContext = context;

        // push the last time back so the first time change fires minute and hour events
        mLastTime.add(Calendar.SECOND, -3660);
        // After the shift above, init at 10:15:30 stores 09:14:30, so MINUTE (14 vs 15) and HOUR
        // (9 vs 10) both differ at the first minute check. The 24-hour setting read here is the
        // baseline for that check.
        m24Hour = DateFormat.is24HourFormat(context);

        mEventSubscribers = new HashMap<Type, ArrayList<Actor> >();
        mRequests = new LinkedList<SubscribeRequest>();
    }

    public void setFPS(float fps) {
        mFramesPerSecond = fps;
    }

    /**
     * This only records the request. An actor subscribing twice to one type is listed once.
     */
    public void subscribe(Type eventType, Actor actor) {
        mRequests.add(new SubscribeRequest(eventType, actor, true));
    }

    public void unsubscribe(Type eventType, Actor actor) {
        mRequests.add(new SubscribeRequest(eventType, actor, false));
    }

    /**
     * Requests applied first get their initial events delivered in this same pass. Events queued
     * by actors during delivery are also drained. Requests those actors make are applied
     * afterwards, and their first events wait for the next update().
     */
    public void update() {
        // First deal with existing subscriber requests
        processSubscriptionRequests();

        // Create sensor event
        if(mEngine.mSensorEngine.hasEvent()) {
            // The matrix array goes into the event without a copy.
            mEventQueue.add(new SensorChangeEvent(Type.ORIENTATION, mEngine.mSensorEngine.getSensorEventRotationMatrix()));
        }

        // Update each event
        // TODO:  If we send a multiple events of a particular type, we may not want to process that
        //        event more than once.
        while(!mEventQueue.isEmpty()) {
            Event event = mEventQueue.poll();
            if(event != null) {
                // do we have anyone who wants to hear about this event
                ArrayList<Actor> subscriberList = mEventSubscribers.get(event.getType());
                if (subscriberList != null) {
                    // Subscriptions are deferred, so the list cannot change during this loop and
                    // its size is read once.
                    final int size = subscriberList.size();
                    for (int i=0; i<size; i++) {
                        Actor actor = subscriberList.get(i);
                        actor.update(event);
                    }
                }

                // handle editor events
                handleEditorEvent(event);
            }
        }

        // Now deal with newly requested subscribers
        processSubscriptionRequests();
    }

    /**
     * Requests run in the order made, so a subscribe followed by an unsubscribe for the same actor
     * ends unsubscribed.
     */
    private void processSubscriptionRequests() {
        while(!mRequests.isEmpty()) {
            try {
                SubscribeRequest request = mRequests.remove();
                if(request.subscribe) {
                    addSubscriber(request.eventType, request.actor);
                } else {
                    removeSubscriber(request.eventType, request.actor);
                }
            } catch(NoSuchElementException e) {
                // TODO: Currently we know mRequests is not empty but this
                //       is here for safe programming
            }
        }
    }

    private void addSubscriber(Type eventType, Actor actor) {
        ArrayList<Actor> subscriberList = mEventSubscribers.get(eventType);
        if(subscriberList == null) {
            subscriberList = new ArrayList<Actor>();
            subscriberList.add(actor);
            mEventSubscribers.put(eventType, subscriberList);
            if (eventType == Type.ORIENTATION) {
                mEngine.mSensorEngine.subscribe();
            }
            // handle timers
            else if (eventType == Type.FRAME) {
                mHaveFrameSubscriber = true;
                startTimerEvent(11);
            } else if (eventType == Type.TIME_CHANGE_SECOND) {
                mHaveSecondSubscriber = true;
                startTimerEvent(10);
            }
        } else {
            // this is a possibly upsettable apple cart, but
            // if actor exists in subscriber list then silently fail
            if (subscriberList.indexOf(actor)==-1)
                subscriberList.add(actor);
        }

        // Queue up the event, don't wait for the timers.
        if (eventType != Type.FRAME && eventType != Type.OVERLAY_COLOR) {
            // A duplicate subscribe still gets this event. For a first TIME_CHANGE_SECOND
            // subscriber, startTimerEvent has already queued one, which the dedup in addEvent
            // replaces, leaving one.
            addEvent(eventType, true);
        }
    }

    private void removeSubscriber(Type eventType, Actor actor) {
        // Removal goes through the key-set iterator; removing from the map directly while
        // iterating would break the iteration.
        if (eventType == Type.ALL) {
            Set<Type> events = mEventSubscribers.keySet();
            Iterator<Type> eventIterator = events.iterator();
            while(eventIterator.hasNext()) {
                Type event = eventIterator.next();
                ArrayList<Actor> subscriberList = mEventSubscribers.get(event);
                subscriberList.remove(actor);
                if (subscriberList.isEmpty()) {
                    eventIterator.remove();
                    // An emptied list stops its sensor or timer, and the next first subscriber
                    // starts it again.
                    stopTimerMessages(event);
                }
            }
        } else {
            ArrayList<Actor> subscriberList = mEventSubscribers.get(eventType);
            if(subscriberList != null) {
                subscriberList.remove(actor);
                if (subscriberList.isEmpty()) {
                    mEventSubscribers.remove(eventType);
                    stopTimerMessages(eventType);
                }
            }
        }
    }

    private void stopTimerMessages(Type eventType) {
        if (eventType == Type.ORIENTATION) {
            mEngine.mSensorEngine.unsubscribe();
        }

        // handle timers
        else if (eventType == Type.FRAME) {
            mHaveFrameSubscriber = false;
            mHandler.removeMessages(11);
        } else if (eventType == Type.TIME_CHANGE_SECOND) {
            mHaveSecondSubscriber = false;
            mHandler.removeMessages(10);
        }
    }

    private void addEvent(Type eventType) {
        addEvent(eventType, false);
    }

    /**
     * Builds the event from the current time or stored data. A pending event of the same type is
     * removed first, so consumers see only the newest. newSub marks a call made for a new
     * subscriber.
     */
    private void addEvent(Type eventType, boolean newSub) {
        if (eventType != Type.TIME_CHANGE_MINUTE)
            removeDuplicateEvents(eventType);

        switch (eventType) {
            case TIME_CHANGE_SECOND:
                Event event = new TimeChangeEvent(eventType, Calendar.getInstance());
                mEventQueue.add(event);
                // A frame subscriber's timer already requests a redraw every frame, so time events
                // skip their own request.
                if (!mHaveFrameSubscriber)
                    mEngine.requestRedraw();
                break;
            case TIME_CHANGE_MINUTE:
                Calendar currentTime = Calendar.getInstance();

                // newSub forces a minute event within the same minute. Otherwise one fires only
                // when the minute field changed since the last check.
                if(newSub || (mLastTime.get(Calendar.MINUTE) != currentTime.get(Calendar.MINUTE))) {
                    Event event2 = new TimeChangeEvent(eventType, currentTime);
                    removeDuplicateEvents(eventType);
                    mEventQueue.add(event2);
                }

                boolean currentHour24 = DateFormat.is24HourFormat(mContext);
                // The hour event also covers a changed 24-hour setting or day. For example, checks
                // at 09:05 and at 09:30 the next day share HOUR 9 but differ in DAY_OF_YEAR.
                if(currentHour24 != m24Hour
                        || mLastTime.get(Calendar.HOUR) != currentTime.get(Calendar.HOUR)
                        || mLastTime.get(Calendar.DAY_OF_YEAR) != currentTime.get(Calendar.DAY_OF_YEAR)) {
                    m24Hour = currentHour24;
                    removeDuplicateEvents(Type.TIME_CHANGE_HOUR);
                    mEventQueue.add(new TimeChangeEvent(Type.TIME_CHANGE_HOUR, currentTime));
                }

                // Stored on every check, whether or not events fired.
                mLastTime = currentTime;
                if (!mHaveFrameSubscriber)
                    mEngine.requestRedraw();
                break;
            case TIME_CHANGE_HOUR:
                Event event1 = new TimeChangeEvent(eventType, Calendar.getInstance());
                mEventQueue.add(event1);
                if (!mHaveFrameSubscriber)
                    mEngine.requestRedraw();
                break;
            case FRAME:
                mEventQueue.add(new Event(eventType));
                mEngine.requestRedraw();
                break;
            case CALENDAR_UPDATE:
                mEventQueue.add(new CalendarUpdateEvent(mCalendarData));
                mEngine.requestRedraw();
                break;
            case WEATHER:
                // Weather, notification, body and dial events are queued only once their data
                // exists. A subscriber arriving earlier hears nothing until data comes in.
                if (mWeatherData != null) {
                    mEventQueue.add(new WeatherEvent(mWeatherData));
                }
                break;
            case NOTIFICATION_UPDATE:
                if (mNotificationData != null) {
                    mEventQueue.add(new NotificationUpdateEvent(mNotificationData));
                }
                break;

            case PEEK_LOCATION:
                mEventQueue.add(new PeekLocationEvent(mPeekLocation));
                mEngine.requestRedraw();
                break;

            case OVERLAY_COLOR:
                mEventQueue.add(new OverlayColorEvent(mOverlayColor, mOverlayAlpha));
                mEngine.requestRedraw();
                break;
            case PERMISSION_CHANGE:
                if (mPermissionData != null) {
                    mEventQueue.add(new PermissionsUpdateEvent(mPermissionData));
                }
                mEngine.requestRedraw();
                break;
            case BODY_DATA:
                if (mBodyData != null) {
                    mEventQueue.add(new BodyUpdateEvent(mBodyData));
                    mEngine.requestRedraw();
                }
                break;
            case LEFT_DIAL:
            case CENTER_DIAL:
            case RIGHT_DIAL:
                if (mDialData.get(eventType) != null) {
                    mEventQueue.add(new DialUpdateEvent(eventType, mDialData.get(eventType)));
                    mEngine.requestRedraw();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Removes only the first pending event of the type. Events queued directly, such as touches
     * and editor events, are never deduplicated.
     */
    private void removeDuplicateEvents(Type eventType) {

        Event dupEvent = null;
        for (Event event : mEventQueue) {
            if (event.getType()==eventType) {
                dupEvent = event;
                break;
            }
        }
        if (dupEvent != null)
            mEventQueue.remove(dupEvent);
    }

    /**
     * Queues one tick for the coming update, then posts the timer message with no delay; its
     * handler queues the next tick and reschedules. While paused nothing starts, and resume()
     * calls this again.
     */
    private void startTimerEvent(int type) {
        if (!mPaused) {
            if (mEventQueue != null) {
                // this puts it before the real update
                if (type == 10)
                    addEvent(Type.TIME_CHANGE_SECOND);
                else
                    addEvent(Type.FRAME);
            }
            mHandler.sendEmptyMessage(type);
        }
    }

    /**
     * Flags stay set so resume() can restart the same timers.
     */
    public void pause() {
        if (!mPaused) {
            mPaused = true;
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * This queues nothing unless the minute, hour, day or 24-hour setting changed since the last
     * check.
     */
    public void timeChanged() {
        if (mEventQueue != null)
            addEvent(Type.TIME_CHANGE_MINUTE);
    }

    /**
     * Each tick reschedules only while its flag is set, so clearing the flag ends the loop.
     * Returns true to mark the message handled.
     */
    @Override
    public boolean handleMessage(Message msg) {
        long nextTime;

        switch(msg.what) {
            // seconds timer
            case 10:
                if (mHaveSecondSubscriber) {
                    long time = System.currentTimeMillis();
                    addEvent(Type.TIME_CHANGE_SECOND);

                    // This aligns the next tick to a whole second: at 12,345,678 ms the remainder
                    // is 678, so the delay is 322 ms. Below 1 fps the interval becomes one frame,
                    // e.g. 0.5 fps gives 2000 ms.
                    nextTime = 1000 - time % 1000;
                    if (mFramesPerSecond < 1) {
                        nextTime = (long)((1.f/mFramesPerSecond) * 1000.0f);
                    }
                    mHandler.sendEmptyMessageDelayed(10, nextTime);
                }
                break;

            // frame timer
            case 11:
                if (mHaveFrameSubscriber) {
                    addEvent(Type.FRAME);

                    // The cast truncates: 30 fps gives 33 ms.
                    nextTime = (long)(1000.0f / mFramesPerSecond);
                    mHandler.sendEmptyMessageDelayed(11, nextTime);
                }
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Restarts the timers of the current second and frame subscribers after pause().
     */
    public void resume() {
        if (mPaused) {
            mPaused = false;
            if (mHaveSecondSubscriber) {
                startTimerEvent(10);
            }
            if (mHaveFrameSubscriber) {
                startTimerEvent(11);
            }
            // the minute may have changed while paused
            timeChanged();
        }
    }

    /**
     * x and y are in face coordinates; touch types: 0 = down, 1 = cancel, 2 = complete.
     */
    public void touchEvent(float x, float y, int touchType) {
        if (mEventQueue != null) {
            // Touches bypass dedup, so each one reaches subscribers in order.
            mEventQueue.add(new TouchEvent(x, y, touchType));
            mEngine.requestRedraw();
        }
    }

    public void peekLocationUpdate(Rect location) {
        // Copied so the caller's later changes do not reach events. It is stored even before
        // init(), so a later PEEK_LOCATION subscriber gets it.
        mPeekLocation = new Rect(location);
        if (mEventQueue != null)
            addEvent(Type.PEEK_LOCATION);
    }

    /**
     * Keeps the latest data of its kind, so new subscribers get it too, and queues it for the
     * current ones.
     */
    public void complicationDataUpdate(com.motorola.loop.data.complications.ComplicationData data) {
        switch (data.getType()) {
            case NOTIFICATION:
                mNotificationData = data;
                break;
            case CALENDAR:
                mCalendarData = data;
                break;
            case WEATHER:
                mWeatherData = data;
                break;
            case BODYDATA:
                mBodyData = data;
                break;
            case PERMISSION:
                mPermissionData = data;
                break;
        }
        if (mEventQueue != null) {
            // The event type comes from the data's own type. Kinds not stored above still queue
            // their type.
            addEvent(data.getType().getEventType());
            mEngine.requestRedraw();
        }
    }

    /**
     * Slot 1 is the left dial, 2 the center one and 3 the right one.
     */
    public void dialDataUpdate(int slotId,
            android.support.wearable.complications.ComplicationData data) {
        Type type = slotId == 1 ? Type.LEFT_DIAL : (slotId == 2 ? Type.CENTER_DIAL
                : (slotId == 3 ? Type.RIGHT_DIAL : Type.NONE));
        if (type == Type.NONE) {
            return;
        }
        // Null data is stored too, and addEvent then queues nothing for that slot.
        mDialData.put(type, data);
        if (mEventQueue != null)
            addEvent(type);
    }

    public void overlayColorUpdate(int color, float alpha) {
        // New OVERLAY_COLOR subscribers get no immediate event, so they see the color only at the
        // next call here.
        mOverlayColor = color;
        mOverlayAlpha = alpha;
        if (mEventQueue != null)
            addEvent(Type.OVERLAY_COLOR);
    }

    public void setWatchFaceTexture(String type, String fileName, Bitmap bitmap, Runnable runnable) {
        if (mEventQueue != null) {
            // Editor changes go through the queue so the Engine applies them inside update(),
            // after subscribers have seen the event.
            mEventQueue.add(new SetTextureEvent(type, fileName, bitmap, runnable));
            mEngine.requestRedraw();
        }
    }

    /**
     * Runs for every delivered event. The casts rely on these types being built by SetTextureEvent
     * and SetParamEvent, as this class does.
     */
    private void handleEditorEvent(Event event) {
        switch (event.getType()) {
        case SET_TEXTURE:
            SetTextureEvent e = (SetTextureEvent) event;
            mEngine.setWatchFaceTexture(e.getActorType(), e.getFileName(), e.getBitmap(), e.getRunnable());
            mEngine.requestRedraw();
            break;
        case SET_PARAM:
        {
            SetParamEvent spe = (SetParamEvent) event;
            mEngine.setWatchFaceParam(spe.getActorType(), spe.getName(), spe.getValue(), spe.getColor(), spe.getVisible());
            mEngine.requestRedraw();
            break;
        }
        case SET_VECTOR:
        {
            SetParamEvent spe = (SetParamEvent) event;
            mEngine.setWatchFaceParam(spe.getActorType(), spe.getName(), spe.getVector());
            mEngine.requestRedraw();
            break;
        }
        default:
            break;
        }

    }

    public void setParam(String type, String name, int value, int color, boolean visible) {
        if (mEventQueue != null) {
            mEventQueue.add(new SetParamEvent(type, name, value, color, visible));
            mEngine.requestRedraw();
        }
    }

    public void setParam(String type, String name, float[] vector) {
        if (mEventQueue != null) {
            mEventQueue.add(new SetParamEvent(type, name, vector));
            mEngine.requestRedraw();
        }
    }

    private class SubscribeRequest {
        public Actor actor;
        public Type eventType;
        public boolean subscribe;

        public SubscribeRequest(Type type, Actor actor, boolean subscribe) {
            this.actor = actor;
            this.eventType = type;
            this.subscribe = subscribe;
        }
    }
}
