/*
 * Defines tutorial pages as fragments. Each subclass fixes its text resource in a public
 * no-argument constructor, so the framework can recreate the page. TutorialPage inflates the
 * shared layout and sets that text.
 */
package com.motorola.omni;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.motorola.targetnotif.R;

/**
 * The tutorial pages shown before the heart rate pages on the first heart visit.
 */
public class HeartTutorialFragments {

    /**
     * A tutorial page: the tutorial picture over one text.
     */
    public static class TutorialPage extends Fragment {
        /**
         * Set by the constructor rather than kept in the arguments, so a recreated page gets it
         * again from its subclass constructor.
         */
        private final int mTextId;

        protected TutorialPage(int textId) {
            mTextId = textId;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflated without a parent, so the layout parameters on the XML root are not applied.
            View view = inflater.inflate(R.layout.omni_tutorial_page, null);
            ((TextView) view.findViewById(R.id.main_text)).setText(mTextId);
            return view;
        }
    }

    public static class Page1 extends TutorialPage {
        public Page1() {
            super(R.string.heart_tutorial_page1);
        }
    }

    public static class Page2 extends TutorialPage {
        public Page2() {
            super(R.string.heart_tutorial_page2);
        }
    }

    public static class Page3 extends TutorialPage {
        public Page3() {
            super(R.string.heart_tutorial_page3);
        }
    }

    public static class Page4 extends TutorialPage {
        public Page4() {
            super(R.string.heart_tutorial_page4);
        }
    }
}
