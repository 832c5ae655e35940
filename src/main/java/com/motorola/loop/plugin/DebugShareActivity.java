/*
 * Interactive tuning screen that composites a captured bitmap onto an angled bitmap using six
 * integer values: x, y and z offsets plus three rotations. Both bitmaps are read from static
 * fields of DeviceWatchSettingActivity. Buttons nudge a value by one and redraw at once, while
 * seek bars change a value during a drag and redraw when the drag ends. Every redraw goes through
 * prepBitmap, which also writes all six values to default shared preferences and refreshes the
 * text label. Those preferences are the state shared between the buttons, the bars and the next
 * launch.
 */
package com.motorola.loop.plugin;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.motorola.loop.R;

public class DebugShareActivity extends Activity {
    private final static String TAG = DebugShareActivity.class.getSimpleName();

    private ImageView mImageView;
    private TextView mTextView;

    private Button mX_UP;
    private Button mX_DOWN;

    private Button mY_UP;
    private Button mY_DOWN;

    private Button mZ_UP;
    private Button mZ_DOWN;

    private Button mRX_UP;
    private Button mRX_DOWN;

    private Button mRY_UP;
    private Button mRY_DOWN;

    private Button mRZ_UP;
    private Button mRZ_DOWN;

    private Bitmap mBitmap;
    private Bitmap mAngledBitmap;

    private SeekBar mSeekBar1;
    private SeekBar mSeekBar2;
    private SeekBar mSeekBar3;
    private SeekBar mSeekBar4;
    private SeekBar mSeekBar5;
    private SeekBar mSeekBar6;

    /**
     * Changes one value by one step and redraws, which saves all six values, then moves each bar
     * to the saved value plus 300. Because the bars share mSeekBarListener, each setProgress that
     * changes a position passes through onProgressChanged and writes the same value back to its
     * field. No second redraw happens, because redrawing from the bars is tied to
     * onStopTrackingTouch.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            int id = view.getId();
            if (id == R.id.x_up) {
                x++;
            } else if (id == R.id.x_down) {
                x--;
            } else if (id == R.id.y_up) {
                y++;
            } else if (id == R.id.y_down) {
                y--;
            } else if (id == R.id.z_up) {
                z++;
            } else if (id == R.id.z_down) {
                z--;
            } else if (id == R.id.rx_up) {
                rotateX++;
            } else if (id == R.id.rx_down) {
                rotateX--;
            } else if (id == R.id.ry_up) {
                rotateY++;
            } else if (id == R.id.ry_down) {
                rotateY--;
            } else if (id == R.id.rz_up) {
                rotateZ++;
            } else if (id == R.id.rz_down) {
                rotateZ--;
            }
            Bitmap b = prepBitmap(mBitmap);
            mImageView.setImageBitmap(b);

            mSeekBar1.setProgress(loadValue("x") + 300);
            mSeekBar2.setProgress(loadValue("y") + 300);
            mSeekBar3.setProgress(loadValue("z") + 300);
            mSeekBar4.setProgress(loadValue("rotateX") + 300);
            mSeekBar5.setProgress(loadValue("rotateY") + 300);
            mSeekBar6.setProgress(loadValue("rotateZ") + 300);
        }
    };

    /**
     * Bar positions 0..600 map to values -300..300 by subtracting 300; for example, position 260
     * gives -40. onProgressChanged only updates the field and ignores fromUser, so dragging does
     * not rebuild the bitmap on every step.
     */
    private SeekBar.OnSeekBarChangeListener mSeekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar view, int progress, boolean fromUser) {

            int id = view.getId();
            if (id == R.id.seekbar1) {
                x = progress - 300;
            } else if (id == R.id.seekbar2) {
                y = progress - 300;
            } else if (id == R.id.seekbar3) {
                z = progress - 300;
            } else if (id == R.id.seekbar4) {
                rotateX = progress - 300;
            } else if (id == R.id.seekbar5) {
                rotateY = progress - 300;
            } else if (id == R.id.seekbar6) {
                rotateZ = progress - 300;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        // The image is rebuilt once, when the finger lifts, using whatever values the drag left in
        // the fields.
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            Bitmap b = prepBitmap(mBitmap);
            mImageView.setImageBitmap(b);
        }
    };

    /**
     * Starting values only: onCreate replaces all six with stored preferences, which read as 0
     * when nothing has been saved yet.
     */
    int x = -40;
    int y = 78;
    int z = -210;
    int rotateX = 20;
    int rotateY = -15;
    int rotateZ = -10;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView, so these window calls come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_debug_share);

        // The label must be found before the first prepBitmap call below, because prepBitmap
        // writes to it.
        mTextView = (TextView)findViewById(R.id.debug_text);

        mBitmap = DeviceWatchSettingActivity.sScreenShot;
        mAngledBitmap = DeviceWatchSettingActivity.sAngledBitmap;

        mImageView = (ImageView)findViewById(R.id.image);

        x = loadValue("x");
        y = loadValue("y");
        z = loadValue("z");
        rotateX = loadValue("rotateX");
        rotateY = loadValue("rotateY");
        rotateZ = loadValue("rotateZ");

        // The first draw saves the loaded values straight back, so a first launch stores six
        // zeros.
        Bitmap b = prepBitmap(mBitmap);
        mImageView.setImageBitmap(b);

        String text = "(" + x + "," + y + "," + z + ")" + rotateX + ":" + rotateY + ":" + rotateZ;
        mTextView.setText(text);

        mSeekBar1 = (SeekBar)findViewById(R.id.seekbar1);
        // Listeners are attached before the setProgress calls below, so those initial positions
        // reach onProgressChanged and reassign the fields from the bars.
        mSeekBar1.setOnSeekBarChangeListener(mSeekBarListener);

        mSeekBar2 = (SeekBar)findViewById(R.id.seekbar2);
        mSeekBar2.setOnSeekBarChangeListener(mSeekBarListener);

        mSeekBar3 = (SeekBar)findViewById(R.id.seekbar3);
        mSeekBar3.setOnSeekBarChangeListener(mSeekBarListener);

        mSeekBar4 = (SeekBar)findViewById(R.id.seekbar4);
        mSeekBar4.setOnSeekBarChangeListener(mSeekBarListener);

        mSeekBar5 = (SeekBar)findViewById(R.id.seekbar5);
        mSeekBar5.setOnSeekBarChangeListener(mSeekBarListener);

        mSeekBar6 = (SeekBar)findViewById(R.id.seekbar6);
        mSeekBar6.setOnSeekBarChangeListener(mSeekBarListener);

        // The max is raised to 600 before setProgress; otherwise positions above the default max
        // of 100 would be clamped. Stored values beyond ±300 are still clamped to the bar's ends.
        mSeekBar1.setMax(600);
        mSeekBar2.setMax(600);
        mSeekBar3.setMax(600);
        mSeekBar4.setMax(600);
        mSeekBar5.setMax(600);
        mSeekBar6.setMax(600);

        mSeekBar1.setProgress(loadValue("x") + 300);
        mSeekBar2.setProgress(loadValue("y") + 300);
        mSeekBar3.setProgress(loadValue("z") + 300);
        mSeekBar4.setProgress(loadValue("rotateX") + 300);
        mSeekBar5.setProgress(loadValue("rotateY") + 300);
        mSeekBar6.setProgress(loadValue("rotateZ") + 300);

        // All twelve buttons share mOnClickListener, which tells them apart by view id.
        mX_UP = (Button)findViewById(R.id.x_up);
        mX_UP.setOnClickListener(mOnClickListener);

        mX_DOWN = (Button)findViewById(R.id.x_down);
        mX_DOWN.setOnClickListener(mOnClickListener);

        mY_UP = (Button)findViewById(R.id.y_up);
        mY_UP.setOnClickListener(mOnClickListener);

        mY_DOWN = (Button)findViewById(R.id.y_down);
        mY_DOWN.setOnClickListener(mOnClickListener);

        mZ_UP = (Button)findViewById(R.id.z_up);
        mZ_UP.setOnClickListener(mOnClickListener);

        mZ_DOWN = (Button)findViewById(R.id.z_down);
        mZ_DOWN.setOnClickListener(mOnClickListener);

        mRX_UP = (Button)findViewById(R.id.rx_up);
        mRX_UP.setOnClickListener(mOnClickListener);

        mRX_DOWN = (Button)findViewById(R.id.rx_down);
        mRX_DOWN.setOnClickListener(mOnClickListener);

        mRY_UP = (Button)findViewById(R.id.ry_up);
        mRY_UP.setOnClickListener(mOnClickListener);

        mRY_DOWN = (Button)findViewById(R.id.ry_down);
        mRY_DOWN.setOnClickListener(mOnClickListener);

        mRZ_UP = (Button)findViewById(R.id.rz_up);
        mRZ_UP.setOnClickListener(mOnClickListener);

        mRZ_DOWN = (Button)findViewById(R.id.rz_down);
        mRZ_DOWN.setOnClickListener(mOnClickListener);
    }

    /**
     * Builds the preview in a fixed order: crop the center of the source, center it against the
     * angled bitmap, apply the six offsets and rotations, then overlay the angled bitmap. It then
     * saves the six values and rewrites the label, so every redraw also persists the current
     * values.
     */
    private Bitmap prepBitmap(Bitmap bitmap) {

        Bitmap newBitmap = CropOption.cropCenter(bitmap);

        newBitmap = CropOption.centerBitmap(newBitmap, mAngledBitmap);

        newBitmap = CropOption.transformBitmap(newBitmap, x, y, z, rotateX, rotateY, rotateZ);

        newBitmap = CropOption.overlayBitmap(newBitmap, mAngledBitmap);

        saveValue("x", x);
        saveValue("y", y);
        saveValue("z", z);
        saveValue("rotateX", rotateX);
        saveValue("rotateY", rotateY);
        saveValue("rotateZ", rotateZ);

        String text = "(" + x + "," + y + "," + z + ")" + rotateX + ":" + rotateY + ":" + rotateZ;
        mTextView.setText(text);

        return newBitmap;
    }

    /**
     * commit writes synchronously on the calling thread, and its boolean result is ignored. A
     * redraw performs six separate commits.
     */
    private void saveValue(String type, int value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(type, value);
        editor.commit();
    }

    /**
     * Missing keys read as 0, which maps to bar position 300, the middle.
     */
    private int loadValue(String type) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        return preferences.getInt(type, 0);
    }
}
