/*
 * Shows one device page in a horizontal carousel. create stores the device in the fragment
 * arguments, onCreate reads it back, and onCreateView shows the product image and gives the views
 * transition names keyed by the device id. The pager host passes scroll progress to onPageScrolled
 * to scale the page; this works only after onCreateView has set mContainer. Tapping the page hands
 * the device and both image views to the listener's goToDetail for a shared-element transition.
 */
package com.motorola.loop.ui.gallery;

import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.motorola.loop.R;
import com.motorola.loop.plugin.Device;
import com.motorola.loop.plugin.Product;
import com.motorola.loop.plugin.manager.PluginManager;

public class ScreenSlidePageFragment extends Fragment {
    private final PluginManager mPluginManager = PluginManager.get();

    private Device mDevice;
    private ImageView mImage;
    private View mContainer;
    private ScreenSlidePageListener mListener;

    /**
     * The fragment must be built with this factory so that getArguments holds the device. The
     * device must be Serializable to go into the Bundle.
     */
    public static ScreenSlidePageFragment create(Device device) {
        ScreenSlidePageFragment fragment = new ScreenSlidePageFragment();
        Bundle args = new Bundle();
        args.putSerializable("device", device);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The framework keeps the arguments when it recreates the fragment, so the device survives
        // a configuration change.
        mDevice = (Device) getArguments().getSerializable("device");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_pager_product, container, false);
        final ImageView imageBG = (ImageView) rootView.findViewById(com.motorola.targetnotif.R.id.device_image_bg);
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap is forwarded only when the image is fully opaque (alpha exactly 1) and a
                // listener is set, so a page that is partly faded ignores taps.
                if (mImage != null && mImage.getAlpha() == 1f && mListener != null) {
                    mListener.goToDetail(mDevice, mImage, imageBG);
                }
            }
        });

        mContainer = rootView.findViewById(com.motorola.targetnotif.R.id.device_container);

        // The product is used without a null check, so every device shown here must map to a
        // product.
        Product p = mPluginManager.getProductForDevice(mDevice);
        mImage = (ImageView) rootView.findViewById(R.id.device_image);
        mImage.setImageResource(p.getImageId(mDevice));
        mImage.setContentDescription(p.getFriendlyName(getActivity()));
        // Transition names need API 21. Adding the device id gives each page unique names, so the
        // detail screen can match the right pair of views.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mImage.setTransitionName("PRODUCT_IMAGE" + mDevice._id);
            imageBG.setTransitionName("PRODUCT_IMAGE_BG" + mDevice._id);
        }

        return rootView;
    }

    /**
     * Scales the page container between 0.5 for a page at rest off centre and 1 for the centred
     * page. Example: for the current page at offset 0.3, the scale is 0.5 + 0.5 × 0.7 = 0.85. For
     * the page one to the left (currentPosition − position = 1) at offset −0.4, it is 0.5 + 0.5 ×
     * 0.4 = 0.7. Pages further away stay at 0.5.
     */
    public void onPageScrolled(int position, int currentPosition, float positionOffset) {
        float devicePartialScale = 0.5f;
        float infoPartialAlpha = 0.2f;

        if (position == currentPosition) {
            devicePartialScale += (1 - devicePartialScale) * (1 - Math.abs(positionOffset));
            infoPartialAlpha += (1 - infoPartialAlpha) * (1 - Math.abs(positionOffset));
        } else if (currentPosition - position == 1 && positionOffset < 0) {
            devicePartialScale += (1 - devicePartialScale) * (-positionOffset);
            infoPartialAlpha += (1 - infoPartialAlpha) * (-positionOffset);
        } else if (currentPosition - position == -1 && positionOffset > 0) {
            devicePartialScale += (1 - devicePartialScale) * positionOffset;
            infoPartialAlpha += (1 - infoPartialAlpha) * positionOffset;
        }

        // The same factor is applied to both axes so the page keeps its aspect ratio.
        mContainer.setScaleX(devicePartialScale);
        mContainer.setScaleY(devicePartialScale);
    }

    public void setListener(ScreenSlidePageListener listener) {
        mListener = listener;
    }

    /**
     * Implemented by the host so it can open a device's detail screen using the two views passed
     * in as shared elements.
     */
    public interface ScreenSlidePageListener {
        void goToDetail(Device d, View transitionDevice, View transitionBg);
    }
}
