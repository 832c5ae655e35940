/*
 * Holds one navigation drawer action: a type code plus icon, selected-state and string resource
 * ids, fixed at construction and read through getters.
 */
package com.motorola.loop.ui.gallery;

/**
 * DrawerActionItem class representing a navigation drawer action item.
 */
public class DrawerActionItem {
  public static final String TAG = "LoopUI." + DrawerActionItem.class.getSimpleName();
  private final int mType;
  private final int mIconRes;
  private final int mStringRes;
  private final int mSelectRes;

  /**
   * The arguments run type, icon, select, string, so the string resource id must be passed last.
   */
  public DrawerActionItem(int type, int icon, int select, int stringRes) {
    mType = type;
    mStringRes = stringRes;
    mIconRes = icon;
    mSelectRes = select;
  }

  public static DrawerActionItem create(int type, int icon, int select, int stringRes) {
    return new DrawerActionItem(type, icon, select, stringRes);
  }

  public int getStringRes() {
    return mStringRes;
  }

  public int getIconRes() {
    return mIconRes;
  }

  public int getType() {
    return mType;
  }

  public int getSelectRes() {
    return mSelectRes;
  }
}
