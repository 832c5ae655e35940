/*
 * Mutable record for one selectable touch target, either a third-party app or a built-in
 * complication. toString returns name, which ArrayAdapter displays as the row label.
 */
package com.motorola.loop.touchTargets;

import android.content.Intent;

import com.motorola.loop.Constants;

public class TouchTargetPkgInfo {
    public String name;
    /**
     * The constructor always overwrites this -1 default.
     */
    public int nameResId=-1;
    public String packageName;
    /**
     * Not set by the constructor, so it stays null until assigned.
     */
    public Intent launchIntent;
    public int menuResId;
    public int dialResId;
    public Constants.Complication compType;

    public TouchTargetPkgInfo(String name,int nameResId, String packageName,int menuResId,int dialResId, Constants.Complication compType) {
        this.name = name;
        this.nameResId = nameResId;
        this.packageName = packageName;
        this.menuResId = menuResId;
        this.dialResId = dialResId;
        this.compType = compType;
    }

    @Override
    public String toString(){
        return name;
    }
}
