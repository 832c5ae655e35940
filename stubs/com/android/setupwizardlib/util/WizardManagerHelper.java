// Stand-in for the setup wizard library's com.android.setupwizardlib.util.WizardManagerHelper
// (AOSP, not served by Maven Central): builds the intent that hands control back to the setup
// wizard with a screen's result. Only the members this program calls.
package com.android.setupwizardlib.util;

import android.content.Intent;

public class WizardManagerHelper {
    public static final String ACTION_NEXT = "com.android.wizard.NEXT";
    static final String EXTRA_SCRIPT_URI = "scriptUri";
    static final String EXTRA_ACTION_ID = "actionId";
    static final String EXTRA_WIZARD_BUNDLE = "wizardBundle";
    static final String EXTRA_RESULT_CODE = "com.android.setupwizard.ResultCode";

    /**
     * The wizard's own extras are carried over from the intent that started the screen, with the
     * screen's result code (and result data's extras, if any) added.
     */
    public static Intent getNextIntent(Intent originalIntent, int resultCode, Intent data) {
        Intent intent = new Intent(ACTION_NEXT);
        for (String key : new String[] {EXTRA_SCRIPT_URI, EXTRA_ACTION_ID, EXTRA_WIZARD_BUNDLE}) {
            if (originalIntent != null && originalIntent.hasExtra(key)) {
                intent.putExtra(key, originalIntent.getStringExtra(key));
            }
        }
        if (originalIntent != null && originalIntent.getBundleExtra(EXTRA_WIZARD_BUNDLE) != null) {
            intent.putExtra(EXTRA_WIZARD_BUNDLE, originalIntent.getBundleExtra(EXTRA_WIZARD_BUNDLE));
        }
        intent.putExtra(EXTRA_RESULT_CODE, resultCode);
        if (data != null && data.getExtras() != null) {
            intent.putExtras(data.getExtras());
        }
        return intent;
    }
}
