/*
 * Renders one DeviceDataTree node as an editable Android view and writes the edited value back to
 * the node's field. The constructor builds the view at once. A leaf gets an inflated row with its
 * field name and one input chosen by field type: a text box for strings and numbers, a spinner for
 * enums, a checkbox for booleans, each prefilled from the field's current value. A node with
 * children gets a bordered box with a bold title. saveValue later reads the same input back,
 * parses it to the field's type and stores it through the node, or stores null when the label was
 * tapped to mark it.
 */
package com.motorola.loop.device;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.motorola.loop.plugininterface.R;
import com.motorola.loop.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class DeviceNodeView {
    private static final String TAG = "LoopUI." + DeviceNodeView.class.getSimpleName();
    /**
     * Set by tapping a leaf's label; while true, saveValue writes null whatever the field type and
     * ignores the inputs.
     */
    private boolean mSaveNullData = false;

    private View mView;
    private Context mContext;
    private DeviceDataTree.DeviceDataNode mDataNode;

    public DeviceNodeView(Context context, DeviceDataTree.DeviceDataNode dataNode) {
        mDataNode = dataNode;
        mContext = context;
        // Built once here; mContext and mDataNode must already be set, as constructView reads
        // both.
        mView = constructView();
    }

    public View getView() {
        return mView;
    }

    /**
     * Reads the input that constructView made visible for the field's type; the type checks here
     * follow the same grouping so the matching view id is looked up.
     */
    public void saveValue() {
        Field field = mDataNode.getField();

        // Only leaf rows have the label listener, so a container node's flag stays false.
        if (mSaveNullData) {
            mDataNode.saveDataNull();
        } else if (field.getType()== String.class ||
            field.getType() == Long.class || field.getType() == long.class ||
            field.getType() == Integer.class || field.getType() == int.class ||
            field.getType() == Float.class || field.getType() == float.class ||
            field.getType() == Short.class || field.getType() == short.class ||
            field.getType() == Double.class || field.getType() == double.class) {

            // Strings and numbers all come from the single edit text; an empty box saves an empty
            // string to a String field but fails to parse for every number type.
            EditText editText = (EditText) mView.findViewById(R.id.field_edit_text);
            String rawData = editText.getText().toString();

            if (field.getType() == String.class) {
                mDataNode.saveData(rawData);
            } else if (field.getType() == Long.class || field.getType() == long.class) {
                Long data;
                try {
                    // A bad or out-of-range entry, for example abc, throws NumberFormatException
                    // before saveData is reached.
                    data = Long.parseLong(rawData);
                    mDataNode.saveData(data);
                } catch (NumberFormatException e) {
                    // Long parse failures only log, unlike the int branch, which also passes null
                    // to saveData; both leave the field unchanged.
                    Log.d(TAG, "bad parse format for: " + field.getName());
                }
            } else if (field.getType() == Integer.class || field.getType() == int.class) {
                Integer data;
                try {
                    data = Integer.parseInt(rawData);
                    mDataNode.saveData(data);
                } catch (NumberFormatException e) {
                    Log.d(TAG, "bad parse format for: " + field.getName());
                    // saveData ignores null, so this only logs; an entry like 12.5 in an int field
                    // leaves the old value in place.
                    mDataNode.saveData(null);
                }
            } else if (field.getType() == Float.class || field.getType() == float.class) {
                Float data;
                try {
                    // Float.parseFloat accepts forms like 1e3 and NaN, which are stored as given.
                    data = Float.parseFloat(rawData);
                    mDataNode.saveData(data);
                } catch (NumberFormatException e) {
                    Log.d(TAG, "bad parse format for: " + field.getName());
                }
            } else if (field.getType() == Short.class || field.getType() == short.class) {
                Short data;
                try {
                    // Short range is -32768 to 32767, so an entry of 40000 fails here and is not
                    // saved.
                    data = Short.parseShort(rawData);
                    mDataNode.saveData(data);
                } catch (NumberFormatException e) {
                    Log.d(TAG, "bad parse format for: " + field.getName());
                }
            } else if (field.getType() == Double.class || field.getType() == double.class) {
                Double data;
                try {
                    data = Double.parseDouble(rawData);
                    mDataNode.saveData(data);
                } catch (NumberFormatException e) {
                    Log.d(TAG, "bad parse format for: " + field.getName());
                }
            }
        } else if (field.getType().isEnum()) {
            Spinner editSpinner = (Spinner) mView.findViewById(R.id.field_spinner);
            int ordinal = editSpinner.getSelectedItemPosition();
            // Spinner items are the enum constants in declaration order, so the selected position
            // equals the ordinal; picking the third item saves the constant with ordinal 2.
            Enum itemValue = (Enum) field.getType().getEnumConstants()[ordinal];
            mDataNode.saveData(itemValue);
        } else if (field.getType() == boolean.class || field.getType() == Boolean.class) {
            CheckBox checkBox = (CheckBox) mView.findViewById(R.id.field_checkbox);
            // isChecked is boxed to Boolean, which Field.set unboxes for a primitive boolean
            // field.
            mDataNode.saveData(checkBox.isChecked());
        }
    }

    View constructView() {
        Field field = mDataNode.getField();
        ArrayList<DeviceDataTree.DeviceDataNode> children = mDataNode.getChildren();
        Object dataObject = mDataNode.getDataObject();
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        View viewToReturn;

        // A null child list marks a leaf; a container, even one with an empty list, gets only a
        // titled box here, with no child views added.
        if (children == null) {
            // Inflated without a parent, so the caller places this row; the click listener below
            // goes on the field name label.
            viewToReturn = layoutInflater.inflate(R.layout.device_data_edit, null);
            TextView textView = (TextView) viewToReturn.findViewById(R.id.field_name);
            textView.setText(field.getName());
            textView.setClickable(true);
            // tapping the label toggles whether this field is saved as null
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mSaveNullData) {
                        mSaveNullData = false;
                        v.setBackgroundColor(Color.WHITE);
                    } else {
                        mSaveNullData = true;
                        v.setBackgroundColor(Color.RED);
                    }
                }
            });

            // Each branch makes visible only the input for its type, so a leaf of another type,
            // such as char, gets no input made visible.
            if (field.getType() == String.class) {
                EditText editText = (EditText) viewToReturn.findViewById(R.id.field_edit_text);
                editText.setVisibility(View.VISIBLE);
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                editText.setMaxLines(1);

                // setAccessible lets non-public fields be read; a null value leaves the box empty,
                // and a null owning object throws NullPointerException, which is caught and
                // logged.
                field.setAccessible(true);
                try {
                    Object itemValue = field.get(dataObject);
                    if (itemValue == null) {
                        Log.d(TAG, "null item value: " + field.getName());
                    } else {
                        editText.setText(itemValue.toString());
                    }
                } catch (IllegalAccessException e) {
                    Log.d(TAG, "couldn't access field: " + field.getName());
                } catch (NullPointerException e) {
                    Log.d(TAG, "null data object for: " + field.getName());
                }
            } else if (field.getType() == Long.class || field.getType() == long.class ||
                    field.getType() == Integer.class || field.getType() == int.class ||
                    field.getType() == Short.class || field.getType() == short.class) {
                EditText editText = (EditText) viewToReturn.findViewById(R.id.field_edit_text);
                editText.setVisibility(View.VISIBLE);
                // Signed whole numbers only, matching what Long, Integer and Short parsing
                // accepts.
                editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                editText.setMaxLines(1);

                field.setAccessible(true);
                try {
                    Object itemValue = field.get(dataObject);
                    if (itemValue == null) {
                        Log.d(TAG, "null item value: " + field.getName());
                    } else {
                        editText.setText(itemValue.toString());
                    }
                } catch (IllegalAccessException e) {
                    Log.d(TAG, "couldn't access field: " + field.getName());
                } catch (NullPointerException e) {
                    Log.d(TAG, "null data object for: " + field.getName());
                }

            } else if (field.getType() == Float.class || field.getType() == float.class ||
                    field.getType() == Double.class || field.getType() == double.class) {
                EditText editText = (EditText) viewToReturn.findViewById(R.id.field_edit_text);
                editText.setVisibility(View.VISIBLE);
                // Adds the decimal flag so values like -3.75 can be typed for Float and Double
                // fields.
                editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
                        | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                editText.setMaxLines(1);

                field.setAccessible(true);
                try {
                    Object itemValue = field.get(dataObject);
                    if (itemValue == null) {
                        Log.d(TAG, "null item value: " + field.getName());
                    } else {
                        editText.setText(itemValue.toString());
                    }
                } catch (IllegalAccessException e) {
                    Log.d(TAG, "couldn't access field: " + field.getName());
                } catch (NullPointerException e) {
                    Log.d(TAG, "null data object for: " + field.getName());
                }
            } else if (field.getType().isEnum()) {
                Spinner editSpinner = (Spinner) viewToReturn.findViewById(R.id.field_spinner);
                // Adapter order is getEnumConstants order, which saveValue uses to map the
                // selected position back to a constant.
                ArrayAdapter spinnerArrayAdapter = new ArrayAdapter(mContext,
                        R.layout.spinner_device_edit, field.getType().getEnumConstants());
                editSpinner.setAdapter(spinnerArrayAdapter);
                editSpinner.setVisibility(View.VISIBLE);

                try {
                    Enum itemValue = (Enum) field.get(dataObject);
                    if (itemValue == null) {
                        Log.d(TAG, "null item value: " + field.getName());
                    } else {
                        // Selects by ordinal; for a null value the spinner keeps its initial
                        // selection, which saveValue would store as that constant.
                        editSpinner.setSelection(itemValue.ordinal());
                    }
                } catch (IllegalAccessException e) {
                    Log.d(TAG, "couldn't access field: " + field.getName());
                } catch (NullPointerException e) {
                    Log.d(TAG, "null data object for: " + field.getName());
                }
            } else if (field.getType() == boolean.class || field.getType() == Boolean.class) {
                CheckBox checkBox = (CheckBox) viewToReturn.findViewById(R.id.field_checkbox);
                checkBox.setVisibility(View.VISIBLE);

                try {
                    Object itemValue = field.get(dataObject);
                    if (itemValue == null) {
                        Log.d(TAG, "null item value: " + field.getName());
                    } else {
                        // Field.get boxes a primitive boolean, so the cast to Boolean holds for
                        // both field kinds.
                        checkBox.setChecked((Boolean) itemValue);
                    }
                } catch (IllegalAccessException e) {
                    Log.d(TAG, "couldn't access field: " + field.getName());
                } catch (NullPointerException e) {
                    Log.d(TAG, "null object for " + field.getName());
                }
            }
        } else {
            // Container box: vertical and full width, with a 5-pixel black border on a white fill.
            LinearLayout mainLayout = new LinearLayout(mContext);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            mainLayout.setLayoutParams(layoutParams);
            mainLayout.setOrientation(LinearLayout.VERTICAL);
            mainLayout.setPadding(5, 5, 5, 5);
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(Color.WHITE);
            gradientDrawable.setStroke(5, Color.BLACK);
            mainLayout.setBackground(gradientDrawable);

            TextView textView = new TextView(mContext);
            textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // The title is the field name in bold 18sp text.
            textView.setText(field.getName());
            textView.setPadding(10, 10, 0, 0);
            textView.setTextSize(18);
            textView.setTypeface(null, Typeface.BOLD);
            mainLayout.addView(textView);
            viewToReturn = mainLayout;
        }
        return viewToReturn;
    }
}
