/*
 * Holds named statistics that register themselves with BlurServiceMother at creation. Single keeps
 * one latest string together with the time it was set.
 */
package com.motorola.blur.service.blur;

public class Stat {

    public static class Single implements IStat {

        private String mValue;

        private long mValueTime;

        private Single() {

        }

        /**
         * The private constructor forces creation through here, so every Single is registered
         * under gname at level sl. A false from registerStat becomes a RuntimeException, and no
         * instance is returned.
         */
        public static Single newInstance(String gname, BlurServiceMother.StatLevels sl) {
            Single ret = new Single();
            if (BlurServiceMother.registerStat(gname, ret, sl) == false) {
                throw new RuntimeException("Unable to register stat: " + gname);
            }
            return ret;

        }

        /**
         * Synchronized so the value and its timestamp are always updated together.
         */
        public synchronized void set(String str) {
            mValue = str;
            mValueTime = System.currentTimeMillis();
        }

    }
}
