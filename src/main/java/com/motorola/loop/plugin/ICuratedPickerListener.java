/*
 * Callback a curated picker uses to report folder clicks and set the GL view's visibility.
 */
package com.motorola.loop.plugin;

public interface ICuratedPickerListener {
    void onFolderClick(String folder, int folderPosition);
    void setGLViewVisible(int visibility);
}
