/*
 * Callback contract an editor uses toward its host: starting or finishing the editor, sharing,
 * pushing a whole description or single parameters, colors and textures to the watch face, and
 * reaching the proxy client and GL view.
 */
package com.motorola.loop.plugin;

import android.content.Context;
import android.graphics.Bitmap;

import com.motorola.loop.MotoProxyClient;
import com.motorola.loop.MyGLSurfaceView;
import com.motorola.loop.WatchFaceDescription;

public interface IWatchFaceSettingListener {
    boolean finishEditorFragment();

    void onShareButtonClickListener();

    void updateWatchFace(WatchFaceDescription mConfigDescription);

    void updateDialogHandlers(Context context, String watchFace, String paramType);

    MotoProxyClient getMotoProxyClient();

    void setWatchFaceParam(String name, String param, int intParam, int channel, boolean close);

    void setWatchFaceParam(String name, String param, float[] vec4f);

    void setWatchFaceTexture(String name, String param, Bitmap bmp);

    void startEditorFragment();

    void sendOverlayColorUpdate(int color, float v);

    MyGLSurfaceView getGLView();
}
