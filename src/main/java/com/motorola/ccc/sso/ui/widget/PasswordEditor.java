/*
 * Password field made of an EditText plus an outer hint line and an error line, with a show/hide
 * toggle drawn as the editor's right compound drawable. Input filters cap the length and reject
 * inserts that contain space characters. A text watcher clears the error on every edit, switches
 * the typeface when the text becomes empty or non-empty, and forwards events to an optional
 * external TextWatcher. Focus changes refresh the outer hint and the toggle icon, and a touch on
 * the icon area flips the visibility. The outer hint and the error exclude each other: showing one
 * makes the other invisible, and an error with text suppresses the hint.
 */
package com.motorola.ccc.sso.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.motorola.ccc.cce.R;

/**
 * Password editor view with an outer hint, an error message and a show/hide password button.
 */
public class PasswordEditor extends RelativeLayout {

    private EditText mEditor;
    private TextView mOuterHint;
    private TextView mError;
    /**
     * Optional external watcher; the before and on callbacks are forwarded directly, and
     * afterTextChanged is forwarded after the internal error and typeface handling.
     */
    private TextWatcher mListener;
    /**
     * Current show/hide state; it is flipped by a touch on the toggle icon and read when choosing
     * the icon.
     */
    private boolean mPasswordVisible;

    public PasswordEditor(Context context) {
        this(context, null);
    }

    public PasswordEditor(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PasswordEditor(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PasswordEditor(Context context, AttributeSet attrs, int style, int res) {
        super(context, attrs, style, res);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // The views are looked up before the hint is read, because setHint writes into mEditor.
        inflate(getContext(), R.layout.motoid_password_editor, this);

        mEditor = (EditText) findViewById(R.id.password);
        mOuterHint = (TextView) findViewById(R.id.password_outer_hint);
        mError = (TextView) findViewById(R.id.password_error);

        // extract data from the xml
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.PasswordEditor, 0, 0);
        String hint = ta.getString(R.styleable.PasswordEditor_android_hint);
        ta.recycle();

        setHint(hint);
        // Applies the password input type, the typeface and the icon state before any input
        // arrives.
        setPasswordVisible(false);

        // add input filters
        mEditor.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(20),
                new InputFilter() {
                    // Returning "" drops the whole inserted range (pasting "ab cd" inserts
                    // nothing), while null keeps it unchanged; Character.isSpaceChar matches
                    // Unicode space, line and paragraph separators, not tabs or newlines.
                    public CharSequence filter(CharSequence src, int start, int end, Spanned dst, int dstart,
                                               int dend) {
                        // reject the whole input if it contains any space character
                        for (int i = start; i < end; ++i) {
                            if (Character.isSpaceChar(src.charAt(i))) {
                                return "";
                            }
                        }
                        return null;
                    }
                }});

        mEditor.addTextChangedListener(new TextWatcher() {

            // Length before the latest edit, seeded from the current content; it is used to detect
            // a change between empty and non-empty text.
            private int length = mEditor.length();

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if(mListener != null) {
                    mListener.beforeTextChanged(s, start, count, after);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(mListener != null) {
                    mListener.onTextChanged(s, start, before, count);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // hide error message when typing
                resetError();

                // set typeface depending the password length
                if (length == 0 || s.length() == 0) {
                    // Only changes that start or end at empty text switch the typeface: "" to "a"
                    // gives MONOSPACE, "a" to "" gives DEFAULT, and "ab" to "abc" skips the call.
                    updatePasswordTypeface();
                }

                // Updated after the check so that the next edit compares against this length.
                length = s.length();
                if(mListener != null) {
                    mListener.afterTextChanged(s);
                }
            }
        });

        mEditor.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Both depend on focus: the outer hint and the toggle icon only show while the
                // editor is focused.
                updateOuterHint();
                updatePasswordVisibilityButton();
            }
        });

        mEditor.setOnTouchListener(new OnTouchListener() {

            @SuppressWarnings("deprecation")
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // The toggle fires when the finger lifts inside the right-hand icon strip,
                    // e.g. width 300 and a 48px icon means x >= 252; the focus check comes first
                    // because the right drawable is only set while focused.
                    if (mEditor.hasFocus() &&
                            (event.getX() >= (mEditor.getWidth() - mEditor.getCompoundDrawables()[2].getBounds()
                                    .width()))) {
                        boolean visible = !mPasswordVisible;
                        setPasswordVisible(visible);

                        // Cancel the following click
                        event.setAction(MotionEvent.ACTION_CANCEL);
                    }
                }
                return false;
            }
        });
    }

    public String getPassword() {
        // Leading and trailing whitespace and control characters are trimmed, so the result can be
        // shorter than the visible text.
        return mEditor.getText().toString().trim();
    }

    public void setTextChangedListener(TextWatcher listener) {
        this.mListener = listener;
    }

    public void resetPassword() {
        // Clearing the text also fires afterTextChanged, which resets the error and the typeface.
        mEditor.setText(null);
        resetError();
    }

    public void setHint(String hint) {
        mEditor.setHint(hint);
    }

    public void setOuterHint(String hint) {
        mOuterHint.setText(hint);
        updateOuterHint();
    }

    private void updateOuterHint() {
        // The hint shows only when all three hold: the editor has focus, the hint text is
        // non-empty, and no error is shown.
        setOuterHintVisible(mEditor.hasFocus() && hasOuterHint() && !hasError());
    }

    private boolean hasOuterHint() {
        return !TextUtils.isEmpty(mOuterHint.getText());
    }

    private void setOuterHintVisible(boolean visible) {
        if (visible) {
            mOuterHint.setVisibility(VISIBLE);
            mError.setVisibility(INVISIBLE);
        } else {
            mOuterHint.setVisibility(INVISIBLE);
        }
    }

    public void setError(String error) {
        mError.setText(error);
        // updateError runs first so that hasError reflects the new text; the hint is reconsidered
        // only when the error was cleared, since a shown error already hides it.
        updateError();
        if (!hasError()) {
            updateOuterHint();
        }
    }

    public void resetError() {
        setError(null);
    }

    private void updateError() {
        setErrorVisible(hasError());
    }

    private boolean hasError() {
        return !TextUtils.isEmpty(mError.getText());
    }

    private void setErrorVisible(boolean visible) {
        if (visible) {
            mError.setVisibility(VISIBLE);
            mOuterHint.setVisibility(INVISIBLE);
        } else {
            mError.setVisibility(INVISIBLE);
        }
    }

    private void setPasswordVisible(boolean visible) {
        mPasswordVisible = visible;
        // The cursor position is saved before setInputType and restored afterwards, so a cursor at
        // position 5 stays at 5 after toggling.
        int selection = mEditor.getSelectionEnd();

        // show/hide password and update the cursor
        int inputType = InputType.TYPE_CLASS_TEXT + (visible ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD :
                InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mEditor.setInputType(inputType);
        mEditor.setSelection(selection);
        // Re-applied after setInputType so the typeface follows this class's empty or non-empty
        // rule rather than the one set for the new input type.
        updatePasswordTypeface();

        // update the drawable for the show/hide button
        updatePasswordVisibilityButton();
    }

    private void updatePasswordTypeface() {
        // Non-empty text uses monospace; empty text uses the default font, so the hint shows in
        // the normal font.
        Typeface typeface = mEditor.getText().length() > 0 ? Typeface.MONOSPACE : Typeface.DEFAULT;
        mEditor.setTypeface(typeface);
    }

    private void updatePasswordVisibilityButton() {
        if (mEditor.hasFocus()) {
            // The icon shows the action a tap will take: "hide" while the password is visible,
            // "show" while it is masked.
            int resId = mPasswordVisible ? R.drawable.motoid_ic_hide_password : R.drawable
                    .motoid_ic_show_password;
            mEditor.setCompoundDrawablesWithIntrinsicBounds(0, 0, resId, 0);
        } else {
            mEditor.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }
}
