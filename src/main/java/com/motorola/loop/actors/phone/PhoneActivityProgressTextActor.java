package com.motorola.loop.actors.phone;

import android.content.Context;

import com.motorola.loop.Constants;
import com.motorola.loop.WatchFace;
import com.motorola.loop.actors.ActivityProgressTextActor;
import com.motorola.loop.actors.Actor;
import com.motorola.loop.events.Event;
import com.motorola.loop.models.TextModel;
import com.motorola.loop.utils.Resources;

/**
 * Activity progress text actor.
 *
 * This progress text activity used for displaying appropriate information for activity
 * tracking properties
 */
public class PhoneActivityProgressTextActor extends ActivityProgressTextActor {
    /**
     * Constructs a new PhoneActivityProgressTextActor.
     */
    public PhoneActivityProgressTextActor() {
        super();
        // Named after ActivityProgressTextActor, not this class, so it carries the generic actor's
        // name.
        setName(ActivityProgressTextActor.class.getSimpleName());
    }

    /**
     * Specialize the generic actor giving it specific functionality.
     *
     * @see Actor#createActor()
     */
    @Override
    public Actor createActor() {
        return new PhoneActivityProgressTextActor();
    }

    /**
     * Sets correct progress texture as per user preference
     *
     */
    @Override
    public void init(ActorParams ac, Context c, WatchFace wf) {
        super.init(ac, c, wf);

        String progress = "";
        Constants.Complication comp = wf.getDescription().leftComplication;
        // Fixed sample values per complication; they match the texts set by
        // PhoneStepsComplicationActor, PhoneHeartActivityComplicationActor and
        // PhoneCaloriesComplicationActor.
        switch (comp) {
            case STEPS:
                progress = "4,282";
                break;

            case HEART_ACTIVITY:
                progress = "9" + c.getString(Resources.minute_abbr);
                break;

            case CALORIES:
                progress = "892";
                break;

            case NONE:
               // NONE and any other value disable the actor, but the text model below is still
               // updated.
               default:
                mEnabled = false;
                break;
        }

        // When no "text_value" model exists, the text is left unset.
        TextModel tm = (TextModel) getModel("text_value");
        if (tm != null) {
            tm.setText(progress);
            tm.loadTextures(c);
            setModelPositions();
        }
        // After this no event reaches the actor, so the fixed text set above stays.
        getWatchFace().unsubscribe(Event.Type.ALL, this);
    }
}
