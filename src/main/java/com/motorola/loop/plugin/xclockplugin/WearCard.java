/*
 * Builds an info card that links to a companion app. A factory sets the card id and title, and
 * getCardContentsView inflates the layout, writes the title and wires the click handlers. When the
 * title equals "ticwear", ignoring case, the card swaps the icon and hides the two other app
 * entries. Otherwise those entries open an installed app and a store page.
 */
package com.motorola.loop.plugin.xclockplugin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.loop.cards.BaseCard;
import com.motorola.loop.cards.BaseDeviceDetailCard;
import com.motorola.loop.plugin.xclockplugin.products.XClockProduct;

public class WearCard extends BaseDeviceDetailCard {

  private static final String TAG = "LoopUI." + WearCard.class.getSimpleName();

  protected View mCardView;
  private String mTitle;

  /**
   * The constructor is protected, so this factory is the way to get a card with both its id and
   * the title that later decides the layout.
   */
  public static WearCard getInstance(Context appContext, int id, String title) {
    WearCard thisInstance = new WearCard(appContext);
    thisInstance.setId(id);
    thisInstance.mTitle = title;

    return thisInstance;
  }

  protected WearCard(Context appContext) {
    super(appContext);
    setType(BaseCard.CardType.INFO);
  }

  @Override
  public View getCardContentsView(LayoutInflater inflater) {
    // A fresh view is inflated on every call, so the listeners and visibility are set again on
    // each new view.
    mCardView = getViewForLayout(inflater, R.layout.card_related_apps);

    TextView cardTitle = (TextView) mCardView.findViewById(R.id.wearapp_title);
    cardTitle.setText(mTitle);

    mCardView.findViewById(R.id.wear_app).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        XClockProduct.launchWearApp(mContext);
      }
    });

    View motobody = mCardView.findViewById(R.id.motobody_app);
    View playstore = mCardView.findViewById(R.id.playstore_app);
    if ("ticwear".equalsIgnoreCase(mTitle)) {
      ImageView motoTicwearIcon = (ImageView) mCardView.findViewById(R.id.wearapp_image);
      motoTicwearIcon.setImageResource(R.drawable.ic_rel_ticwear);

      motobody.setVisibility(View.GONE);
      playstore.setVisibility(View.GONE);
    } else {
      motobody.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          XClockProduct.launchApp(mContext, "com.motorola.omni", mContext
              .getResources().getString(R.string.card_title_moto_body),
              null);
        }
      });

      playstore.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent intent = new Intent(Intent.ACTION_VIEW,
              Uri.parse("https://play.google.com/store/apps/collection/promotion_collections_android_wear"));
          // Starting an activity from a context that is not an Activity requires this flag, and
          // mContext may be such a context, since it comes from the constructor's appContext.
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          mContext.startActivity(intent);
        }
      });
    }

    return mCardView;
  }
}
