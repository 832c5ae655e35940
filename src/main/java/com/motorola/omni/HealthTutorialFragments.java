package com.motorola.omni;

import com.motorola.targetnotif.R;

/**
 * The tutorial pages shown before the healthy minutes pages on the first health visit.
 */
public class HealthTutorialFragments {

    public static class Page1 extends HeartTutorialFragments.TutorialPage {
        public Page1() {
            super(R.string.health_tutorial_page1);
        }
    }

    public static class Page2 extends HeartTutorialFragments.TutorialPage {
        public Page2() {
            super(R.string.health_tutorial_page2);
        }
    }

    public static class Page3 extends HeartTutorialFragments.TutorialPage {
        public Page3() {
            super(R.string.health_tutorial_page3);
        }
    }
}
