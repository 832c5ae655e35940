/*
 * A model actor that recolours and fades its first model when overlay colour events arrive. It
 * writes the resulting accent colour and blend alpha back to the face's XML config, but only after
 * at least one such event has been received.
 */
package com.motorola.loop.actors;

import android.content.Context;

import com.motorola.loop.WatchFace;
import com.motorola.loop.events.Event;
import com.motorola.loop.events.OverlayColorEvent;
import com.motorola.loop.utils.ConfigEditorUtils;

public class OverlayActor extends ModelActor {
    /**
     * -1 marks that no overlay colour event has arrived yet; saveXMLConfig writes nothing while it
     * holds this value.
     */
    private float mNewAlpha = -1F;

    private String mTypeString;

    public OverlayActor() {
        setName("OverlayActor");
    }

    @Override
    public Actor createActor() {
        return new OverlayActor();
    }

    @Override
    public void init(Actor.ActorParams params, Context context, WatchFace watchFace) {
        super.init(params, context, watchFace);
        getWatchFace().subscribe(Event.Type.OVERLAY_COLOR, this);

        mTypeString = params.args.get("type");
    }

    @Override
    public void update(Event event) {
        switch (event.getType()) {
            case OVERLAY_COLOR:
                mAccentColor1 = ((OverlayColorEvent)event).getColor();
                mColor.setColor(Color.colorIntToArray(mAccentColor1));
                // Only the first model is recoloured; mModels.get(0) throws if the actor was
                // configured with no models.
                mModels.get(0).setColor(mColor);

                mNewAlpha = ((OverlayColorEvent)event).getAlpha();
                setAlpha(mNewAlpha);
        }
    }

    @Override
    public void saveXMLConfig(Context context) {
        ConfigEditorUtils editor = getWatchFace().getConfigEditor();
        if (mNewAlpha != -1F) {
            editor.updateValueXml(getWatchFace().getRootDir(), context, this.getName(),
                    null, null, "accent_color1",
                    Integer.toHexString(mAccentColor1));
            editor.updateValueXml(getWatchFace().getRootDir(), context, this.getName(), null,
                    null, "blend_alpha", String.valueOf(mNewAlpha));
        }
    }
}
