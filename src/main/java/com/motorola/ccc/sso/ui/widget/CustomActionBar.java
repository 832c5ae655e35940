/*
 * Action bar view that inflates one layout holding a normal bar and a large header, and chooses
 * between them from a mode attribute and the current screen orientation. init reads the title and
 * mode from XML, looks up the child views, then applies the title, back button, menu button and
 * layout state. onConfigurationChanged reapplies the layout state only when the orientation has
 * changed. The options popup is built lazily by invalidateOptionsMenu, which asks the Listener to
 * fill it, and clicks on the back button, menu button and menu items are sent back to that same
 * Listener.
 */
package com.motorola.ccc.sso.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.motorola.ccc.cce.R;

/**
 * Custom action bar with a normal layout and a large layout, a back button and an options popup menu.
 */
@SuppressWarnings("deprecation")
public class CustomActionBar extends RelativeLayout implements View.OnClickListener,
        PopupMenu.OnMenuItemClickListener {

    /**
     * The log level is checked on each call rather than cached, so turning verbose logging on for
     * this tag takes effect without recreating the view.
     */
    private static boolean VERBOSE() {
        return Log.isLoggable("CustomActionBar", Log.VERBOSE);
    }

    private LinearLayout mNormalLayout;
    private LinearLayout mLargeLayout;
    private TextView mNormalLayoutTitle;
    private TextView mLargeLayoutTitle;
    private ImageButton mBackButton;
    private ImageButton mMenuButton;

    /**
     * Mode 0 always shows the normal layout; any other value shows the large layout in portrait,
     * and only mode 1 also copies the title into the large layout (see setTitle).
     */
    private int mMode = 0;

    /**
     * Orientation last applied, compared in onConfigurationChanged so that layout work is skipped
     * when it has not changed.
     */
    private int mOrientation = 0;

    private boolean mBackButtonEnabled = false;

    private Listener mListener;

    /**
     * Null until the first invalidateOptionsMenu call; after that the same popup is reused and
     * cleared on each later call.
     */
    private PopupMenu mPopupMenu;

    /**
     * Every call into the listener is guarded by a null check, so the bar works without one, but
     * then it builds no menu items and ignores back clicks.
     */
    public interface Listener {
        void onBackPressed();

        void onCreateOptionsMenu(Menu menu);

        boolean onOptionsItemSelected(MenuItem item);
    }

    public CustomActionBar(Context context) {
        this(context, null);
    }

    public CustomActionBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomActionBar(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        init(attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CustomActionBar(Context context, AttributeSet attrs, int style, int res) {
        super(context, attrs, style, res);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.CustomActionBar, 0, 0);
        String title = ta.getString(R.styleable.CustomActionBar_android_title);
        // A missing attribute falls back to mode 0, so the normal layout is shown.
        mMode = ta.getInt(R.styleable.CustomActionBar_motoid_actionBarMode, 0);
        ta.recycle();

        mOrientation = getOrientation();

        if (VERBOSE()) {
            Log.v("CustomActionBar", "title=\"" + title + "\" mode=" + mMode);
        }

        // Attaches the inflated children to this view, which is why the findViewById calls below
        // can find them.
        inflate(getContext(), R.layout.motoid_action_bar, this);

        mNormalLayout = (LinearLayout) findViewById(R.id.action_bar_normal);
        mLargeLayout = (LinearLayout) findViewById(R.id.action_bar_large);
        mNormalLayoutTitle = (TextView) findViewById(R.id.action_bar_normal_title);
        mLargeLayoutTitle = (TextView) findViewById(R.id.action_bar_large_title);
        mBackButton = (ImageButton) findViewById(R.id.action_bar_back);
        mMenuButton = (ImageButton) findViewById(R.id.action_bar_menu);

        // These calls need the views found above; the menu button starts hidden because mPopupMenu
        // is still null here.
        setTitle(title);
        setBackButtonEnabled(false);
        updateOptionsMenuButton();
        updateLayoutState();
    }

    /**
     * Re-syncs the bar height, the title size and which layout is visible with the current
     * resources; it runs from init and after an orientation change, when the dimension resources
     * can resolve to different values.
     */
    private void updateLayoutState() {
        Resources r = getResources();

        RelativeLayout.LayoutParams lp = (LayoutParams) mNormalLayout.getLayoutParams();
        if (lp != null) {
            int oldValue = lp.height;
            int newValue = r.getDimensionPixelSize(R.dimen.motoid_action_bar_normal_height);
            // The layout params are only reassigned when the height differs, because
            // setLayoutParams triggers a new layout pass.
            if (oldValue != newValue) {
                if (VERBOSE()) {
                    Log.v("CustomActionBar", "bar height: " + oldValue + " -> " + newValue);
                }
                lp.height = newValue;
                mNormalLayout.setLayoutParams(lp);
            }
        }

        boolean showNormalLayout = showNormalLayout();

        if (showNormalLayout) {
            // update the size of the normal title only
            float oldValue = mNormalLayoutTitle.getTextSize();
            // The dimension is read in pixels, so setTextSize must use COMPLEX_UNIT_PX; a 20px
            // value passed without a unit would be read as 20sp and scaled again.
            float newValue = r.getDimensionPixelSize(R.dimen.motoid_action_bar_normal_title_text_size);
            if (oldValue != newValue) {
                if (VERBOSE()) {
                    Log.v("CustomActionBar", "title size: " + oldValue + " -> " + newValue);
                }
                mNormalLayoutTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, newValue);
            }
        }

        // INVISIBLE rather than GONE keeps the title's space in the normal bar, so the back and
        // menu buttons keep their positions.
        mNormalLayoutTitle.setVisibility(showNormalLayout ? VISIBLE : INVISIBLE);
        // hide the background of the action bar when it is large
        mNormalLayout.setBackgroundColor(showNormalLayout ? StyleUtils.getPrimaryColor(r) : StyleUtils
                .getTransparentColor(r));
        mLargeLayout.setVisibility(showNormalLayout ? GONE : VISIBLE);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only orientation changes trigger an update; other configuration changes leave the bar as
        // it is.
        int tmp = getOrientation();
        if (mOrientation != tmp) {
            mOrientation = tmp;
            updateLayoutState();
        }
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public String getTitle() {
        // Reads the normal title, which setTitle always writes in every mode.
        return mNormalLayoutTitle.getText().toString();
    }

    public void setTitle(String title) {
        mNormalLayoutTitle.setText(title);
        // In any mode other than 1 the large title keeps whatever text it already had.
        if (mMode == 1) {
            mLargeLayoutTitle.setText(title);
        }
    }

    public void setBackButtonEnabled(boolean enabled) {
        mBackButtonEnabled = enabled;
        mBackButton.setVisibility(enabled ? VISIBLE : GONE);
        // The click listener is removed when the button is disabled, so onClick only receives back
        // clicks while it is enabled.
        mBackButton.setOnClickListener(!enabled ? null : this);
    }

    private void updateOptionsMenuButton() {
        // The button is hidden both before the menu is first built and when every item the
        // listener added is invisible.
        boolean enabled = mPopupMenu != null && mPopupMenu.getMenu().hasVisibleItems();
        mMenuButton.setVisibility(enabled ? VISIBLE : GONE);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void invalidateOptionsMenu() {

        if (VERBOSE()) {
            Log.v("CustomActionBar", "invalidateOptionsMenu()");
        }

        if (mPopupMenu == null) {
            mPopupMenu = Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT ?
                    new PopupMenu(getContext(),
                            findViewById(R.id.action_bar_menu_anchor), Gravity.END) :
                    new PopupMenu(getContext(),
                            findViewById(R.id.action_bar_menu_anchor));
            mPopupMenu.setOnMenuItemClickListener(this);
            // The menu button gets its click listener only here, so onClick can rely on mPopupMenu
            // existing when the menu button is clicked.
            mMenuButton.setOnClickListener(this);
        } else {
            // An open popup is dismissed before its items are cleared, so it never shows an empty
            // or half-rebuilt menu.
            mPopupMenu.dismiss();
            mPopupMenu.getMenu().clear();
        }

        if (mListener != null) {
            mListener.onCreateOptionsMenu(mPopupMenu.getMenu());
        }
        updateOptionsMenuButton();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.action_bar_back) {
            if (mListener != null) {
                mListener.onBackPressed();
            }
        } else if (id == R.id.action_bar_menu) {
            mPopupMenu.show();
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // With no listener the click is reported as not handled.
        return mListener != null ? mListener.onOptionsItemSelected(item) : false;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mPopupMenu != null) {
            // Closes a popup that is still open so it is not left showing after the bar leaves its
            // window.
            mPopupMenu.dismiss();
        }
    }

    /**
     * For example, mode 1 in portrait gives false (large layout), mode 1 in landscape gives true,
     * and mode 0 gives true in either orientation.
     */
    private boolean showNormalLayout() {
        return (mMode == 0) || (getOrientation() == Configuration.ORIENTATION_LANDSCAPE);
    }

    private int getOrientation() {
        return getResources().getConfiguration().orientation;
    }
}
