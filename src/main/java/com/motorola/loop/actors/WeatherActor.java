/*
 * Shows the current temperature and a weather icon in a touchable complication, using the touch
 * highlight behaviour of its parent. initModel builds the bg, text_value, icon and icon_error
 * models from their layout ids. init records the context, subscribes to WEATHER and picks
 * Fahrenheit or Celsius. Each WEATHER event then rewrites the text and icons according to the
 * data's status. A touch either requests the fine location permission through an activity or
 * switches the watch face into weather mode, passing the temperature scale.
 */
package com.motorola.loop.actors;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import com.motorola.loop.WatchFace;
import com.motorola.loop.data.complications.ComplicationData;
import com.motorola.loop.data.complications.WeatherComplicationData;
import com.motorola.loop.events.Event;
import com.motorola.loop.events.TouchEvent;
import com.motorola.loop.events.WeatherEvent;
import com.motorola.loop.models.BitmapModel;
import com.motorola.loop.models.Model;
import com.motorola.loop.models.TextModel;
import com.motorola.loop.utils.AppUtil;
import com.motorola.loop.utils.Resources;

import java.util.Locale;

/**
 * An actor that can be touched and shows feedback, and accepts weather updates
 *
 * Example json usage:
 * {
 *      "actors" :
 *      [
 *          {
 *              "name" : "com.motorola.loop.actors.WeatherActor",
 *              "params" :
 *              {
 *                  "touch_radius" : "65",
 *              },
 *              "models" :
 *              [
 *                  {
 *                      "name" : "highlight",
 *                      "inst" : "1",
 *                      "type" : "image",
 *                      "params" :
 *                      {
 *                          "image_file" : "window_left_triangle.png",
 *                          "scale" : "15",
 *                      }
 *                      "mode" :
 *                      [
 *                          {
 *                              "name" : "analog",
 *                              "params" :
 *                              {
 *                                  "x" : "-51",
 *                                  "y" : "0",
 *                              }
 *                          },
 *                      ],
 *                  },
 *                  {
 *                      "name" : "bg",
 *                      "inst" : "1",
 *                      "type" : "circle_mask",
 *                      "params" :
 *                      {
 *                          "radius" : "65",
 *                          "width" : "130",
 *                          "height" : "130",
 *                          "color" : "#d3000000",
 *                      }
 *                      "mode" :
 *                      [
 *                          {
 *                              "name" : "analog",
 *                              "params" :
 *                              {
 *                                  "x" : "-51",
 *                                  "y" : "0",
 *                              }
 *                          },
 *                      ],
 *                  },
 *              ],
 *          },
 *      ],
 * }
 */
public class WeatherActor extends ComplicationTouchActor {

    /**
     * Scale name shown to weather mode; only the exact string Celsius makes update convert, any
     * other value shows the raw reading.
     */
    protected String mTempScale = "";
    private Context mContext;

    /**
     * First entry of the icon table, shown before weather arrives and again on status 1.
     */
    private static final int DEFAULT_ICON_RES_ID = Resources.WEATHER_ICON_ARRAY[0];

    public WeatherActor() {
        setName("WeatherActor");
    }

    @Override
    public Actor createActor() {
        return new WeatherActor();
    }

    @Override
    public Model initModel(ActorParams.ModelParams modelParams, Context context, float defaultAlpha) {
        // Applies the weather_y layout value to the model's transform before the model is built;
        // every model id gets it.
        String y = modelParams.args.get("weather_y");
        ComplicationActor.adjustY(y, modelParams.transform);

        // Ids other than the four handled below return null.
        Model ret = null;
        if ("bg".equals(modelParams.id)) {
            ret = super.initModel(modelParams, context, defaultAlpha);
        } else if ("text_value".equals(modelParams.id)) {
            TextModel tmpModel = new TextModel(this);
            // The accent shader is set before init so the text model is built with it.
            modelParams.fragmentShaderFile = "shaders/fp_accent.txt";
            tmpModel.init(modelParams, context);
            // A layout color wins; the actor's color is only a fallback.
            if (!tmpModel.hasColor()) {
                tmpModel.setColor(mColor);
            }
            if (mBlend) {
                tmpModel.setAlpha(defaultAlpha);
            }
            // Placeholder until the first successful update.
            tmpModel.setText("--");
            tmpModel.loadTextures(mContext);
            ret = tmpModel;
        } else if ("icon".equals(modelParams.id)) {
            BitmapModel iconModel = new BitmapModel(this);
            iconModel.init(modelParams, context);
            iconModel.setBitmap(getDefaultBitmap());
            iconModel.loadTextures(mContext);
            ret = iconModel;
        } else if ("icon_error".equals(modelParams.id)) {
            BitmapModel iconModel = new BitmapModel(this);
            iconModel.init(modelParams, context);
            // No bitmap is set here, and every branch of update that changes the display calls
            // clearErrorIcon, so the permission error is shown through the icon model instead.
            ret = iconModel;
        }
        return ret;
    }

    @Override
    public void init(ActorParams actorParams, Context context, WatchFace watchFace) {
        // Assigned before super.init because initModel uses mContext for loadTextures and may run
        // during the parent's init.
        mContext = context;
        super.init(actorParams, context, watchFace);
        watchFace.subscribe(Event.Type.WEATHER, this);

        String loc = actorParams.args.get("location");
        // The location argument picks which slot of the watch face description holds the scale; a
        // missing or unknown location keeps the empty default.
        if ("left".equals(loc)) {
            mTempScale = watchFace.getDescription().left;
        } else if ("center".equals(loc)) {
            mTempScale = watchFace.getDescription().center;
        } else if ("right".equals(loc)) {
            mTempScale = watchFace.getDescription().right;
        }

        // Locale fallback: only Locale.US exactly gets Fahrenheit; every other locale gets
        // Celsius.
        if (mTempScale == null || mTempScale.isEmpty()) {
            if (Locale.getDefault().equals(Locale.US)) {
                mTempScale = "Fahrenheit";
            } else {
                mTempScale = "Celsius";
            }
        }
    }

    @Override
    public void update(Event event) {
        // The parent handles touch and frame events first; only WEATHER is handled here.
        super.update(event);

        switch (event.getType()) {
            case WEATHER:
                String val = "--";
                WeatherComplicationData data = ((WeatherEvent) event).getWeatherData();
                Bitmap bitmap = null;
                BitmapModel iconModel;
                // A null data object, and statuses other than success, 1 and 4, leave the display
                // as it was.
                if (data != null) {
                    int status = data.getStatus();
                    if (status == ComplicationData.STATUS_SUCCESS) {
                        Integer tmpInt = data.getCurrentTemperature();
                        Integer tmpIconInt = data.getWeatherIconId();
                        if (tmpInt != null) {
                            if (mTempScale.equals("Celsius")) {
                                // The reading is treated as Fahrenheit, and integer arithmetic
                                // truncates toward zero: 72 gives 40 * 5 / 9 = 22, and 0 gives
                                // -160 / 9 = -17.
                                val = Integer.toString((tmpInt.intValue() - 32) * 5 / 9) + "\u00B0";
                            } else {
                                val = Integer.toString(tmpInt.intValue()) + "\u00B0";
                            }
                        }
                        // The icon id indexes WEATHER_ICON_ARRAY directly; with no id the bitmap
                        // stays null and the icon is emptied.
                        if (tmpIconInt != null) {
                            bitmap = BitmapFactory.decodeResource(
                                    mContext.getResources(),
                                    Resources.WEATHER_ICON_ARRAY[tmpIconInt.intValue()]);
                        }
                        iconModel = (BitmapModel) getModel("icon");
                        iconModel.setBitmap(bitmap);
                        iconModel.loadTextures(mContext);
                        clearErrorIcon();
                        // setText skips the texture reload when the temperature has not changed.
                        setText(val);
                    } else if (status == 1) {
                        clearErrorIcon();
                        iconModel = (BitmapModel) getModel("icon");
                        iconModel.setBitmap(getDefaultBitmap());
                        iconModel.loadTextures(mContext);
                        TextModel model = (TextModel) getModel("text_value");
                        model.setText("--");
                        model.loadTextures(mContext);
                    } else if (status == 4) {
                        // permission error
                        if (!AppUtil.isRetailModeEnabled(mContext)) {
                            // Outside retail mode the temperature is blanked and the icon shows
                            // the permission error; in retail mode nothing changes.
                            clearErrorIcon();
                            clearText();
                            iconModel = (BitmapModel) getModel("icon");
                            iconModel.setBitmap(getPermissionErrorBitmap());
                            iconModel.loadTextures(mContext);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void handleTouch(TouchEvent event) {
        super.handleTouch(event);
        // Without the fine location permission, the touch only launches the permission request
        // activity; with it, the touch switches modes.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent("com.motorola.loop.watchface.ACTION_REQUEST_LOCATION_PERMISSION");
            // NEW_TASK is required to start an activity from a non-activity context such as the
            // application context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.getApplicationContext().startActivity(intent);
        } else {
            //change to weather mode.
            Bundle b = new Bundle();
            // Weather mode receives the scale under the key weather.
            b.putString("weather", mTempScale);
            getWatchFace().setMode("weather", b);
        }
    }

    public void setText(String text) {
        TextModel textModel = (TextModel) getModel("text_value");
        String oldText = textModel.getText();
        // Textures are reloaded only on change, and alpha is reset to fully opaque whenever the
        // text does change.
        if (!text.equals(oldText)) {
            textModel.setText(text);
            textModel.setAlpha(1f);
            textModel.loadTextures(mContext);
        }
    }

    private void clearText() {
        TextModel text = (TextModel) getModel("text_value");
        // A null text blanks the model, unlike the -- placeholder.
        text.setText(null);
        text.loadTextures(mContext);
    }

    private void clearErrorIcon() {
        BitmapModel errorIcon = (BitmapModel) getModel("icon_error");
        errorIcon.setBitmap(null);
        errorIcon.loadTextures(mContext);
    }

    private Bitmap getDefaultBitmap() {
        return BitmapFactory.decodeResource(
                mContext.getResources(), DEFAULT_ICON_RES_ID);
    }

    private Bitmap getPermissionErrorBitmap() {
        // Used for status 4 in update.
        return BitmapFactory.decodeResource(
                mContext.getResources(), Resources.WEATHER_ERROR[1]);
    }
}
