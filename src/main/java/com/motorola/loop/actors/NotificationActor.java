/*
 * Draws a notification complication from a background model and an icon model. On each
 * notification update event, the icon's bitmap is replaced and its textures are reloaded.
 */
package com.motorola.loop.actors;

import android.content.Context;
import android.graphics.Bitmap;

import com.motorola.loop.WatchFace;
import com.motorola.loop.data.complications.NotifComplicationData;
import com.motorola.loop.events.Event;
import com.motorola.loop.events.NotificationUpdateEvent;
import com.motorola.loop.models.BitmapModel;
import com.motorola.loop.models.Model;
import com.motorola.loop.utils.Log;

public class NotificationActor extends ModelActor {

    protected Context mContext;

    public NotificationActor() {
        setName("NotificationActor");
    }

    @Override
    public Actor createActor() {
        return new NotificationActor();
    }

    @Override
    public Model initModel(ActorParams.ModelParams params, Context context, float blendAlpha) {
        Model model = null;
        if ("bg".equals(params.id)) {
            model = super.initModel(params, context, blendAlpha);
        } else if ("icon".equals(params.id)) {
            model = new BitmapModel(this);
            model.init(params, context);
            model.setColor(mColor);

        }
        return model;
    }

    @Override
    public void init(ActorParams params, Context context, WatchFace watchFace) {
        // Kept so the icon texture can be reloaded on updates.
        mContext = context;
        super.init(params, context, watchFace);

        watchFace.subscribe(Event.Type.NOTIFICATION_UPDATE, this);
    }

    @Override
    public void update(Event event) {
        switch (event.getType()) {
            case NOTIFICATION_UPDATE:
                NotifComplicationData data = ((NotificationUpdateEvent) event).getData();
                // Updates without data are ignored; otherwise the icon takes the new bitmap and
                // its textures are reloaded so the change shows.
                if (data != null) {
                    Bitmap bitmap = data.getBitmap();
                    Log.d("NotificationActor", "icon bitmap: " + bitmap);
                    BitmapModel model = (BitmapModel)getModel("icon");
                    model.setBitmap(bitmap);
                    model.loadTextures(mContext);
                }
                break;

            default:
                /* ignore */
                break;
        }
    }
}
