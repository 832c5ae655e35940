/*
 * Root of the card hierarchy: holds the context, id, type, animation resource, title and
 * description of a card, and leaves building the card's view to subclasses through
 * getCardContentsView. The getViewForLayout helpers inflate a layout resource for that purpose.
 */
package com.motorola.loop.cards;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base Card From which All cards extend
 *
 */
public abstract class BaseCard {
    public enum CardType {
        GENERIC(0), INFO(1);

        private final int mPriority;

        CardType(int priority) {
            mPriority = priority;
        }
    }

    protected static final Object sLock = new Object();

    protected int mId;
    protected Context mContext;
    protected CardType mType;
    protected int mAnimation;

    protected String mTitle;
    protected String mDesc;

    public BaseCard(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public int getAnimation() {
        return mAnimation;
    }

    public int getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDesc() {
        return mDesc;
    }

    public void setId(int id) {
        mId = id;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setDesc(String desc) {
        mDesc = desc;
    }

    public void setType(CardType type) {
        mType = type;
    }

    public void setAnimation(int animation) {
        mAnimation = animation;
    }

    public abstract View getCardContentsView(LayoutInflater inflater);

    /**
     * With a non-null viewGroup, LayoutInflater attaches the inflated layout to it and returns
     * viewGroup itself; with null it returns the unattached root of the layout.
     */
    public View getViewForLayout(LayoutInflater inflater, int layoutId, ViewGroup viewGroup) {
        return inflater.inflate(layoutId, viewGroup);
    }

    /**
     * Inflates without a parent, so the returned view is the layout's own root and the caller
     * decides where it is added.
     */
    public View getViewForLayout(LayoutInflater inflater, int layoutId) {
        return getViewForLayout(inflater, layoutId, null);
    }
}
