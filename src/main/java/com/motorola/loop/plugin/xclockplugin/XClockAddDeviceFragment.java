/*
 * Setup-screen fragment that tells the user to pair a watch through its companion app. newInstance
 * stores the product id in the arguments, onAttach takes the host activity as the listener, and
 * onCreate asks that listener for the Product. The framework calls onAttach before onCreate, so
 * mListener is already set when onCreate runs. onCreateView then fills the text, image and button
 * from that product.
 */
package com.motorola.loop.plugin.xclockplugin;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.loop.plugin.Product;
import com.motorola.loop.plugin.xclockplugin.products.XClockProduct;
import com.motorola.loop.setup.BaseAddDeviceFragment;

public class XClockAddDeviceFragment extends BaseAddDeviceFragment {

  private Product mProduct;

  public static BaseAddDeviceFragment newInstance(String productId) {
    XClockAddDeviceFragment fragment = new XClockAddDeviceFragment();
    Bundle args = new Bundle();
    args.putString("product", productId);
    fragment.setArguments(args);

    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      // The id that newInstance stored under "product" is resolved here; without arguments,
      // mProduct stays null.
      mProduct = mListener.getProduct(getArguments().getString("product"));
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_add_watch, container, false);
    Resources res = getResources();

    // This cast assumes the listener returned an XClockProduct; any other Product type fails here.
    String wearAppName = ((XClockProduct) mProduct).getWearAppName(getActivity().getApplicationContext());

    TextView pairText = (TextView) v.findViewById(R.id.pair_watch_desc);
    String text = res.getString(R.string.pair_watch_desc, wearAppName);
    pairText.setText(text);

    ImageView watchImage = (ImageView) v.findViewById(R.id.add_watch_image);
    watchImage.setImageResource(((XClockProduct) mProduct).getWearImageId(getActivity().getApplicationContext()));

    Button button = (Button) v.findViewById(R.id.button_gotowear);
    button.setText(res.getString(R.string.card_wear_action, wearAppName));
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        XClockProduct.launchWearApp(getActivity());
        // The host activity is finished after the launch, so going back does not return to this
        // setup screen.
        getActivity().finish();
      }
    });

    return v;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      // A host that does not implement the listener fails at once, and the cast error is rethrown
      // with the activity's name.
      mListener = (OnAddDeviceListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(
          activity.toString() + " must implement OnArticleSelectedListener");
    }
  }
}
