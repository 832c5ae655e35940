/*
 * Collects a user's weight, height, gender, birth month/year and a sync choice, then sends them
 * through ClockConnector and stores them in shared preferences. All profile state lives in static
 * fields, so the static helpers can read it and it outlives any single instance. onCreate loads
 * saved values, and onCreateView builds the views from them and applies locale-based unit
 * defaults. Each picker dialog writes a field and, when dismissed, re-runs updateDoneButton so
 * Done is enabled only once every required value is set. Weight is always kept in pounds and
 * height in centimetres, whichever units are shown.
 */
package com.motorola.omni.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.loop.plugin.xclockplugin.products.XClockProduct;
import com.motorola.loop.plugin.xclockplugin.R;
import com.motorola.omni.clockconnector.ClockConnector;
import com.motorola.omni.util.ProfileConstants;
import com.motorola.omni.util.SharedPreferencesUtils;
import com.motorola.omni.util.UnitConversionUtil;
import com.motorola.omni.util.Utils;

import java.util.Calendar;
import java.util.Locale;

/**
 * Because the profile values and view references are static, they stay between fragment instances
 * until onDestroy resets them.
 */
public class OmniUserProfileFragment extends Fragment {
    /**
     * mProfileDataReady gates the Done action and stops setLocaleSpecificSettings from overriding
     * the unit choice. mIsMetric only changes what is displayed and which height picker opens; it
     * never changes the units values are stored in.
     */
    private static boolean mIsMetric = false, mProfileDataReady = false, mIsSyncChecked = false;
    /**
     * -1 marks an unset value. month is a 0-based index into monthNames (0..11), and year is
     * always set together with it. mAge is filled in only by saveSettings.
     */
    private static int mWeightLbs = -1, mHeightCm = -1, month = -1, year = -1, mAge;
    private static String mGender = ""; //Will be ProfileConstants.GENDER_DISPLAY_VALUES[0] or [1]
    /**
     * These point at views of the current layout: onCreateView sets them and onDestroy nulls them.
     * Static helpers that touch them must therefore run while a view exists.
     */
    private static TextView weightButton, heightButton, ageButton, genderButton;
    private static Button doneButton;
    private static CheckBox syncCheck;

    /**
     * True when preferences reported a saved profile, or after saveSettings. onCreateView uses it
     * to decide whether to prefill weight, height and gender.
     */
    private static boolean mIsProfileData = false;
    private static Locale mCurrentLocale = null;
    private static RadioGroup unitsRadioGroup = null;
    private static String[] monthNames;

    /**
     * Kept as the application context so the static setGenderString can read localized strings
     * without a fragment instance.
     */
    private static Context mContext = null;

    SharedPreferences pref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // readPreferences reads from pref, so pref must be assigned first. Loading here, before
        // onCreateView, means mProfileDataReady is already known when the view applies locale
        // defaults.
        super.onCreate(savedInstanceState);
        mContext = getActivity().getApplicationContext();
        pref = SharedPreferencesUtils.getDefaultPreferences(getActivity());
        readPreferences(getActivity());
        getActivity().getActionBar();
        setRetainInstance(true); //To prevent data loss during orientation changes
    }

    /**
     * Chooses metric for every locale that is not exactly Locale.US. Locale.equals also compares
     * the country, so en_CA gets metric. It is skipped once data is ready, so a loaded or
     * completed profile keeps its unit choice.
     */
    private static void setLocaleSpecificSettings() {
        if (!mProfileDataReady) {
            if (!Locale.US.equals(mCurrentLocale)) {
                mIsMetric = true;
            } else {
                mIsMetric = false;
            }
        }
    }

    public void onResume() {
        // Re-checks completeness on every resume so Done's enabled state matches the current
        // static values.
        updateDoneButton();
        super.onResume();
    }

    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Refills the view texts from the static values after the framework restores the view
        // state.
        updateDefaultValuesOnOrientationChange(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        /* There was no existing prefs/device. So getting locale settings to update ui*/
        mCurrentLocale = getResources().getConfiguration().locale;
        // mCurrentLocale must be set just before this call. Without a saved profile, US gives
        // pounds and feet/inches, and any other locale gives kg and cm.
        setLocaleSpecificSettings();
        LayoutInflater li = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View rootView = li.inflate(R.layout.fragment_profile_card_contents, null);

        /* The privacy link in the card */
        TextView privacy = (TextView) rootView.findViewById(R.id.privacy_link);
        // Html.fromHtml renders the markup in the string resource. The whole text view, not a span
        // inside it, is what opens the privacy screen.
        privacy.setText(Html.fromHtml(getString(R.string.profile_tos_and_privacy)));
        privacy.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent i = new Intent(getActivity(), OmniUserProfilePrivacyActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startActivity(i);
            }
        });

        /* Unit selection radio buttons */
        RadioButton metricRadio = (RadioButton) rootView.findViewById(R.id.radioMetric);
        // The checked state is set before the listener is attached, so this initial value does not
        // call updateUnitChange.
        metricRadio.setChecked(mIsMetric);
        // Only the metric button has a listener. Selecting English unchecks metric within the
        // group, which fires this with isChecked false, so one listener covers both directions.
        metricRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mIsMetric = isChecked;
                updateUnitChange();
            }
        });

        RadioButton englishRadio = (RadioButton) rootView.findViewById(R.id.radioEnglish);
        englishRadio.setChecked(!mIsMetric);
        unitsRadioGroup = (RadioGroup) rootView.findViewById(R.id.radioUnits);
        // Keeps the group's own selection in line with mIsMetric. The buttons already match it, so
        // normally nothing changes and no listener fires.
        unitsRadioGroup.check((mIsMetric ? R.id.radioMetric : R.id.radioEnglish));
        // ----------------------------------------------------------------------------------------

        // For weight and height
        weightButton = (TextView) rootView.findViewById(R.id.weight);
        // Stored pounds are converted and rounded to whole kilograms for metric display. A null
        // text leaves the field empty when no saved profile was loaded.
        weightButton.setText(mIsProfileData ? (mIsMetric ? Integer.toString(Math.round(
                (float) UnitConversionUtil.getKilogramsForPounds(mWeightLbs)))
                : Integer.toString(mWeightLbs)) : null);
        weightButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showWeightPicker(v);
            }
        });

        heightButton = (TextView) rootView.findViewById(R.id.height);
        // In feet/inch mode, the height is rounded to whole inches and split into feet and inches.
        heightButton.setText(mIsProfileData ? (mIsMetric ? Integer.toString(mHeightCm)
                : getResources().getString(R.string.height_us_format,
                getHeightTotalInches(mHeightCm) / 12, getHeightTotalInches(mHeightCm) % 12))
                : null);
        heightButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Height is stored in cm either way; only the picker layout depends on the unit
                // currently shown.
                if (mIsMetric) {
                    showHeightCmPicker(v);
                } else {
                    showHeightFeetInchPicker(v);
                }
            }
        });
        // ----------------------------------------------------------------------------------------

        /* Changeable gender string in popup on clicking */
        genderButton = (TextView) rootView.findViewById(R.id.gender_button);
        // Filled only for a loaded profile. getGenderStringId maps the stored constant back to a
        // localized label.
        genderButton.setText(mIsProfileData ? getResources().getString(getGenderStringId()) : "");
        genderButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                PopupMenu popup = new PopupMenu(getActivity(), genderButton);
                popup.getMenuInflater().inflate(R.menu.gender_menu, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override public boolean onMenuItemClick(MenuItem item) {
                        // setGenderString compares the menu item's title with the localized
                        // male/female strings. A choice registers only if the menu titles equal
                        // those strings.
                        setGenderString(item.getTitle().toString());
                        genderButton.setText(
                                getResources().getString(OmniUserProfileFragment.getGenderStringId()));
                        return true;
                    }
                });
                popup.show();
                // The listener is attached right after show(), but it still runs when the popup
                // closes. That re-checks Done after either a pick or a cancel.
                popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
                    @Override public void onDismiss(PopupMenu popupMenu) {
                        updateDoneButton();
                    }
                });
            }
        });
        // ----------------------------------------------------------------------------------------

        monthNames = getResources().getStringArray(R.array.month_names);

        /* Birth date picker */
        ageButton = (TextView) rootView.findViewById(R.id.age_button);
        // month indexes monthNames, which is loaded just above, so only 0..11 can be shown. -1
        // leaves the field empty.
        ageButton.setText(month != -1 ?
                getResources().getString(R.string.birth_date_format, monthNames[month], year) : null);
        ageButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showBirthDatePicker(v);
            }
        });

        /* Update text views for default locale on UI */
        TextView weightUnit = (TextView) rootView.findViewById(R.id.weight_unit);
        TextView heightUnit = (TextView) rootView.findViewById(R.id.height_unit);
        if (mIsMetric) {
            weightUnit.setText(R.string.profile_field_unit_kg);
            heightUnit.setText(R.string.profile_field_unit_cm);
        } else {
            weightUnit.setText(R.string.profile_field_unit_lbs);
            heightUnit.setText(R.string.profile_field_unit_ft);
        }

        /* Done button */
        doneButton = (Button) rootView.findViewById(R.id.button_done);
        // With a loaded profile, mProfileDataReady is already true and Done starts enabled.
        // Otherwise it waits for updateDoneButton.
        if (!mProfileDataReady) {
            doneButton.setEnabled(false);
        }
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (mProfileDataReady) {
                    // Settings are saved first. Then, if a device is attached, its product
                    // bundle's isProfileUpdate flag is set from Utils.isProfileDataAvailable and
                    // the bundle is persisted under the key "bundle_product". Finally a toast
                    // confirms the save and the activity finishes.
                    saveSettings(getActivity());
                    if (OmniUserProfileActivity.mDevice != null) {
                        ((XClockProduct.XClockDeviceBundle) OmniUserProfileActivity.mDevice.productBundle)
                                .isProfileUpdate = Utils.isProfileDataAvailable(getActivity());
                        OmniUserProfileActivity.mDevice.save(getActivity(),
                                                         "bundle_product");
                    }
                    Toast.makeText(getActivity(),
                            getActivity().getString(R.string.profile_profile_saved),
                            Toast.LENGTH_SHORT).show();
                    getActivity().finish();
                } else {
                   // A click while data is incomplete only disables the button again.
                   doneButton.setEnabled(false);
                }
            }
        });

        // The sync choice is not needed to enable Done; it is only stored, then sent and saved
        // with the rest.
        syncCheck = (CheckBox) rootView.findViewById(R.id.sync_check);
        syncCheck.setChecked(mIsSyncChecked);
        syncCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                mIsSyncChecked = b;
            }
        });

        return rootView;
    }

    /**
     * Being static, this can be called without an instance, but it needs the static views set by
     * onCreateView. It tests each value for -1 or "" rather than mIsProfileData, so values picked
     * but not yet saved also reappear.
     */
    public static void updateDefaultValuesOnOrientationChange(Context context) {
        /* Reset all button and check box text to their default values since they get cleared when
         * the orientation changes*/
        ageButton.setText(
                month != -1 ? context.getString(R.string.birth_date_format, monthNames[month], year)
                        : null);
        // An empty mGender means no choice yet and is shown as empty text.
        genderButton.setText(mGender.equals("") ? "" :
                context.getResources().getString(getGenderStringId()));
        heightButton.setText(mHeightCm != -1 ? (mIsMetric ? Integer.toString(mHeightCm)
                : context.getString(R.string.height_us_format,
                        getHeightTotalInches(mHeightCm) / 12,
                        getHeightTotalInches(mHeightCm) % 12))
                : null);
        weightButton.setText(mWeightLbs != -1 ? (mIsMetric ? Integer.toString(Math.round(
                (float) UnitConversionUtil.getKilogramsForPounds(mWeightLbs)))
                : Integer.toString(mWeightLbs)) : null);
        syncCheck.setChecked(mIsSyncChecked);
    }

    /**
     * Done needs height, weight, gender and month. Year is set together with month by the birth
     * picker, so it is not tested separately. mProfileDataReady is kept in step so the Done click
     * and setLocaleSpecificSettings agree with the button state.
     */
    private static void updateDoneButton() {
        if ((mHeightCm != -1) && (mWeightLbs != -1) && !mGender.equals("") && month != -1) {
            doneButton.setEnabled(true);
            mProfileDataReady = true;
        } else {
            mProfileDataReady = false;
            doneButton.setEnabled(false);
        }
    }

    /**
     * Called from the metric radio listener. It only rewrites texts for values already set, so
     * empty fields stay empty. The stored pounds and cm are never converted here, so toggling
     * units repeatedly loses no precision.
     */
    private void updateUnitChange() {
        TextView weightUnit = (TextView) getActivity().findViewById(R.id.weight_unit);
        TextView weight = (TextView) getActivity().findViewById(R.id.weight);
        TextView height = (TextView) getActivity().findViewById(R.id.height);
        TextView heightUnit = (TextView) getActivity().findViewById(R.id.height_unit);
        // Update the texts for all text fields (unit, weight and height)
        if (mIsMetric) {
            if (mWeightLbs != -1) {
                weight.setText(Integer.toString(
                        Math.round((float) UnitConversionUtil.getKilogramsForPounds(mWeightLbs))));
            }
            if (mHeightCm != -1) {
                height.setText(Integer.toString(mHeightCm));
            }
            weightUnit.setText(R.string.profile_field_unit_kg);
            heightUnit.setText(R.string.profile_field_unit_cm);
        } else {
            if (mWeightLbs != -1) {
                weight.setText(Integer.toString(mWeightLbs));
            }
            if (mHeightCm != -1) {
                height.setText(getResources().getString(R.string.height_us_format,
                        getHeightTotalInches(mHeightCm) / 12, getHeightTotalInches(mHeightCm) % 12));
            }
            weightUnit.setText(R.string.profile_field_unit_lbs);
            heightUnit.setText(R.string.profile_field_unit_ft);
        }
    }

    /**
     * Shows a one-spinner dialog in the current unit. The range is 18–272 kg or 40–600 lb,
     * starting at 77 kg or 170 lb when weight is unset.
     */
    public void showWeightPicker(final View v) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(getResources().getString(R.string.profile_hint_weight));
        LayoutInflater mInflater =
                (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = mInflater.inflate(R.layout.dialog_one_spinner, null, false);
        final NumberPicker npOne = (NumberPicker) view.findViewById(R.id.picker_one);
        TextView pLabelOne = (TextView) view.findViewById(R.id.picker_one_label);
        // Blocking descendant focus keeps the picker's text field from taking focus, so the soft
        // keyboard is not raised for typing.
        npOne.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        if (mIsMetric) {
            npOne.setMaxValue(272);
            npOne.setMinValue(18);
            npOne.setValue(mWeightLbs == -1 ? 77 // Default values
                    : Math.round((float) UnitConversionUtil.getKilogramsForPounds(mWeightLbs)));
            pLabelOne.setText(getResources().getString(R.string.profile_field_unit_kg));
        } else {
            npOne.setMaxValue(600);
            npOne.setMinValue(40);
            npOne.setValue(mWeightLbs == -1 ? 170 // Default values
                    : mWeightLbs);
            pLabelOne.setText(getResources().getString(R.string.profile_field_unit_lbs));
        }

        alert.setPositiveButton(getResources().getString(R.string.profile_dialog_positive),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // v is the clicked weight field, and View.findViewById returns the view
                        // itself when its own id matches.
                        TextView weightButton = (TextView) v.findViewById(R.id.weight);
                        if (mIsMetric) {
                            // A metric pick is converted to pounds and rounded. Reopening converts
                            // back and rounds again, so the kg shown can differ from the one
                            // picked. The field text shows the value exactly as picked.
                            mWeightLbs = Math.round(
                                    (float) UnitConversionUtil.getPoundsForKilograms(npOne.getValue()));
                        } else {
                            mWeightLbs = npOne.getValue();
                        }
                        weightButton.setText(Integer.toString(npOne.getValue()));
                    }
                });

        alert.setNegativeButton(getResources().getString(R.string.profile_dialog_negative),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Canceled.
                    }
                });
        // The dismiss listener runs after OK, Cancel or an outside touch. On OK it runs after
        // onClick has stored the value, so Done is re-checked with the new value.
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface dialogInterface) {
                updateDoneButton();
            }
        });

        alert.setView(view);
        alert.show();
    }

    public void showHeightCmPicker(final View v) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(getResources().getString(R.string.profile_hint_height));
        LayoutInflater mInflater =
                (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = mInflater.inflate(R.layout.dialog_one_spinner, null, false);
        final NumberPicker npOne = (NumberPicker) view.findViewById(R.id.picker_one);
        npOne.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        TextView pLabelOne = (TextView) view.findViewById(R.id.picker_one_label);

        // Range 61–241 cm, starting at 172 when height is unset. The value is stored directly,
        // with no conversion.
        npOne.setMinValue(61);
        npOne.setMaxValue(241);
        pLabelOne.setText(getResources().getString(R.string.profile_field_unit_cm));
        npOne.setValue(mHeightCm == -1 ? 172 : mHeightCm); // Default values

        alert.setPositiveButton(getResources().getString(R.string.profile_dialog_positive),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        TextView heightButton = (TextView) v.findViewById(R.id.height);
                        mHeightCm = npOne.getValue();
                        heightButton.setText(Integer.toString(npOne.getValue()));
                    }
                });

        alert.setNegativeButton(getResources().getString(R.string.profile_dialog_negative),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Canceled.
                    }
                });
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface dialogInterface) {
                updateDoneButton();
            }
        });

        alert.setView(view);
        alert.show();
    }

    public void showHeightFeetInchPicker(final View v) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(getResources().getString(R.string.profile_hint_height));
        LayoutInflater mInflater =
                (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = mInflater.inflate(R.layout.dialog_two_spinners, null, false);

        final NumberPicker npOne = (NumberPicker) view.findViewById(R.id.picker_one);
        TextView pLabelOne = (TextView) view.findViewById(R.id.picker_one_label);
        final NumberPicker npTwo = (NumberPicker) view.findViewById(R.id.picker_two);
        TextView pLabelTwo = (TextView) view.findViewById(R.id.picker_two_label);
        npOne.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        npTwo.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        // Feet run from 2 to 7 and inches from 0 to 11. An existing height is split with
        // getHeightTotalInches so the spinners match the displayed text.
        npOne.setMinValue(2);
        npOne.setMaxValue(7);
        npTwo.setMinValue(0);
        npTwo.setMaxValue(11);
        pLabelOne.setText(getResources().getString(R.string.profile_field_unit_ft));
        pLabelTwo.setText(getResources().getString(R.string.profile_field_unit_in));

        npOne.setValue(mHeightCm == -1 ? 5
                : getHeightTotalInches(mHeightCm) / 12); // Default values
        npTwo.setValue(mHeightCm == -1 ? 8 : getHeightTotalInches(mHeightCm) % 12);
        npOne.setEnabled(true);
        npTwo.setEnabled(true);

        alert.setPositiveButton(getResources().getString(R.string.profile_dialog_positive),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        TextView heightButton = (TextView) v.findViewById(R.id.height);
                        // The label uses the picked parts directly. mHeightCm is converted and
                        // rounded to whole centimetres, and reopening derives feet and inches
                        // again from that cm value.
                        heightButton.setText(getResources().getString(R.string.height_us_format,
                                npOne.getValue(), npTwo.getValue()));
                        mHeightCm = Math.round((float) UnitConversionUtil.getCentimetersForFeetAndInches(
                                npOne.getValue(), npTwo.getValue()));
                    }
                });

        alert.setNegativeButton(getResources().getString(R.string.profile_dialog_negative),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Canceled.
                    }
                });
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface dialogInterface) {
                updateDoneButton();
            }
        });

        alert.setView(view);
        alert.show();
    }

    public void showBirthDatePicker(final View v) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(getResources().getString(R.string.profile_hint_age));

        LayoutInflater mInflater =
                (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = mInflater.inflate(R.layout.dialog_two_spinners, null, false);

        final NumberPicker npOne = (NumberPicker) view.findViewById(R.id.picker_one);
        TextView pLabelOne = (TextView) view.findViewById(R.id.picker_one_label);
        final NumberPicker npTwo = (NumberPicker) view.findViewById(R.id.picker_two);
        TextView pLabelTwo = (TextView) view.findViewById(R.id.picker_two_label);
        npOne.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        npTwo.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        // The month spinner holds indexes 0..11 shown through monthNames. setDisplayedValues needs
        // at least 12 names for that range.
        npOne.setMinValue(0);
        npOne.setMaxValue(11);
        npOne.setDisplayedValues(monthNames);
        int curYear = Calendar.getInstance().get(Calendar.YEAR);
        // Years run from 1904 to 16 years before the current year; for a current year N, N-16 is
        // the latest choice. The default of 1985 applies when no year is set.
        npTwo.setMinValue(1904);
        npTwo.setMaxValue(curYear - 16);
        pLabelOne.setVisibility(View.GONE);
        pLabelTwo.setVisibility(View.GONE);
        npOne.setValue(month == -1 ? 5 : month); // Default value is June.
        npTwo.setValue(year == -1 ? 1985 : year); // Default year.

        alert.setPositiveButton(getResources().getString(R.string.profile_dialog_positive),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        TextView birthButton = (TextView) v.findViewById(R.id.age_button);
                        // Month and year are always assigned together here, which is why
                        // updateDoneButton checks only month.
                        month = npOne.getValue();
                        year = npTwo.getValue();
                        birthButton.setText(getResources().getString(R.string.birth_date_format,
                                monthNames[month], year));
                    }
                });

        alert.setNegativeButton(getResources().getString(R.string.profile_dialog_negative),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Canceled.
                    }
                });
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface dialogInterface) {
                updateDoneButton();
            }
        });

        alert.setView(view);
        alert.show();
    }

    @Override
    public void onDestroy() {
        // The static values would otherwise carry into the next instance, so they are reset. The
        // static view references are nulled so this layout is no longer referenced.
        resetValues();
        weightButton = null;
        heightButton = null;
        ageButton = null;
        genderButton = null;
        doneButton = null;
        syncCheck = null;
        unitsRadioGroup = null;
        super.onDestroy();
    }

    /**
     * Rounds the feet and inch parts separately, then combines them as feet*12 + inches. For
     * example, parts 5 and 8 give 68, shown as 68/12 = 5 ft and 68%12 = 8 in. If the inch part
     * rounds to 12, parts 5 and 12 give 72, which splits to 6 ft 0 in. Callers split this total
     * instead of using the parts as they are, so that case still displays correctly.
     */
    private static int getHeightTotalInches(int cm) {
        return Math.round((float) UnitConversionUtil.getFeetForCentimeters(cm)) * 12
                + Math.round((float) UnitConversionUtil.getInchesIgnoringFeetFromCentimeters(cm));
    }

    /**
     * Requires the static views to exist. resetValues runs before the radio check so the unit
     * falls back to the locale default. The check may fire updateUnitChange, which leaves the
     * emptied fields blank because every value is now -1. updateDoneButton runs last, after the
     * values are cleared.
     */
    public static void clearProfileContentsOnUi() {
        ageButton.setText(null);
        heightButton.setText(null);
        weightButton.setText(null);
        genderButton.setText(null);
        syncCheck.setChecked(false);
        resetValues();
        unitsRadioGroup.check((mIsMetric ? R.id.radioMetric : R.id.radioEnglish));
        updateDoneButton(); // Disables the done button
    }

    private static void resetValues() {
        // mProfileDataReady must be cleared before setLocaleSpecificSettings; otherwise the locale
        // default would be skipped.
        mProfileDataReady = false;
        mIsProfileData = false;
        setLocaleSpecificSettings();
        mHeightCm = -1;
        mWeightLbs = -1;
        month = -1;
        year = -1;
        mGender = "";
        mIsSyncChecked = false;
    }

    private void saveSettings(Context context) {
        // Weight is converted to whole kilograms for both the clock and the preferences. Height is
        // sent and saved in cm as stored.
        int weight = Math.round(
                (float) UnitConversionUtil.getKilogramsForPounds(mWeightLbs)); // Save weight in kgs
        // The age passed on is derived by Utils from the 0-based month index and the year.
        mAge = Utils.getAgeFromMonthYear(month, year);
        /* Required for the actual connecter update to clock */
        ClockConnector.sendUserProfileDataToClock(context, mHeightCm, weight, mGender, mAge,
                                                  mIsSyncChecked);
        /* Save in shared preferences */
        mIsProfileData = true;
        // mIsProfileData is set just above, so the availability flag written here is true. The
        // next readPreferences will then load these values.
        Utils.updateUserProfilePrefs(context, mIsProfileData, mIsMetric, mHeightCm, weight, month,
                                     year, mGender, mIsSyncChecked);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void readPreferences(Context context) {
        // Values are loaded only when the availability flag is set. The defaults given to getInt
        // and getString apply only to a missing key.
        mIsProfileData = pref.getBoolean(
                context.getResources().getString(R.string.prefkey_profile_data_available), false);
        if (mIsProfileData) {
            mProfileDataReady = true; // Assume data prefs data was valid if prefs exist
            mIsMetric = pref.getBoolean(
                    context.getResources().getString(R.string.prefkey_use_metric),
                    false);
            mHeightCm = pref.getInt(context.getResources().getString(R.string.prefkey_height), 172);
            int weight = pref.getInt(context.getResources().getString(R.string.prefkey_weight), 77);
            // Preferences hold kilograms, so the weight is converted back to pounds and rounded to
            // fit the internal pounds representation.
            mWeightLbs = Math.round((float) UnitConversionUtil.getPoundsForKilograms(weight));
            mGender = pref.getString(context.getResources().getString(R.string.prefkey_gender),
                    ProfileConstants.GENDER_DISPLAY_VALUES[0]);
            month = pref.getInt(context.getResources().getString(R.string.prefkey_month), 5);
            year = pref.getInt(context.getResources().getString(R.string.prefkey_year), 1985);
            mIsSyncChecked = pref.getBoolean(
                    context.getResources().getString(R.string.prefkey_sync_checked), false);
        }
    }

    /**
     * Returns the male or female label resource for the two known constants, and -1 for any other
     * mGender value.
     */
    private static int getGenderStringId() {
        return mGender.equals(ProfileConstants.GENDER_DISPLAY_VALUES[0]) ?
                R.string.profile_gender_male
                : (mGender.equals(ProfileConstants.GENDER_DISPLAY_VALUES[1]) ?
                        R.string.profile_gender_female : -1);
    }

    /**
     * Works from the localized label text, not a menu item id. A title matching neither label
     * leaves mGender unchanged.
     */
    private static void setGenderString(String gender) {
        if (mContext.getResources().getString(R.string.profile_gender_male).equals(gender)) {
            mGender = ProfileConstants.GENDER_DISPLAY_VALUES[0];
        } else if (mContext.getResources()
                .getString(R.string.profile_gender_female)
                .equals(gender)) {
            mGender = ProfileConstants.GENDER_DISPLAY_VALUES[1];
        }
    }
}
