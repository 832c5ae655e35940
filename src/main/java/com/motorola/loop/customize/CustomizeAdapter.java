/*
 * Feeds a WearableListView with the rows of a watch-face customization menu. Each row's label
 * comes from a string array, and its icon comes either from a TypedArray of drawable ids read at
 * the same position or from one shared drawable id. getItemViewType matches each label against
 * localized string resources to pick a type number, and onCreateViewHolder turns that number into
 * a holder class and layout. onBindViewHolder then branches on the holder's class and fills the
 * label, icon and state line from the WatchFaceDescription saved for mWatchFaceName. The holder
 * subclasses override setState to turn one boolean into their own icon and caption.
 */
package com.motorola.loop.customize;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.wearable.view.WearableListView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.loop.Constants;
import com.motorola.loop.WatchFaceDescription;
import com.motorola.targetnotif.R;

import java.util.Locale;

public class CustomizeAdapter extends WearableListView.Adapter {
    private static final String TAG = "CustomizeAdapter";
    private final Context mContext;
    private final LayoutInflater mInflater;
    /**
     * Null when the single-icon constructor was used; plain rows then show mIconId instead.
     */
    private TypedArray mIconDataset;
    String mWatchFaceName;
    int mIconId;
    /**
     * Chooses which slot of the description supplies the weather unit: 1 left, 2 center, 3 right.
     * Any other value, including the default 0, keeps the locale-based unit.
     */
    int mDial;
    private String[] mNameDataset;

    public CustomizeAdapter(Context context, String[] nameDataset, TypedArray iconDataset, String watchFaceName) {
        // Delegates with dial 0, so weather rows use the locale default unless the description
        // overrides it through another dial value.
        this(context, nameDataset, iconDataset, watchFaceName, 0);
    }

    public CustomizeAdapter(Context context, String[] nameDataset, TypedArray iconDataset, String watchFaceName, int dial) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        this.mNameDataset = nameDataset;
        this.mIconDataset = iconDataset;
        this.mWatchFaceName = watchFaceName;
        this.mDial = dial;
    }

    /**
     * Leaves mDial at 0 and mIconDataset null, so every single-line row shows the same icon,
     * iconId.
     */
    public CustomizeAdapter(Context context, String[] nameDataset, int iconId, String watchFaceName) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        this.mNameDataset = nameDataset;
        this.mIconId = iconId;
        this.mIconDataset = null;
        this.mWatchFaceName = watchFaceName;
    }

    @Override
    public WearableListView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type numbers come from getItemViewType: 1 date or dial row, 2 world clock, 3 number
        // style, 4 weather units, 5 second hand, 6 notification count, 7 style, 8 shortcut. Any
        // other value gets a plain ItemViewHolder. Types 3 and default use the single-line layout;
        // all others use the two-line layout that has a state text.
        return viewType == 1 ? new TwoLinesItemViewHolder(this.mInflater.inflate(R.layout.loop_setting_list_twolines_item, null)) : viewType == 2 ? new WorldClockViewHolder(this.mInflater.inflate(R.layout.loop_setting_list_twolines_item, null)) : viewType == 3 ? new NumberStyleViewHolder(this.mInflater.inflate(R.layout.loop_setting_list_item, null)) : viewType == 4 ? new WeatherItemViewHolder(this.mInflater.inflate(R.layout.loop_setting_list_twolines_item, null)) : viewType == 5 ? new SecondHandItemViewHolder(this.mInflater.inflate(R.layout.loop_setting_list_twolines_item, null)) : viewType == 6 ? new NotificationCountItemViewHolder(this.mInflater.inflate(R.layout.loop_setting_list_twolines_item, null)) : viewType == 7 ? new StyleItemViewHolder(this.mInflater.inflate(R.layout.loop_setting_list_twolines_item, null)) : viewType == 8 ? new ShortcutItemViewHolder(this.mInflater.inflate(R.layout.loop_setting_list_twolines_item, null)) : new ItemViewHolder(this.mInflater.inflate(R.layout.loop_setting_list_item, null));
    }

    @Override
    public int getItemViewType(int position) {
        Resources res = this.mContext.getResources();
        String name = this.mNameDataset[position];
        // Precedence is ((date label and face is neither dials3 nor dials4) or a dial label) ? 1 :
        // (clock label ? 2 : chain). For example, a customize_date label on "dials3" fails the
        // first test, is not a clock label, matches nothing in the chain and gets 0. Labels are
        // compared with localized resources, so the name array must come from the same resources.
        return  (name.equals(res.getString(R.string.customize_day_date)) || name.equals(res.getString(R.string.customize_date))) && !"dials3".equals(this.mWatchFaceName) && !"dials4".equals(this.mWatchFaceName) || (name.equals(res.getString(R.string.customize_left_dial)) || (name.equals(res.getString(R.string.customize_right_dial)) || name.equals(res.getString(R.string.customize_bottom_dial)))) ? 1 : !(this.mNameDataset[position].equals(res.getString(R.string.customize_clock_1)) || name.equals(res.getString(R.string.customize_clock_2))) ? name.equals(res.getString(R.string.customize_number_style)) ? 3 : name.equals(res.getString(R.string.customize_weather_units)) ? 4 : name.equals(res.getString(R.string.customize_second_hand)) ? 5 : name.equals(res.getString(R.string.customize_notification_count)) ? 6 : name.equals(res.getString(R.string.customize_style)) ? 7 : name.equals(res.getString(R.string.customize_shortcut)) ? 8 : 0 : 2;
    }

    @Override
    public void onBindViewHolder(WearableListView.ViewHolder holder, int position) {
        // Never reassigned, so the shortcut row's state reduces to whether desc.date equals
        // Constants.Date.SHOW.
        boolean showDate = true;
        // Reloaded on every bind, so each row reflects the settings saved at the moment it is
        // bound.
        WatchFaceDescription desc = WatchFaceDescription.loadWatchFaceDescription(this.mContext, this.mWatchFaceName);
        // Weather and SecondHand holders, and SecondHand's own subclasses, are all
        // TwoLinesItemViewHolder. The more specific checks must therefore come first inside this
        // branch, and only a plain two-line holder reaches the last else.
        if (holder instanceof TwoLinesItemViewHolder) {
            if (holder instanceof WeatherItemViewHolder) {
                WeatherItemViewHolder itemHolder = (WeatherItemViewHolder) holder;
                String unit = Locale.getDefault().equals(Locale.US) ? "Fahrenheit" : "Celsius";
                // For example, with mDial 2 and desc.center "Celsius", the row shows Celsius even
                // under Locale.US.
                switch (this.mDial) {
                    case 1:
                        unit = desc.left;
                        break;
                    case 2:
                        unit = desc.center;
                        break;
                    case 3:
                        unit = desc.right;
                        break;
                }
                // A missing or empty slot falls back to the locale rule: Fahrenheit for exactly
                // Locale.US, Celsius for every other locale.
                if (unit == null || unit.isEmpty()) {
                    unit = Locale.getDefault().equals(Locale.US) ? "Fahrenheit" : "Celsius";
                }
                itemHolder.setName(this.mNameDataset[position]);
                // Case-insensitive; any unit text other than fahrenheit is shown as Celsius.
                itemHolder.setState("Fahrenheit".equalsIgnoreCase(unit), this.mContext);
                itemHolder.setImage(this.mIconDataset.getResourceId(position, -1));
            } else if (holder instanceof SecondHandItemViewHolder) {
                SecondHandItemViewHolder itemHolder = (SecondHandItemViewHolder) holder;
                itemHolder.setImage(this.mIconDataset.getResourceId(position, -1));
                itemHolder.setName(this.mNameDataset[position]);
                // The subclasses of SecondHandItemViewHolder are tested here because they share
                // its cast. A plain second-hand row falls to the sweepSecond else.
                if (holder instanceof NotificationCountItemViewHolder) {
                    itemHolder.setState(desc.notificationCount, this.mContext);
                } else if (holder instanceof StyleItemViewHolder) {
                    itemHolder.setState(desc.analog, this.mContext);
                } else if (holder instanceof ShortcutItemViewHolder) {
                    itemHolder.setState(desc.date != Constants.Date.SHOW ? false : showDate, this.mContext);
                } else {
                    itemHolder.setState(desc.sweepSecond, this.mContext);
                }
            } else {
                TwoLinesItemViewHolder itemHolder = (TwoLinesItemViewHolder) holder;
                itemHolder.textView.setText(this.mNameDataset[position]);
                // On dials3 and dials4 the two-line row is a complication slot showing the slot's
                // app name and an icon. On other faces it acts as the date on/off toggle.
                if ("dials3".equals(desc.watchface) || "dials4".equals(desc.watchface)) {
                    itemHolder.setComplicationText(desc, position, this.mContext);
                    itemHolder.setImage(this.mIconDataset.getResourceId(position, -1));
                } else if (desc.date == Constants.Date.SHOW) {
                    itemHolder.setState(true, this.mContext);
                } else {
                    itemHolder.setState(false, this.mContext);
                }
            }
        } else if (holder.getClass().equals(WorldClockViewHolder.class)) {
            WorldClockViewHolder itemHolder = (WorldClockViewHolder) holder;
            itemHolder.textView.setText(this.mNameDataset[position]);
            itemHolder.imageView.setImageResource(R.drawable.ic_menu_world_clock);
            itemHolder.setState(this.mContext, this.mWatchFaceName);
        } else if (holder.getClass().equals(NumberStyleViewHolder.class)) {
            NumberStyleViewHolder itemHolder = (NumberStyleViewHolder) holder;
            itemHolder.textView.setText(this.mNameDataset[position]);
            itemHolder.setState(this.mContext, this.mWatchFaceName);
        } else {
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            itemHolder.textView.setText(this.mNameDataset[position]);
            // Null only for adapters made with the single-icon constructor.
            if (mIconDataset != null) {
                itemHolder.imageView.setImageResource(this.mIconDataset.getResourceId(position, -1));
            } else {
                itemHolder.imageView.setImageResource(this.mIconId);
            }
        }
        // Stores the bound position on the row view as an Integer tag, overwriting any tag from a
        // previous bind of the recycled view.
        holder.itemView.setTag(Integer.valueOf(position));
    }

    @Override
    public int getItemCount() {
        // The count comes from the names alone; icon lookups reuse the same index, so the icon
        // array must cover every name position.
        return this.mNameDataset.length;
    }

    /**
     * A true state shows the date icon and the uppercased day/date label. A false state shows the
     * start-run icon and the sport_start text.
     */
    public static class ShortcutItemViewHolder extends SecondHandItemViewHolder {
        public ShortcutItemViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void setState(boolean newState, Context context) {
            this.state = newState;
            Resources res = context.getResources();
            if (this.state) {
                setImage(R.drawable.ic_menu_date_on);
                setText(res.getString(R.string.customize_day_date).toUpperCase());
                return;
            }
            setImage(R.drawable.ic_menu_start_run);
            setText(res.getString(R.string.sport_start));
        }
    }

    /**
     * A true state means analog (recents icon, analog caption); false means digital.
     */
    public static class StyleItemViewHolder extends SecondHandItemViewHolder {
        public StyleItemViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void setState(boolean newState, Context context) {
            this.state = newState;
            Resources res = context.getResources();
            if (this.state) {
                setImage(R.drawable.ic_menu_recents);
                setText(res.getString(R.string.customize_analog));
                return;
            }
            setImage(R.drawable.ic_menu_digital_time);
            setText(res.getString(R.string.customize_digital));
        }
    }

    /**
     * Switches between the increment on/off icons, reusing the date on/off captions.
     */
    public static class NotificationCountItemViewHolder extends SecondHandItemViewHolder {
        public NotificationCountItemViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void setState(boolean newState, Context context) {
            this.state = newState;
            Resources res = context.getResources();
            if (this.state) {
                setImage(R.drawable.ic_menu_increment_on);
                setText(res.getString(R.string.customize_date_on));
                return;
            }
            setImage(R.drawable.ic_menu_increment_off);
            setText(res.getString(R.string.customize_date_off));
        }
    }

    /**
     * Changes only the caption; the icon stays whatever onBindViewHolder set through setImage.
     */
    public static class SecondHandItemViewHolder extends TwoLinesItemViewHolder {
        public SecondHandItemViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void setState(boolean newState, Context context) {
            this.state = newState;
            Resources res = context.getResources();
            if (this.state) {
                setText(res.getString(R.string.customize_date_on));
            } else {
                setText(res.getString(R.string.customize_date_off));
            }
        }
    }

    /**
     * A true state captions the row Fahrenheit, false Celsius; the icon is set separately by the
     * caller.
     */
    public static class WeatherItemViewHolder extends TwoLinesItemViewHolder {
        public WeatherItemViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void setState(boolean newState, Context context) {
            this.state = newState;
            Resources res = context.getResources();
            if (this.state) {
                setText(res.getString(R.string.customize_weather_fahrenheit));
            } else {
                setText(res.getString(R.string.customize_weather_celsius));
            }
        }
    }

    /**
     * Holds the name, icon and state views of the two-line layout. The boolean passed to setState
     * is kept so getState can report it later.
     */
    public static class TwoLinesItemViewHolder extends WearableListView.ViewHolder {
        private TextView textView;
        private ImageView imageView;
        private TextView stateView;
        protected boolean state;

        public TwoLinesItemViewHolder(View itemView) {
            super(itemView);
            this.textView = (TextView) itemView.findViewById(R.id.name);
            this.imageView = (ImageView) itemView.findViewById(R.id.icon);
            this.stateView = (TextView) itemView.findViewById(R.id.state);
        }

        public boolean getState() {
            return this.state;
        }

        /**
         * Default toggle, used for the date row: it switches both the icon and the caption between
         * the date on and off resources.
         */
        public void setState(boolean newState, Context context) {
            this.state = newState;
            Resources res = context.getResources();
            if (this.state) {
                this.imageView.setImageResource(R.drawable.ic_menu_date_on);
                this.stateView.setText(res.getString(R.string.customize_date_on));
            } else {
                this.imageView.setImageResource(R.drawable.ic_menu_date_off);
                this.stateView.setText(res.getString(R.string.customize_date_off));
            }
        }

        public void setName(String name) {
            this.textView.setText(name);
        }

        public void setText(String text) {
            this.stateView.setText(text);
        }

        /**
         * Positions 2, 3 and 4 map to the left, center and right slots. For example, position 3
         * with desc.center "weather" shows "WEATHER". Any other position, or a null slot name,
         * leaves the state text unchanged.
         */
        public void setComplicationText(WatchFaceDescription desc, int position, Context context) {
            String appName = null;
            switch (position) {
                case 2:
                    Constants.Complication leftComplication = desc.leftComplication;
                    appName = desc.left;
                    break;
                case 3:
                    Constants.Complication centerComplication = desc.centerComplication;
                    appName = desc.center;
                    break;
                case 4:
                    Constants.Complication rightComplication = desc.rightComplication;
                    appName = desc.right;
                    break;
            }
            if (appName != null) {
                this.stateView.setText(appName.toUpperCase());
            }
        }

        public void setImage(int resId) {
            this.imageView.setImageResource(resId);
        }
    }

    public static class ItemViewHolder extends WearableListView.ViewHolder {
        private TextView textView;
        private ImageView imageView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            this.textView = (TextView) itemView.findViewById(R.id.name);
            this.imageView = (ImageView) itemView.findViewById(R.id.icon);
        }
    }

    /**
     * Loads the description itself. A null numerals value or "roman" shows the roman icon; any
     * other value shows the arabic icon.
     */
    public static class NumberStyleViewHolder extends WearableListView.ViewHolder {
        public TextView textView;
        public ImageView imageView;

        public NumberStyleViewHolder(View itemView) {
            super(itemView);
            this.textView = (TextView) itemView.findViewById(R.id.name);
            this.imageView = (ImageView) itemView.findViewById(R.id.icon);
        }

        public void setState(Context context, String watchFaceName) {
            WatchFaceDescription desc = WatchFaceDescription.loadWatchFaceDescription(context, watchFaceName);
            if (desc.numerals == null || desc.numerals.equals("roman")) {
                this.imageView.setImageResource(R.drawable.ic_menu_numbers_roman);
            } else {
                this.imageView.setImageResource(R.drawable.ic_menu_numbers_arabic);
            }
        }
    }

    public static class WorldClockViewHolder extends WearableListView.ViewHolder {
        public TextView textView;
        public ImageView imageView;
        public TextView stateView;

        public WorldClockViewHolder(View itemView) {
            super(itemView);
            this.textView = (TextView) itemView.findViewById(R.id.name);
            this.imageView = (ImageView) itemView.findViewById(R.id.icon);
            this.stateView = (TextView) itemView.findViewById(R.id.state);
        }

        /**
         * Chooses the left or right slot by comparing the label already in textView with
         * customize_clock_1. The label must be set first, as onBindViewHolder does before calling
         * this.
         */
        public void setState(Context context, String watchFaceName) {
            WatchFaceDescription desc = WatchFaceDescription.loadWatchFaceDescription(context, watchFaceName);
            if (this.textView.getText().equals(context.getString(R.string.customize_clock_1))) {
                this.stateView.setText(desc.left);
            } else {
                this.stateView.setText(desc.right);
            }
        }
    }
}
