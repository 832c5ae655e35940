/*
 * Holds the built-in watch-face design tables and stores the user's watch-face choices in the
 * app's default SharedPreferences. mDefaultDesign gives the starting rows for each built-in face,
 * and mDesignPool lists every selectable combination, reusing some default rows as the very same
 * objects. The chosen face, the theme for each face and the DesignSet for each face-and-theme pair
 * are kept under string keys, and a DesignSet is kept as a one-element XML string written by
 * createDesignSetXML and read back by parseDesignSetFromXML.
 * loadWatchFaceDescriptionFromSavedDataSet chains loadSelectedWatchFace, loadSelectedTheme and
 * loadSelectedDesignSet, seeding missing entries from the defaults, and then builds a
 * WatchFaceDescription whose constructor form depends on the face name. Faces absent from
 * mDefaultDesign get fixed light placeholders without any stored theme or design being read, and
 * further keys hold special-editor values, city ids, a JSON string and flags.
 */
package com.motorola.loop.plugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.motorola.loop.Constants;
import com.motorola.loop.R;
import com.motorola.loop.WatchFaceDescription;
import com.motorola.loop.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Every member is static, so callers never hold an instance; each method that touches storage
 * takes a Context only to reach the default SharedPreferences, and all of them share that one
 * store, so the key strings below must stay unique across methods.
 */
public class DeviceWatchSettingPreference {
    /**
     * The simple class name is appended straight after the prefix with no separator, giving the
     * log tag "Loop:XClockProductDeviceWatchSettingPreference".
     */
    private static final String TAG = "Loop:XClockProduct" + DeviceWatchSettingPreference.class.getSimpleName();

    /**
     * Ten 24-bit colours with no alpha byte; in order they equal the second colour of the ten
     * "custom" rows in mDesignPool, and also the second colour of the ten "pascual" dark rows, so
     * a change here and a change there must be made together to keep the three lists aligned.
     */
    static final int[] CUSTOM_ACCENT_COLOR_MAP = new int[]{
            0x006ea5,
            0x09683a,
            0xa00000,
            0xaf4700,
            0xcc9600,
            0x0a7a77,
            0x466c75,
            0x4d3fa0,
            0x931982,
            0xcc3a7c,
    };

    /**
     * Caches the enum's values() array once, since each values() call on a Java enum allocates a
     * fresh copy.
     */
    private static final Constants.Complication[] sComplications = Constants.Complication.values();

    public enum DialLocation {
        LEFT,
        RIGHT,
        CENTER
    }

    /**
     * Rows are looked up by linear scan and the first match wins, so order matters:
     * loadSelectedTheme takes a face's theme from its first row, and loadSelectedDesignSet seeds
     * from the first row that matches the face and theme. mDesignPool also refers to rows here by
     * index, so inserting, removing or reordering rows silently changes which objects the pool
     * holds. Only "dark" rows exist for dials4, minimal3, minimal2 and sport, and only "light"
     * rows for roman, dials2 and blossoms, which decides the fallback paths in the load methods.
     */
    public static DesignSet[] mDefaultDesign = new DesignSet[]{
            new DesignSet("minimal", "dark", 0xcc0000, 0xcc0000, 0xcc0000),
            new DesignSet("chrono", "dark", 0x1293cc, 0x1293cc, 0x1293cc),
            new DesignSet("classic", "light", 0xf4b903, 0xf4b903, 0xf4b903),
            new DesignSet("revolve", "dark", 0x036691, 0x124466, 0x1293cc),
            new DesignSet("digital", "dark", 0xffc709, 0xc58800, 0xf4b903),
            new DesignSet("retro", "light", 0x138c5d, 0x138c5d, 0x138c5d),
            new DesignSet("revolve", "light", 0x036691, 0x124466, 0x1293cc),
            new DesignSet("classic", "dark", 0xf4b903, 0xf4b903, 0xf4b903),
            new DesignSet("minimal", "light", 0xcc0000, 0xcc0000, 0xcc0000),


            new DesignSet("digital", "light", 0xffc709, 0xc58800, 0xf4b903),
            new DesignSet("chrono", "light", 0x1293cc, 0x1293cc, 0x1293cc),
            new DesignSet("retro", "dark", 0x138c5d, 0x138c5d, 0x138c5d),

            new DesignSet("pascual", "dark", 0x1293cc, 0x006ea5, 0x1293cc),
            new DesignSet("pascual", "light", 0x1293cc, 0x0cb0ea, 0x1293cc),
            new DesignSet("roman", "light", 0x1, 0xc7b299, 0xf9f4ed, 0, true),
            new DesignSet("dials2", "light", 0x1, 0x000000, 0xf9f4ed, 0, true),

            new DesignSet("blossoms", "light", 0x5, 0xf15a24, 0x5, R.drawable.blossom5_thb),
            new DesignSet("dials3","dark", 1, 0x1293cc, 0x1293cc, null, null, false, null,
                    null, null, Constants.Complication.DATE, Constants.Complication.STEPS,
                    Constants.Complication.WEATHER, false),
            new DesignSet("dials3","light", 1, 0x1293cc, 0x1293cc, null, null, false, null,
                    null, null, Constants.Complication.DATE, Constants.Complication.STEPS,
                    Constants.Complication.WEATHER, false),
            new DesignSet("dials3","dark", 2, 0x1293cc, 0x1293cc, null, null, false, null,
                    null, null, Constants.Complication.DATE, Constants.Complication.STEPS,
                    Constants.Complication.WEATHER, false),
            new DesignSet("dials3","dark", 3, 0x1293cc, 0x1293cc, null, null, false, null,
                    null, null, Constants.Complication.DATE, Constants.Complication.STEPS,
                    Constants.Complication.WEATHER, false),
            new DesignSet("dials4","dark", 2, 0x1, 0x1, null, null, false, null,
                    null, null, Constants.Complication.DATE, Constants.Complication.STEPS,
                    Constants.Complication.WEATHER, false),
            new DesignSet("minimal3", "dark", 1, 0x3, 0x3, null, null, false, null,
                    null, null, null, null, null, false),
            new DesignSet("minimal2", "dark", 1, 0x1293cc, 0x1293cc, null, null, false, null,
                    null, null, Constants.Complication.STEPS, Constants.Complication.NONE,
                    Constants.Complication.NONE, false),
            new DesignSet("sport", "dark", 0, 0, 2, null, null, false, null,
                    null, null, null, null, null, false, false)
    };

    /**
     * Lists every selectable design, grouped by face and theme, and embeds the default rows by
     * index so that the pool and mDefaultDesign share those exact objects. For most faces each
     * theme carries ten rows in a common colour order (0x1293cc, 0x138c5d, 0xcc0000, 0xd65803,
     * 0xf4b903, 0x17aaaa, 0x4e7884, 0x5842b2, 0xb92299, 0xe55a92), and the default row sits at its
     * own colour's slot, e.g. mDefaultDesign[7] (classic dark, 0xf4b903) is fifth in the classic
     * dark group. The "custom" face appears only here, so isDefaultWatchFace returns false for it.
     */
    public static DesignSet[] mDesignPool = new DesignSet[]{

            mDefaultDesign[3],
            new DesignSet("revolve",    "dark",     0x067a48,     0x00563d,    0x138c5d),
            new DesignSet("revolve",    "dark",     0xb22020,     0x890202,    0xcc0000),
            new DesignSet("revolve",    "dark",     0xd65803,     0xa04202,    0xd65803),
            new DesignSet("revolve",    "dark",     0xe2a700,     0xc48608,    0xf4b903),
            new DesignSet("revolve",    "dark",     0x1aa09c,     0x0b8279,    0x17aaaa),
            new DesignSet("revolve",    "dark",     0x4e7884,     0x2f596b,    0x4e7884),
            new DesignSet("revolve",    "dark",     0x5c4284,     0x3d2b68,    0x5842b2),
            new DesignSet("revolve",    "dark",     0x99348b,     0x75056a,    0xb92299),
            new DesignSet("revolve",    "dark",     0xe55a92,     0xba2d74,    0xe55a92),
            mDefaultDesign[6],
            new DesignSet("revolve",    "light",    0x067a48,     0x00563d,    0x138c5d),
            new DesignSet("revolve",    "light",    0xb22020,     0x890202,    0xcc0000),
            new DesignSet("revolve",    "light",    0xd65803,     0xa04202,    0xd65803),
            new DesignSet("revolve",    "light",    0xe2a700,     0xc48608,    0xf4b903),
            new DesignSet("revolve",    "light",    0x1aa09c,     0x0b8279,    0x17aaaa),
            new DesignSet("revolve",    "light",    0x4e7884,     0x2f596b,    0x4e7884),
            new DesignSet("revolve",    "light",    0x5c4284,     0x3d2b68,    0x5842b2),
            new DesignSet("revolve",    "light",    0x99348b,     0x75056a,    0xb92299),
            new DesignSet("revolve",    "light",    0xe55a92,     0xba2d74,    0xe55a92),

            new DesignSet("classic",    "dark",   0x1293cc,  0x1293cc,  0x1293cc),
            new DesignSet("classic",    "dark",   0x138c5d,  0x138c5d,  0x138c5d),
            new DesignSet("classic",    "dark",   0xcc0000,  0xcc0000,  0xcc0000),
            new DesignSet("classic",    "dark",   0xd65803,  0xd65803,  0xd65803),
            mDefaultDesign[7],
            new DesignSet("classic",    "dark",   0x17aaaa,  0x17aaaa,  0x17aaaa),
            new DesignSet("classic",    "dark",   0x4e7884,  0x4e7884,  0x4e7884),
            new DesignSet("classic",    "dark",   0x5842b2,  0x5842b2,  0x5842b2),
            new DesignSet("classic",    "dark",   0xb92299,  0xb92299,  0xb92299),
            new DesignSet("classic",    "dark",   0xe55a92,  0xe55a92,  0xe55a92),
            new DesignSet("classic",    "light",  0x1293cc,  0x1293cc,  0x1293cc),
            new DesignSet("classic",    "light",  0x138c5d,  0x138c5d,  0x138c5d),
            new DesignSet("classic",    "light",  0xcc0000,  0xcc0000,  0xcc0000),
            new DesignSet("classic",    "light",  0xd65803,  0xd65803,  0xd65803),
            mDefaultDesign[2],
            new DesignSet("classic",    "light",  0x17aaaa,  0x17aaaa,  0x17aaaa),
            new DesignSet("classic",    "light",  0x4e7884,  0x4e7884,  0x4e7884),
            new DesignSet("classic",    "light",  0x5842b2,  0x5842b2,  0x5842b2),
            new DesignSet("classic",    "light",  0xb92299,  0xb92299,  0xb92299),
            new DesignSet("classic",    "light",  0xe55a92,  0xe55a92,  0xe55a92),

            new DesignSet("minimal",    "dark",   0x1293cc,  0x1293cc,  0x1293cc),
            new DesignSet("minimal",    "dark",   0x138c5d,  0x138c5d,  0x138c5d),
            mDefaultDesign[0],
            new DesignSet("minimal",    "dark",   0xd65803,  0xd65803,  0xd65803),
            new DesignSet("minimal",    "dark",   0xf4b903,  0xf4b903,  0xf4b903),
            new DesignSet("minimal",    "dark",   0x17aaaa,  0x17aaaa,  0x17aaaa),
            new DesignSet("minimal",    "dark",   0x4e7884,  0x4e7884,  0x4e7884),
            new DesignSet("minimal",    "dark",   0x5842b2,  0x5842b2,  0x5842b2),
            new DesignSet("minimal",    "dark",   0xb92299,  0xb92299,  0xb92299),
            new DesignSet("minimal",    "dark",   0xe55a92,  0xe55a92,  0xe55a92),
            new DesignSet("minimal",    "light",  0x1293cc,  0x1293cc,  0x1293cc),
            new DesignSet("minimal",    "light",  0x138c5d,  0x138c5d,  0x138c5d),
            mDefaultDesign[8],
            new DesignSet("minimal",    "light",  0xd65803,  0xd65803,  0xd65803),
            new DesignSet("minimal",    "light",  0xf4b903,  0xf4b903,  0xf4b903),
            new DesignSet("minimal",    "light",  0x17aaaa,  0x17aaaa,  0x17aaaa),
            new DesignSet("minimal",    "light",  0x4e7884,  0x4e7884,  0x4e7884),
            new DesignSet("minimal",    "light",  0x5842b2,  0x5842b2,  0x5842b2),
            new DesignSet("minimal",    "light",  0xb92299,  0xb92299,  0xb92299),
            new DesignSet("minimal",    "light",  0xe55a92,  0xe55a92,  0xe55a92),

            new DesignSet("digital",    "dark",   0x40c6e9,  0x1293cc,  0x1293cc),
            new DesignSet("digital",    "dark",   0x4dc57a,  0x138c5d,  0x138c5d),
            new DesignSet("digital",    "dark",   0xfb2e2a,  0xcc0000,  0xcc0000),
            new DesignSet("digital",    "dark",   0xff823f,  0xd65803,  0xd65803),
            mDefaultDesign[4],
            new DesignSet("digital",    "dark",   0x34d1c4,  0x17aaaa,  0x17aaaa),
            new DesignSet("digital",    "dark",   0x70b3c2,  0x4e7884,  0x4e7884),
            new DesignSet("digital",    "dark",   0x7564c5,  0x5842b2,  0x5842b2),
            new DesignSet("digital",    "dark",   0xc94a99,  0xb92299,  0xb92299),
            new DesignSet("digital",    "dark",   0xff86b5,  0xe55a92,  0xe55a92),
            new DesignSet("digital",    "dark",   0x42bf00,  0x006dcc,  0x42bf00,  true),
            new DesignSet("digital",    "dark",   0xc534d2,  0x0085cc,  0xc534d2,  true),
            new DesignSet("digital",    "dark",   0xff8800,  0x7b15ff,  0xff8800,  true),
            new DesignSet("digital",    "dark",   0xe900bd,  0xe94e00,  0xe900bd,  true),
            new DesignSet("digital",    "dark",   0xffa91b,  0xcc0000,  0xffa91b,  true),
            new DesignSet("digital",    "light",  0x40c6e9,  0x1293cc,  0x1293cc),
            new DesignSet("digital",    "light",  0x4dc57a,  0x138c5d,  0x138c5d),
            new DesignSet("digital",    "light",  0xfb2e2a,  0xcc0000,  0xcc0000),
            new DesignSet("digital",    "light",  0xff823f,  0xd65803,  0xd65803),
            mDefaultDesign[9],
            new DesignSet("digital",    "light",  0x34d1c4,  0x17aaaa,  0x17aaaa),
            new DesignSet("digital",    "light",  0x70b3c2,  0x4e7884,  0x4e7884),
            new DesignSet("digital",    "light",  0x7564c5,  0x5842b2,  0x5842b2),
            new DesignSet("digital",    "light",  0xc94a99,  0xb92299,  0xb92299),
            new DesignSet("digital",    "light",  0xff86b5,  0xe55a92,  0xe55a92),
            new DesignSet("digital",    "light",  0x42bf00,  0x006dcc,  0x42bf00,  true),
            new DesignSet("digital",    "light",  0xc534d2,  0x0085cc,  0xc534d2,  true),
            new DesignSet("digital",    "light",  0xff8800,  0x7b15ff,  0xff8800,  true),
            new DesignSet("digital",    "light",  0xe900bd,  0xe94e00,  0xe900bd,  true),
            new DesignSet("digital",    "light",  0xffa91b,  0xcc0000,  0xffa91b,  true),

            mDefaultDesign[1],
            new DesignSet("chrono",     "dark",   0x138c5d,  0x138c5d,  0x138c5d),
            new DesignSet("chrono",     "dark",   0xcc0000,  0xcc0000,  0xcc0000),
            new DesignSet("chrono",     "dark",   0xd65803,  0xd65803,  0xd65803),
            new DesignSet("chrono",     "dark",   0xf4b903,  0xf4b903,  0xf4b903),
            new DesignSet("chrono",     "dark",   0x17aaaa,  0x17aaaa,  0x17aaaa),
            new DesignSet("chrono",     "dark",   0x4e7884,  0x4e7884,  0x4e7884),
            new DesignSet("chrono",     "dark",   0x5842b2,  0x5842b2,  0x5842b2),
            new DesignSet("chrono",     "dark",   0xb92299,  0xb92299,  0xb92299),
            new DesignSet("chrono",     "dark",   0xe55a92,  0xe55a92,  0xe55a92),
            mDefaultDesign[10],
            new DesignSet("chrono",     "light",  0x138c5d,  0x138c5d,  0x138c5d),
            new DesignSet("chrono",     "light",  0xcc0000,  0xcc0000,  0xcc0000),
            new DesignSet("chrono",     "light",  0xd65803,  0xd65803,  0xd65803),
            new DesignSet("chrono",     "light",  0xf4b903,  0xf4b903,  0xf4b903),
            new DesignSet("chrono",     "light",  0x17aaaa,  0x17aaaa,  0x17aaaa),
            new DesignSet("chrono",     "light",  0x4e7884,  0x4e7884,  0x4e7884),
            new DesignSet("chrono",     "light",  0x5842b2,  0x5842b2,  0x5842b2),
            new DesignSet("chrono",     "light",  0xb92299,  0xb92299,  0xb92299),
            new DesignSet("chrono",     "light",  0xe55a92,  0xe55a92,  0xe55a92),

            new DesignSet("retro",      "dark",   0x1293cc,  0x1293cc,  0x1293cc),
            mDefaultDesign[11],
            new DesignSet("retro",      "dark",   0xcc0000,  0xcc0000,  0xcc0000),
            new DesignSet("retro",      "dark",   0xd65803,  0xd65803,  0xd65803),
            new DesignSet("retro",      "dark",   0xf4b903,  0xf4b903,  0xf4b903),
            new DesignSet("retro",      "dark",   0x17aaaa,  0x17aaaa,  0x17aaaa),
            new DesignSet("retro",      "dark",   0x4e7884,  0x4e7884,  0x4e7884),
            new DesignSet("retro",      "dark",   0x5842b2,  0x5842b2,  0x5842b2),
            new DesignSet("retro",      "dark",   0xb92299,  0xb92299,  0xb92299),
            new DesignSet("retro",      "dark",   0xe55a92,  0xe55a92,  0xe55a92),
            new DesignSet("retro",      "light",  0x1293cc,  0x1293cc,  0x1293cc),
            mDefaultDesign[5],
            new DesignSet("retro",      "light",  0xcc0000,  0xcc0000,  0xcc0000),
            new DesignSet("retro",      "light",  0xd65803,  0xd65803,  0xd65803),
            new DesignSet("retro",      "light",  0xf4b903,  0xf4b903,  0xf4b903),
            new DesignSet("retro",      "light",  0x17aaaa,  0x17aaaa,  0x17aaaa),
            new DesignSet("retro",      "light",  0x4e7884,  0x4e7884,  0x4e7884),
            new DesignSet("retro",      "light",  0x5842b2,  0x5842b2,  0x5842b2),
            new DesignSet("retro",      "light",  0xb92299,  0xb92299,  0xb92299),
            new DesignSet("retro",      "light",  0xe55a92,  0xe55a92,  0xe55a92),

            mDefaultDesign[12],
            new DesignSet("pascual",    "dark",   0x138c5d,  0x09683a,  0x138c5d),
            new DesignSet("pascual",    "dark",   0xcc0000,  0xa00000,  0xcc0000),
            new DesignSet("pascual",    "dark",   0xd65803,  0xaf4700,  0xd65803),
            new DesignSet("pascual",    "dark",   0xf4b903,  0xcc9600,  0xf4b903),
            new DesignSet("pascual",    "dark",   0x17aaaa,  0x0a7a77,  0x17aaaa),
            new DesignSet("pascual",    "dark",   0x6495a0,  0x466c75,  0x4e7884),
            new DesignSet("pascual",    "dark",   0x6250d1,  0x4d3fa0,  0x5842b2),
            new DesignSet("pascual",    "dark",   0xb92299,  0x931982,  0xb92299),
            new DesignSet("pascual",    "dark",   0xe55a92,  0xcc3a7c,  0xe55a92),
            mDefaultDesign[13],
            new DesignSet("pascual",    "light",  0x138c5d,  0x17aa6b,  0x138c5d),
            new DesignSet("pascual",    "light",  0xcc0000,  0xed2e2e,  0xcc0000),
            new DesignSet("pascual",    "light",  0xd65803,  0xef701b,  0xd65803),
            new DesignSet("pascual",    "light",  0xf4b903,  0xffce45,  0xf4b903),
            new DesignSet("pascual",    "light",  0x17aaaa,  0x1ac4bf,  0x17aaaa),
            new DesignSet("pascual",    "light",  0x4e7884,  0x6a96a0,  0x4e7884),
            new DesignSet("pascual",    "light",  0x5842b2,  0x665edd,  0x5842b2),
            new DesignSet("pascual",    "light",  0xb92299,  0xdd2abb,  0xb92299),
            new DesignSet("pascual",    "light",  0xe55a92,  0xff76b4,  0xe55a92),
            mDefaultDesign[14],
            new DesignSet("roman",    "light",  0x2,  0xd4a9a9,  0xffdee8, 0, true),
            new DesignSet("roman",    "light",  0x3,  0xa1e6dc,  0xb5f6e9, 0, true),
            new DesignSet("roman",    "light",  0x4,  0xa5a5a5,  0xbfbfbf, 0, true),
            new DesignSet("roman",    "dark",   0x5,  0x666666,  0x1a1a1a ),
            new DesignSet("roman",    "dark",   0x6,  0xab621a,  0x874417 ),
            new DesignSet("roman",    "dark",   0x7,  0xc92a38,  0x9c1c27 ),
            new DesignSet("roman",    "dark",   0x8,  0x2959bf,  0x2d4478 ),
            new DesignSet("roman",    "dark",   0x9,  0x8c5478,  0x663553 ),
            new DesignSet("roman",    "dark",   0xa,  0x316663,  0x316663),
            mDefaultDesign[15],
            new DesignSet("dials2",    "light",  0x2,  0x000000,  0xffdee8, 0, true),
            new DesignSet("dials2",    "light",  0x3,  0x000000,  0xb5f6e9, 0, true),
            new DesignSet("dials2",    "light",  0x4,  0x000000,  0xbfbfbf, 0, true),
            new DesignSet("dials2",    "dark",   0x5,  0x000000,  0x1a1a1a ),
            new DesignSet("dials2",    "dark",   0x6,  0x000000,  0x874417 ),
            new DesignSet("dials2",    "dark",   0x7,  0x000000,  0x9c1c27 ),
            new DesignSet("dials2",    "dark",   0x8,  0x000000,  0x2d4478 ),
            new DesignSet("dials2",    "dark",   0x9,  0x000000,  0x663553 ),
            new DesignSet("dials2",    "dark",   0xa,  0x000000,  0x316663),
            mDefaultDesign[16],
            new DesignSet("blossoms","light",0x1, 0xe01212, 0x1,   R.drawable.blossom1_thb),
            new DesignSet("blossoms","light",0x2, 0xb92299, 0x2,   R.drawable.blossom2_thb),
            new DesignSet("blossoms","light",0x3, 0xff006a, 0x3,   R.drawable.blossom3_thb),
            new DesignSet("blossoms","light",0x4, 0xff2b7b, 0x4,   R.drawable.blossom4_thb),
            new DesignSet("blossoms","light",0x6, 0xbb2041, 0x6,   R.drawable.blossom6_thb),
            new DesignSet("blossoms","dark", 0x7, 0xff006a, 0x7,  R.drawable.blossom7_thb),
            new DesignSet("blossoms","dark", 0x8, 0xb92299, 0x8,  R.drawable.blossom8_thb),
            new DesignSet("blossoms","light",0x9, 0xf50090, 0x9,  R.drawable.blossom9_thb),
            new DesignSet("blossoms","light",0xa, 0xf50090, 0xa,  R.drawable.blossom10_thb),
            new DesignSet("custom",  "light", 0x1293cc, 0x006ea5, 0x1293cc),
            new DesignSet("custom",  "light", 0x138c5d, 0x09683a, 0x138c5d),
            new DesignSet("custom",  "light", 0xcc0000, 0xa00000, 0xcc0000),
            new DesignSet("custom",  "light", 0xd65803, 0xaf4700, 0xd65803),
            new DesignSet("custom",  "light", 0xf4b903, 0xcc9600, 0xf4b903),
            new DesignSet("custom",  "light", 0x17aaaa, 0x0a7a77, 0x17aaaa),
            new DesignSet("custom",  "light", 0x6495a0, 0x466c75, 0x4e7884),
            new DesignSet("custom",  "light", 0x6250d1, 0x4d3fa0, 0x5842b2),
            new DesignSet("custom",  "light", 0xb92299, 0x931982, 0xb92299),
            new DesignSet("custom",  "light", 0xe55a92, 0xcc3a7c, 0xe55a92),
            mDefaultDesign[17],
            new DesignSet("dials3", "dark", 1, 0x138c5d, 0x138c5d, null, null, false, null, null, null,
                    Constants.Complication.DATE, Constants.Complication.STEPS, Constants.Complication.WEATHER, false),
            new DesignSet("dials3", "dark", 1, 0xcc0000, 0xcc0000, null, null, false, null, null, null,
                    Constants.Complication.DATE, Constants.Complication.STEPS, Constants.Complication.WEATHER, false),
            new DesignSet("dials3", "dark", 1, 0xd65803, 0xd65803, null, null, false, null, null, null,
                    Constants.Complication.DATE, Constants.Complication.STEPS, Constants.Complication.WEATHER, false),
            new DesignSet("dials3", "dark", 1, 0xf4b903, 0xf4b903, null, null, false, null, null, null,
                    Constants.Complication.DATE, Constants.Complication.STEPS, Constants.Complication.WEATHER, false),
            new DesignSet("dials3", "dark", 1, 0x17aaaa, 0x17aaaa, null, null, false, null, null, null,
                    Constants.Complication.DATE, Constants.Complication.STEPS, Constants.Complication.WEATHER, false),
            new DesignSet("dials3", "dark", 1, 0x4e7884, 0x4e7884, null, null, false, null, null, null,
                    Constants.Complication.DATE, Constants.Complication.STEPS, Constants.Complication.WEATHER, false),
            new DesignSet("dials3", "dark", 1, 0x5842b2, 0x5842b2, null, null, false, null, null, null,
                    Constants.Complication.DATE, Constants.Complication.STEPS, Constants.Complication.WEATHER, false),
            new DesignSet("dials3", "dark", 1, 0xb92299, 0xb92299, null, null, false, null, null, null,
                    Constants.Complication.DATE, Constants.Complication.STEPS, Constants.Complication.WEATHER, false),
            new DesignSet("dials3", "dark", 1, 0xe55a92, 0xe55a92, null, null, false, null, null, null,
                    Constants.Complication.DATE, Constants.Complication.STEPS, Constants.Complication.WEATHER, false),

            mDefaultDesign[18],
            new DesignSet("dials3", "light", 1, 0x138c5d, 0x138c5d, null, null, false, null, null, null,
                    Constants.Complication.DATE, Constants.Complication.STEPS, Constants.Complication.WEATHER, false),
            new DesignSet("dials3", "light", 1, 0xcc0000, 0xcc0000, null, null, false, null, null, null,
                    Constants.Complication.DATE, Constants.Complication.STEPS, Constants.Complication.WEATHER, false),
            new DesignSet("dials3", "light", 1, 0xd65803, 0xd65803, null, null, false, null, null, null,
                    Constants.Complication.DATE, Constants.Complication.STEPS, Constants.Complication.WEATHER, false),
            new DesignSet("dials3", "light", 1, 0xf4b903, 0xf4b903, null, null, false, null, null, null,
                    Constants.Complication.DATE, Constants.Complication.STEPS, Constants.Complication.WEATHER, false),
            new DesignSet("dials3", "light", 1, 0x17aaaa, 0x17aaaa, null, null, false, null, null, null,
                    Constants.Complication.DATE, Constants.Complication.STEPS, Constants.Complication.WEATHER, false),
            new DesignSet("dials3", "light", 1, 0x4e7884, 0x4e7884, null, null, false, null, null, null,
                    Constants.Complication.DATE, Constants.Complication.STEPS, Constants.Complication.WEATHER, false),
            new DesignSet("dials3", "light", 1, 0x5842b2, 0x5842b2, null, null, false, null, null, null,
                    Constants.Complication.DATE, Constants.Complication.STEPS, Constants.Complication.WEATHER, false),
            new DesignSet("dials3", "light", 1, 0xb92299, 0xb92299, null, null, false, null, null, null,
                    Constants.Complication.DATE, Constants.Complication.STEPS, Constants.Complication.WEATHER, false),
            new DesignSet("dials3", "light", 1, 0xe55a92, 0xe55a92, null, null, false, null, null, null,
                    Constants.Complication.DATE, Constants.Complication.STEPS, Constants.Complication.WEATHER, false),

            mDefaultDesign[19],
            new DesignSet("dials3", "dark", 2, 0x138c5d, 0x138c5d, null, null, false, null, null, null,
                    Constants.Complication.DATE, Constants.Complication.STEPS, Constants.Complication.WEATHER, false),
            new DesignSet("dials3", "dark", 2, 0xcc0000, 0xcc0000, null, null, false, null, null, null,
                    Constants.Complication.DATE, Constants.Complication.STEPS, Constants.Complication.WEATHER, false),
            new DesignSet("dials3", "dark", 2, 0xd65803, 0xd65803, null, null, false, null, null, null,
                    Constants.Complication.DATE, Constants.Complication.STEPS, Constants.Complication.WEATHER, false),
            new DesignSet("dials3", "dark", 2, 0xf4b903, 0xf4b903, null, null, false, null, null, null,
                    Constants.Complication.DATE, Constants.Complication.STEPS, Constants.Complication.WEATHER, false),
            new DesignSet("dials3", "dark", 2, 0x17aaaa, 0x17aaaa, null, null, false, null, null, null,
                    Constants.Complication.DATE, Constants.Complication.STEPS, Constants.Complication.WEATHER, false),
            new DesignSet("dials3", "dark", 2, 0x4e7884, 0x4e7884, null, null, false, null, null, null,
                    Constants.Complication.DATE, Constants.Complication.STEPS, Constants.Complication.WEATHER, false),
            new DesignSet("dials3", "dark", 2, 0x5842b2, 0x5842b2, null, null, false, null, null, null,
                    Constants.Complication.DATE, Constants.Complication.STEPS, Constants.Complication.WEATHER, false),
            new DesignSet("dials3", "dark", 2, 0xb92299, 0xb92299, null, null, false, null, null, null,
                    Constants.Complication.DATE, Constants.Complication.STEPS, Constants.Complication.WEATHER, false),
            new DesignSet("dials3", "dark", 2, 0xe55a92, 0xe55a92, null, null, false, null, null, null,
                    Constants.Complication.DATE, Constants.Complication.STEPS, Constants.Complication.WEATHER, false),

            mDefaultDesign[20],
            new DesignSet("dials3", "dark", 3, 0x138c5d, 0x138c5d, null, null, false, null, null, null,
                    Constants.Complication.DATE, Constants.Complication.STEPS, Constants.Complication.WEATHER, false),
            new DesignSet("dials3", "dark", 3, 0xcc0000, 0xcc0000, null, null, false, null, null, null,
                    Constants.Complication.DATE, Constants.Complication.STEPS, Constants.Complication.WEATHER, false),
            new DesignSet("dials3", "dark", 3, 0xd65803, 0xd65803, null, null, false, null, null, null,
                    Constants.Complication.DATE, Constants.Complication.STEPS, Constants.Complication.WEATHER, false),
            new DesignSet("dials3", "dark", 3, 0xf4b903, 0xf4b903, null, null, false, null, null, null,
                    Constants.Complication.DATE, Constants.Complication.STEPS, Constants.Complication.WEATHER, false),
            new DesignSet("dials3", "dark", 3, 0x17aaaa, 0x17aaaa, null, null, false, null, null, null,
                    Constants.Complication.DATE, Constants.Complication.STEPS, Constants.Complication.WEATHER, false),
            new DesignSet("dials3", "dark", 3, 0x4e7884, 0x4e7884, null, null, false, null, null, null,
                    Constants.Complication.DATE, Constants.Complication.STEPS, Constants.Complication.WEATHER, false),
            new DesignSet("dials3", "dark", 3, 0x5842b2, 0x5842b2, null, null, false, null, null, null,
                    Constants.Complication.DATE, Constants.Complication.STEPS, Constants.Complication.WEATHER, false),
            new DesignSet("dials3", "dark", 3, 0xb92299, 0xb92299, null, null, false, null, null, null,
                    Constants.Complication.DATE, Constants.Complication.STEPS, Constants.Complication.WEATHER, false),
            new DesignSet("dials3", "dark", 3, 0xe55a92, 0xe55a92, null, null, false, null, null, null,
                    Constants.Complication.DATE, Constants.Complication.STEPS, Constants.Complication.WEATHER, false),

            new DesignSet("dials4", "dark", 1, 0x1, 0x1, null, null, false, null, null, null,
                    Constants.Complication.DATE, Constants.Complication.STEPS, Constants.Complication.WEATHER, false),
            new DesignSet("dials4", "dark", 1, 0x2, 0x2, null, null, false, null, null, null,
                    Constants.Complication.DATE, Constants.Complication.STEPS, Constants.Complication.WEATHER, false),
            new DesignSet("dials4", "dark", 1, 0x3, 0x3, null, null, false, null, null, null,
                    Constants.Complication.DATE, Constants.Complication.STEPS, Constants.Complication.WEATHER, false),
            mDefaultDesign[21],
            new DesignSet("dials4", "dark", 2, 0x2, 0x2, null, null, false, null, null, null,
                    Constants.Complication.DATE, Constants.Complication.STEPS, Constants.Complication.WEATHER, false),
            new DesignSet("dials4", "dark", 2, 0x3, 0x3, null, null, false, null, null, null,
                    Constants.Complication.DATE, Constants.Complication.STEPS, Constants.Complication.WEATHER, false),
            new DesignSet("dials4", "dark", 3, 0x1, 0x1, null, null, false, null, null, null,
                    Constants.Complication.DATE, Constants.Complication.STEPS, Constants.Complication.WEATHER, false),
            new DesignSet("dials4", "dark", 3, 0x2, 0x2, null, null, false, null, null, null,
                    Constants.Complication.DATE, Constants.Complication.STEPS, Constants.Complication.WEATHER, false),
            new DesignSet("dials4", "dark", 3, 0x3, 0x3, null, null, false, null, null, null,
                    Constants.Complication.DATE, Constants.Complication.STEPS, Constants.Complication.WEATHER, false),
            new DesignSet("dials4", "dark", 4, 0x1, 0x1, null, null, false, null, null, null,
                    Constants.Complication.DATE, Constants.Complication.STEPS, Constants.Complication.WEATHER, false),
            new DesignSet("dials4", "dark", 4, 0x2, 0x2, null, null, false, null, null, null,
                    Constants.Complication.DATE, Constants.Complication.STEPS, Constants.Complication.WEATHER, false),
            new DesignSet("dials4", "dark", 4, 0x3, 0x3, null, null, false, null, null, null,
                    Constants.Complication.DATE, Constants.Complication.STEPS, Constants.Complication.WEATHER, false),
            new DesignSet("dials4", "dark", 5, 0x1, 0x1, null, null, false, null, null, null,
                    Constants.Complication.DATE, Constants.Complication.STEPS, Constants.Complication.WEATHER, false),
            new DesignSet("dials4", "dark", 5, 0x2, 0x2, null, null, false, null, null, null,
                    Constants.Complication.DATE, Constants.Complication.STEPS, Constants.Complication.WEATHER, false),
            new DesignSet("dials4", "dark", 5, 0x3, 0x3, null, null, false, null, null, null,
                    Constants.Complication.DATE, Constants.Complication.STEPS, Constants.Complication.WEATHER, false),
            new DesignSet("dials4", "dark", 6, 0x1, 0x1, null, null, false, null, null, null,
                    Constants.Complication.DATE, Constants.Complication.STEPS, Constants.Complication.WEATHER, false),
            new DesignSet("dials4", "dark", 6, 0x2, 0x2, null, null, false, null, null, null,
                    Constants.Complication.DATE, Constants.Complication.STEPS, Constants.Complication.WEATHER, false),
            new DesignSet("dials4", "dark", 6, 0x3, 0x3, null, null, false, null, null, null,
                    Constants.Complication.DATE, Constants.Complication.STEPS, Constants.Complication.WEATHER, false),
            new DesignSet("dials4", "dark", 7, 0x1, 0x1, null, null, false, null, null, null,
                    Constants.Complication.DATE, Constants.Complication.STEPS, Constants.Complication.WEATHER, false),
            new DesignSet("dials4", "dark", 7, 0x2, 0x2, null, null, false, null, null, null,
                    Constants.Complication.DATE, Constants.Complication.STEPS, Constants.Complication.WEATHER, false),
            new DesignSet("dials4", "dark", 7, 0x3, 0x3, null, null, false, null, null, null,
                    Constants.Complication.DATE, Constants.Complication.STEPS, Constants.Complication.WEATHER, false),
            new DesignSet("dials4", "light", 8, 0x1, 0x1, null, null, false, null, null, null,
                    Constants.Complication.DATE, Constants.Complication.STEPS, Constants.Complication.WEATHER, false),
            new DesignSet("dials4", "light", 8, 0x2, 0x2, null, null, false, null, null, null,
                    Constants.Complication.DATE, Constants.Complication.STEPS, Constants.Complication.WEATHER, false),
            new DesignSet("dials4", "light", 8, 0x3, 0x3, null, null, false, null, null, null,
                    Constants.Complication.DATE, Constants.Complication.STEPS, Constants.Complication.WEATHER, false),
            new DesignSet("dials4", "light", 9, 0x1, 0x1, null, null, false, null, null, null,
                    Constants.Complication.DATE, Constants.Complication.STEPS, Constants.Complication.WEATHER, false),
            new DesignSet("dials4", "light", 9, 0x2, 0x2, null, null, false, null, null, null,
                    Constants.Complication.DATE, Constants.Complication.STEPS, Constants.Complication.WEATHER, false),
            new DesignSet("dials4", "light", 9, 0x3, 0x3, null, null, false, null, null, null,
                    Constants.Complication.DATE, Constants.Complication.STEPS, Constants.Complication.WEATHER, false),
            new DesignSet("dials4", "light", 10, 0x1, 0x1, null, null, false, null, null, null,
                    Constants.Complication.DATE, Constants.Complication.STEPS, Constants.Complication.WEATHER, false),
            new DesignSet("dials4", "light", 10, 0x2, 0x2, null, null, false, null, null, null,
                    Constants.Complication.DATE, Constants.Complication.STEPS, Constants.Complication.WEATHER, false),
            new DesignSet("dials4", "light", 10, 0x3, 0x3, null, null, false, null, null, null,
                    Constants.Complication.DATE, Constants.Complication.STEPS, Constants.Complication.WEATHER, false),

            new DesignSet("minimal3", "dark", 1, 0x1, 0x1, null, null, false, null, null, null, null, null, null, false),
            new DesignSet("minimal3", "dark", 1, 0x2, 0x2, null, null, false, null, null, null, null, null, null, false),
            mDefaultDesign[22],
            new DesignSet("minimal3", "dark", 2, 0x1, 0x1, null, null, false, null, null, null, null, null, null, false),
            new DesignSet("minimal3", "dark", 2, 0x2, 0x2, null, null, false, null, null, null, null, null, null, false),
            new DesignSet("minimal3", "dark", 2, 0x3, 0x3, null, null, false, null, null, null, null, null, null, false),
            new DesignSet("minimal3", "dark", 3, 0x1, 0x1, null, null, false, null, null, null, null, null, null, false),
            new DesignSet("minimal3", "dark", 3, 0x2, 0x2, null, null, false, null, null, null, null, null, null, false),
            new DesignSet("minimal3", "dark", 3, 0x3, 0x3, null, null, false, null, null, null, null, null, null, false),
            new DesignSet("minimal3", "dark", 4, 0x1, 0x1, null, null, false, null, null, null, null, null, null, false),
            new DesignSet("minimal3", "dark", 4, 0x2, 0x2, null, null, false, null, null, null, null, null, null, false),
            new DesignSet("minimal3", "dark", 4, 0x3, 0x3, null, null, false, null, null, null, null, null, null, false),
            new DesignSet("minimal3", "dark", 5, 0x1, 0x1, null, null, false, null, null, null, null, null, null, false),
            new DesignSet("minimal3", "dark", 5, 0x2, 0x2, null, null, false, null, null, null, null, null, null, false),
            new DesignSet("minimal3", "dark", 5, 0x3, 0x3, null, null, false, null, null, null, null, null, null, false),
            new DesignSet("minimal3", "dark", 6, 0x1, 0x1, null, null, false, null, null, null, null, null, null, false),
            new DesignSet("minimal3", "dark", 6, 0x2, 0x2, null, null, false, null, null, null, null, null, null, false),
            new DesignSet("minimal3", "dark", 6, 0x3, 0x3, null, null, false, null, null, null, null, null, null, false),
            new DesignSet("minimal3", "dark", 7, 0x1, 0x1, null, null, false, null, null, null, null, null, null, false),
            new DesignSet("minimal3", "dark", 7, 0x2, 0x2, null, null, false, null, null, null, null, null, null, false),
            new DesignSet("minimal3", "dark", 7, 0x3, 0x3, null, null, false, null, null, null, null, null, null, false),
            new DesignSet("minimal3", "light", 8, 0x1, 0x1, null, null, false, null, null, null, null, null, null, false),
            new DesignSet("minimal3", "light", 8, 0x2, 0x2, null, null, false, null, null, null, null, null, null, false),
            new DesignSet("minimal3", "light", 8, 0x3, 0x3, null, null, false, null, null, null, null, null, null, false),
            new DesignSet("minimal3", "light", 9, 0x1, 0x1, null, null, false, null, null, null, null, null, null, false),
            new DesignSet("minimal3", "light", 9, 0x2, 0x2, null, null, false, null, null, null, null, null, null, false),
            new DesignSet("minimal3", "light", 9, 0x3, 0x3, null, null, false, null, null, null, null, null, null, false),
            new DesignSet("minimal3", "light", 10, 0x1, 0x1, null, null, false, null, null, null, null, null, null, false),
            new DesignSet("minimal3", "light", 10, 0x2, 0x2, null, null, false, null, null, null, null, null, null, false),
            new DesignSet("minimal3", "light", 10, 0x3, 0x3, null, null, false, null, null, null, null, null, null, false),

            mDefaultDesign[23],
            new DesignSet("minimal2", "dark", 1, 0x138c5d, 0x138c5d, null, null, false, null, null, null,
                    Constants.Complication.STEPS, Constants.Complication.NONE, Constants.Complication.NONE, false),
            new DesignSet("minimal2", "dark", 1, 0xcc0000, 0xcc0000, null, null, false, null, null, null,
                    Constants.Complication.STEPS, Constants.Complication.NONE, Constants.Complication.NONE, false),
            new DesignSet("minimal2", "dark", 1, 0xd65803, 0xd65803, null, null, false, null, null, null,
                    Constants.Complication.STEPS, Constants.Complication.NONE, Constants.Complication.NONE, false),
            new DesignSet("minimal2", "dark", 1, 0xf4b903, 0xf4b903, null, null, false, null, null, null,
                    Constants.Complication.STEPS, Constants.Complication.NONE, Constants.Complication.NONE, false),
            new DesignSet("minimal2", "dark", 1, 0x17aaaa, 0x17aaaa, null, null, false, null, null, null,
                    Constants.Complication.STEPS, Constants.Complication.NONE, Constants.Complication.NONE, false),
            new DesignSet("minimal2", "dark", 1, 0x4e7884, 0x4e7884, null, null, false, null, null, null,
                    Constants.Complication.STEPS, Constants.Complication.NONE, Constants.Complication.NONE, false),
            new DesignSet("minimal2", "dark", 1, 0x5842b2, 0x5842b2, null, null, false, null, null, null,
                    Constants.Complication.STEPS, Constants.Complication.NONE, Constants.Complication.NONE, false),
            new DesignSet("minimal2", "dark", 1, 0xb92299, 0xb92299, null, null, false, null, null, null,
                    Constants.Complication.STEPS, Constants.Complication.NONE, Constants.Complication.NONE, false),
            new DesignSet("minimal2", "dark", 1, 0xe55a92, 0xe55a92, null, null, false, null, null, null,
                    Constants.Complication.STEPS, Constants.Complication.NONE, Constants.Complication.NONE, false),
            new DesignSet("minimal2", "light", 2, 0x1293cc, 0x1293cc, null, null, false, null, null, null,
                    Constants.Complication.STEPS, Constants.Complication.NONE, Constants.Complication.NONE, false),
            new DesignSet("minimal2", "light", 2, 0x138c5d, 0x138c5d, null, null, false, null, null, null,
                    Constants.Complication.STEPS, Constants.Complication.NONE, Constants.Complication.NONE, false),
            new DesignSet("minimal2", "light", 2, 0xcc0000, 0xcc0000, null, null, false, null, null, null,
                    Constants.Complication.STEPS, Constants.Complication.NONE, Constants.Complication.NONE, false),
            new DesignSet("minimal2", "light", 2, 0xd65803, 0xd65803, null, null, false, null, null, null,
                    Constants.Complication.STEPS, Constants.Complication.NONE, Constants.Complication.NONE, false),
            new DesignSet("minimal2", "light", 2, 0xf4b903, 0xf4b903, null, null, false, null, null, null,
                    Constants.Complication.STEPS, Constants.Complication.NONE, Constants.Complication.NONE, false),
            new DesignSet("minimal2", "light", 2, 0x17aaaa, 0x17aaaa, null, null, false, null, null, null,
                    Constants.Complication.STEPS, Constants.Complication.NONE, Constants.Complication.NONE, false),
            new DesignSet("minimal2", "light", 2, 0x4e7884, 0x4e7884, null, null, false, null, null, null,
                    Constants.Complication.STEPS, Constants.Complication.NONE, Constants.Complication.NONE, false),
            new DesignSet("minimal2", "light", 2, 0x5842b2, 0x5842b2, null, null, false, null, null, null,
                    Constants.Complication.STEPS, Constants.Complication.NONE, Constants.Complication.NONE, false),
            new DesignSet("minimal2", "light", 2, 0xb92299, 0xb92299, null, null, false, null, null, null,
                    Constants.Complication.STEPS, Constants.Complication.NONE, Constants.Complication.NONE, false),
            new DesignSet("minimal2", "light", 2, 0xe55a92, 0xe55a92, null, null, false, null, null, null,
                    Constants.Complication.STEPS, Constants.Complication.NONE, Constants.Complication.NONE, false),
            new DesignSet("minimal2", "dark", 3, 0x1293cc, 0x1293cc, null, null, false, null, null, null,
                    Constants.Complication.STEPS, Constants.Complication.NONE, Constants.Complication.NONE, false),
            new DesignSet("minimal2", "dark", 3, 0x138c5d, 0x138c5d, null, null, false, null, null, null,
                    Constants.Complication.STEPS, Constants.Complication.NONE, Constants.Complication.NONE, false),
            new DesignSet("minimal2", "dark", 3, 0xcc0000, 0xcc0000, null, null, false, null, null, null,
                    Constants.Complication.STEPS, Constants.Complication.NONE, Constants.Complication.NONE, false),
            new DesignSet("minimal2", "dark", 3, 0xd65803, 0xd65803, null, null, false, null, null, null,
                    Constants.Complication.STEPS, Constants.Complication.NONE, Constants.Complication.NONE, false),
            new DesignSet("minimal2", "dark", 3, 0xf4b903, 0xf4b903, null, null, false, null, null, null,
                    Constants.Complication.STEPS, Constants.Complication.NONE, Constants.Complication.NONE, false),
            new DesignSet("minimal2", "dark", 3, 0x17aaaa, 0x17aaaa, null, null, false, null, null, null,
                    Constants.Complication.STEPS, Constants.Complication.NONE, Constants.Complication.NONE, false),
            new DesignSet("minimal2", "dark", 3, 0x4e7884, 0x4e7884, null, null, false, null, null, null,
                    Constants.Complication.STEPS, Constants.Complication.NONE, Constants.Complication.NONE, false),
            new DesignSet("minimal2", "dark", 3, 0x5842b2, 0x5842b2, null, null, false, null, null, null,
                    Constants.Complication.STEPS, Constants.Complication.NONE, Constants.Complication.NONE, false),
            new DesignSet("minimal2", "dark", 3, 0xb92299, 0xb92299, null, null, false, null, null, null,
                    Constants.Complication.STEPS, Constants.Complication.NONE, Constants.Complication.NONE, false),
            new DesignSet("minimal2", "dark", 3, 0xe55a92, 0xe55a92, null, null, false, null, null, null,
                    Constants.Complication.STEPS, Constants.Complication.NONE, Constants.Complication.NONE, false),
            new DesignSet("minimal2", "dark", 4, 0x1293cc, 0x1293cc, null, null, false, null, null, null,
                    Constants.Complication.STEPS, Constants.Complication.NONE, Constants.Complication.NONE, false),
            new DesignSet("minimal2", "dark", 4, 0x138c5d, 0x138c5d, null, null, false, null, null, null,
                    Constants.Complication.STEPS, Constants.Complication.NONE, Constants.Complication.NONE, false),
            new DesignSet("minimal2", "dark", 4, 0xcc0000, 0xcc0000, null, null, false, null, null, null,
                    Constants.Complication.STEPS, Constants.Complication.NONE, Constants.Complication.NONE, false),
            new DesignSet("minimal2", "dark", 4, 0xd65803, 0xd65803, null, null, false, null, null, null,
                    Constants.Complication.STEPS, Constants.Complication.NONE, Constants.Complication.NONE, false),
            new DesignSet("minimal2", "dark", 4, 0xf4b903, 0xf4b903, null, null, false, null, null, null,
                    Constants.Complication.STEPS, Constants.Complication.NONE, Constants.Complication.NONE, false),
            new DesignSet("minimal2", "dark", 4, 0x17aaaa, 0x17aaaa, null, null, false, null, null, null,
                    Constants.Complication.STEPS, Constants.Complication.NONE, Constants.Complication.NONE, false),
            new DesignSet("minimal2", "dark", 4, 0x4e7884, 0x4e7884, null, null, false, null, null, null,
                    Constants.Complication.STEPS, Constants.Complication.NONE, Constants.Complication.NONE, false),
            new DesignSet("minimal2", "dark", 4, 0x5842b2, 0x5842b2, null, null, false, null, null, null,
                    Constants.Complication.STEPS, Constants.Complication.NONE, Constants.Complication.NONE, false),
            new DesignSet("minimal2", "dark", 4, 0xb92299, 0xb92299, null, null, false, null, null, null,
                    Constants.Complication.STEPS, Constants.Complication.NONE, Constants.Complication.NONE, false),
            new DesignSet("minimal2", "dark", 4, 0xe55a92, 0xe55a92, null, null, false, null, null, null,
                    Constants.Complication.STEPS, Constants.Complication.NONE, Constants.Complication.NONE, false),
            new DesignSet("minimal2", "dark", 5, 0x1293cc, 0x1293cc, null, null, false, null, null, null,
                    Constants.Complication.STEPS, Constants.Complication.NONE, Constants.Complication.NONE, false),
            new DesignSet("minimal2", "dark", 5, 0x138c5d, 0x138c5d, null, null, false, null, null, null,
                    Constants.Complication.STEPS, Constants.Complication.NONE, Constants.Complication.NONE, false),
            new DesignSet("minimal2", "dark", 5, 0xcc0000, 0xcc0000, null, null, false, null, null, null,
                    Constants.Complication.STEPS, Constants.Complication.NONE, Constants.Complication.NONE, false),
            new DesignSet("minimal2", "dark", 5, 0xd65803, 0xd65803, null, null, false, null, null, null,
                    Constants.Complication.STEPS, Constants.Complication.NONE, Constants.Complication.NONE, false),
            new DesignSet("minimal2", "dark", 5, 0xf4b903, 0xf4b903, null, null, false, null, null, null,
                    Constants.Complication.STEPS, Constants.Complication.NONE, Constants.Complication.NONE, false),
            new DesignSet("minimal2", "dark", 5, 0x17aaaa, 0x17aaaa, null, null, false, null, null, null,
                    Constants.Complication.STEPS, Constants.Complication.NONE, Constants.Complication.NONE, false),
            new DesignSet("minimal2", "dark", 5, 0x4e7884, 0x4e7884, null, null, false, null, null, null,
                    Constants.Complication.STEPS, Constants.Complication.NONE, Constants.Complication.NONE, false),
            new DesignSet("minimal2", "dark", 5, 0x5842b2, 0x5842b2, null, null, false, null, null, null,
                    Constants.Complication.STEPS, Constants.Complication.NONE, Constants.Complication.NONE, false),
            new DesignSet("minimal2", "dark", 5, 0xb92299, 0xb92299, null, null, false, null, null, null,
                    Constants.Complication.STEPS, Constants.Complication.NONE, Constants.Complication.NONE, false),
            new DesignSet("minimal2", "dark", 5, 0xe55a92, 0xe55a92, null, null, false, null, null, null,
                    Constants.Complication.STEPS, Constants.Complication.NONE, Constants.Complication.NONE, false),
            mDefaultDesign[24],
            new DesignSet("sport", "light", 0, 0, 2, null, null, false, null, null, null, null, null, null, false,
                    false)
    };

    /**
     * Reports whether any row of mDefaultDesign has exactly this face name, by a linear scan that
     * stops at the first hit. For example "revolve" returns true and "custom" returns false,
     * because "custom" rows exist only in mDesignPool. The answer decides whether the load methods
     * below read stored data or return fixed placeholders.
     */
    static boolean isDefaultWatchFace(String wf) {
        boolean match = false;
        for (DesignSet watchface : mDefaultDesign) {
            // contentEquals compares the characters exactly, so the match is case-sensitive:
            // "Minimal" does not match the "minimal" rows.
            if (watchface.watchface.contentEquals(wf)) {
                match = true;
                break;
            }
        }
        return match;
    }

    /**
     * Serialises the set with createDesignSetXML and stores the XML text under a key built from
     * face and theme, replacing any earlier value for that pair. When createDesignSetXML returns
     * null (a null set or a transformer failure), putString with null removes the key, so the next
     * loadSelectedDesignSet behaves as if nothing had been saved.
     */
    public static void saveSelectedDesignSet(Context context, String wf, String theme, DesignSet me) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Face and theme are joined with no separator; for "chrono" and "dark" the key is
        // "Selected_DesignSet_chronodark". loadSelectedDesignSet builds the identical string, so
        // the two must change together.
        String key = "Selected_DesignSet_" + wf + theme;
        String xml = createDesignSetXML(me);
        editor.putString(key, xml);
        Log.d(TAG, "saveSelectedDesignSet() key=" + key +
                " set=" + me);
        // commit writes to storage before returning, so the saved design is on disk by the time
        // the caller continues; its boolean result is not checked.
        editor.commit();
    }

    /**
     * Returns the stored DesignSet for a face and theme, seeding storage from mDefaultDesign on
     * first use. A face outside the defaults gets a new light placeholder with zero colours.
     * Otherwise the stored XML is parsed; if none is stored, the first matching default row is
     * saved and returned. The result can be null when nothing is stored and the face has no
     * default row in the requested theme, which loadWatchFaceDescriptionFromSavedDataSet handles
     * by falling back to the face's first default row.
     */
    public static DesignSet loadSelectedDesignSet(Context context, String wf, String theme) {
        DesignSet watchface = null;
        // Faces outside mDefaultDesign return here before any preference is read, so nothing is
        // ever stored for them by this method.
        if (!isDefaultWatchFace(wf)) {
            // third party watchface set up its design
            watchface = new DesignSet(wf, "light", 0x0, 0x0, 0x0);
            return watchface;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = "Selected_DesignSet_" + wf + theme;
        // getString returns the null default when the key is absent or was removed by a null
        // write.
        String xml = prefs.getString(key, null);
        Log.d(TAG, "loadSelectedDesignSet() key=" + key + " xml=" + xml);

        // nothing saved yet: store and use the first matching default design
        if (xml == null) {
            // Scans in table order, so for a face with several rows in one theme the first wins;
            // for "dials3" with theme "dark", the row whose third argument is 1 is chosen over
            // those with 2 and 3.
            for (DesignSet set : mDefaultDesign) {
                if (set.watchface.contentEquals(wf)) {
                    // For roman, dials2 and blossoms the first row for the face is taken whatever
                    // theme was asked for; each of these faces has only a "light" row in
                    // mDefaultDesign.
                    if (set.watchface.contentEquals("blossoms") ||
                            set.watchface.contentEquals("dials2") ||
                            set.watchface.contentEquals("roman")) {
                        watchface = set;
                        // The save uses the row's own theme, not the requested one. For "blossoms"
                        // with theme "dark" the value lands under
                        // "Selected_DesignSet_blossomslight", so the dark key stays empty and this
                        // seeding repeats on each later dark lookup while still returning the
                        // light row.
                        saveSelectedDesignSet(context, watchface.watchface, watchface.theme, watchface);
                        return watchface;
                    } else if (set.theme.contentEquals(theme)) {
                        watchface = set;
                        saveSelectedDesignSet(context, watchface.watchface, watchface.theme, watchface);
                        return watchface;
                    }
                }
            }
        }
        // Reached with a null value only when the seeding loop found no row for this face and
        // theme, such as "sport" in "light"; the log line records that case before parsing.
        if (xml == null) Log.d(TAG, "loadSelectedDesignSet() xml should really not be null here");
        // parseDesignSetFromXML returns null for a null string, so the no-match case above yields
        // null rather than throwing.
        watchface = parseDesignSetFromXML(xml);
        return watchface;
    }


    /**
     * Stores one theme string per face under "Selected_Theme_" followed by the face name, e.g.
     * "Selected_Theme_revolve".
     */
    public static void saveSelectedTheme(Context context, String wf, String theme) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        String key = "Selected_Theme_" + wf;
        editor.putString(key, theme);
        Log.d(TAG, "saveSelectedTheme() key=" + key + " theme=" + theme);
        editor.commit();
    }

    /**
     * Returns the theme stored for a face, seeding it from the face's first default row when
     * absent. Because isDefaultWatchFace has already confirmed that a row exists, the seeding loop
     * always finds one and returns; for example "minimal" seeds "dark" (its first row is dark),
     * while "roman" seeds "light". Faces outside the defaults always get "light" without any
     * preference being read.
     */
    public static String loadSelectedTheme(Context context, String wf) {
        String theme = "light";
        if (!isDefaultWatchFace(wf)) {
            // third party watchface set up its design
            return theme;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = "Selected_Theme_" + wf;
        theme = prefs.getString(key, null);
        if (theme == null) {
            for (DesignSet set : mDefaultDesign) {
                if (set.watchface.contentEquals(wf)) {
                    theme = set.theme;
                    saveSelectedTheme(context, set.watchface, theme);
                    return theme;
                }
            }
        }
        // Logged only when a theme was already stored; the seeding path returns before this line.
        Log.d(TAG, "loadSelectedTheme() key=" + key + " theme=" + theme);
        return theme;
    }

    /**
     * A single fixed key holds the current face for the whole app, so each call replaces the
     * previous choice rather than keeping one value per face.
     */
    public static void saveSelectedWatchFace(Context context, String wf) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        String key = "Selected_WatchFace_";
        editor.putString(key, wf);
        editor.commit();
        Log.d(TAG, "saveSelectedWatchFace() key=" + key + " watchface=" + wf);
    }

    public static String loadSelectedWatchFace(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = "Selected_WatchFace_";
        // With nothing stored, "minimal" is returned; it appears in mDefaultDesign, so callers go
        // through the normal stored-design path rather than the placeholder path.
        String watchface = prefs.getString(key, "minimal");
        Log.d(TAG, "loadSelectedWatchFace() key=" + key + " watchface=" + watchface);
        return watchface;
    }

    /** The face the watch itself last reported it shows (it may differ from the one picked here). */
    public static void saveLastWatchFaceFromWatch(Context context, String wf) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Uses a key of its own, separate from "Selected_WatchFace_", so a face reported by the
        // watch never overwrites the face picked through saveSelectedWatchFace.
        prefs.edit().putString("Last_WatchFace_From_Watch_", wf).commit();
        Log.d(TAG, "saveLastWatchFaceFromWatch() watchface=" + wf);
    }

    /** The user's "don't show again" choice in the watch-face-updated dialog. */
    public static void saveDontShowAgain(Context context, boolean dontShowAgain) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Stores the flag under a fixed key and commits immediately.
        prefs.edit().putBoolean("WatchFace_Updated_Dont_Show_Again", dontShowAgain).commit();
    }

    /**
     * The JSON text is stored exactly as given, with no parsing or validation here; passing null
     * removes the key.
     */
    public static void saveMotoMakerJson(Context context, String json) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        String key = "MOTOMAKER_INFO";
        editor.putString(key, json);
        editor.commit();
    }

    public static String loadMotoMakerJson(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = "MOTOMAKER_INFO";
        // Returns null when nothing has been saved or the key was removed.
        String json = prefs.getString(key, null);
        return json;
    }

    /**
     * Stores the cursor id as plain text under a fixed key; null removes the key.
     */
    public static void saveSelectedCursorId(Context context, String cursorId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        String key = "SPECIAL_EDITOR_SELECTED_CURSOR_ID";
        editor.putString(key, cursorId);
        editor.commit();
    }

    public static String loadSelectedCursorId(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = "SPECIAL_EDITOR_SELECTED_CURSOR_ID";
        // The empty string is returned when no cursor id was saved.
        String cursorId = prefs.getString(key, "");
        return cursorId;
    }

    /**
     * Writes all twelve editor fields of SpecialEditorValues under their own keys in one commit,
     * so a reader never sees half of one save mixed with the previous save. Each key string must
     * match the one used in loadSpecialWatchFaceValues, or that field silently falls back to its
     * default there.
     */
    public static void saveSpecialWatchFaceValues(Context context, SpecialEditorValues values) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("SPECIAL_EDITOR_THEME_INDEX", values.themeIndex);
        editor.putInt("SPECIAL_EDITOR_BRIGHTNESS", values.brightness);
        editor.putInt("SPECIAL_EDITOR_HANDSTYLE_INDEX", values.handStyleIndex);
        editor.putInt("SPECIAL_EDITOR_HOURMARK_INDEX", values.hourMarksIndex);
        editor.putInt("SPECIAL_EDITOR_ACCENTCOLOR_INDEX", values.accentColorIndex);
        editor.putInt("SPECIAL_EDITOR_ACCENTCOLOR", values.accentColor);
        editor.putInt("SPECIAL_EDITOR_PHOTOSELECT_INDEX", values.photoSelectIndex);
        editor.putInt("SPECIAL_EDITOR_HOURSELECT_INDEX", values.hourSelectIndex);
        editor.putInt("SPECIAL_EDITOR_MINUTESELECT_INDEX", values.minuteSelectIndex);
        editor.putInt("SPECIAL_EDITOR_SECONDSELECT_INDEX", values.secondSelectIndex);
        // A null image URI removes this key, and loadSpecialWatchFaceValues then reads back its
        // null default, so null round-trips unchanged.
        editor.putString("SPECIAL_EDITOR_SELECTED_IMAGE_URI", values.selectedImageUri);
        editor.putBoolean("SPECIAL_EDITOR_SHOW_DATE", values.showDate);
        editor.commit();
    }

    /**
     * Builds a new SpecialEditorValues from storage on every call, using per-field defaults for
     * anything missing: 141 for brightness, -1 for the hour, minute and second selections, null
     * for the image URI, false for showDate and 0 for every other index and the accent colour.
     */
    public static SpecialEditorValues loadSpecialWatchFaceValues(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SpecialEditorValues values = new SpecialEditorValues();
        values.themeIndex = prefs.getInt("SPECIAL_EDITOR_THEME_INDEX", 0);
        values.brightness = prefs.getInt("SPECIAL_EDITOR_BRIGHTNESS", 141);
        values.handStyleIndex = prefs.getInt("SPECIAL_EDITOR_HANDSTYLE_INDEX", 0);
        values.hourMarksIndex = prefs.getInt("SPECIAL_EDITOR_HOURMARK_INDEX", 0);
        values.accentColorIndex = prefs.getInt("SPECIAL_EDITOR_ACCENTCOLOR_INDEX", 0);
        values.accentColor = prefs.getInt("SPECIAL_EDITOR_ACCENTCOLOR", 0);
        values.photoSelectIndex = prefs.getInt("SPECIAL_EDITOR_PHOTOSELECT_INDEX", 0);
        values.hourSelectIndex = prefs.getInt("SPECIAL_EDITOR_HOURSELECT_INDEX", -1);
        values.minuteSelectIndex = prefs.getInt("SPECIAL_EDITOR_MINUTESELECT_INDEX", -1);
        values.secondSelectIndex = prefs.getInt("SPECIAL_EDITOR_SECONDSELECT_INDEX", -1);
        values.selectedImageUri = prefs.getString("SPECIAL_EDITOR_SELECTED_IMAGE_URI", null);
        values.showDate = prefs.getBoolean("SPECIAL_EDITOR_SHOW_DATE", false);
        return values;
    }

    /**
     * Builds a description for the currently selected face from the special-editor values rather
     * than from a stored DesignSet: the stored accent colour becomes the first colour, the second
     * colour is 0 and the theme is always "light".
     */
    public static WatchFaceDescription loadWatchFaceDescriptionFromSpecialEditorValues(Context context) {
        String wf = DeviceWatchSettingPreference.loadSelectedWatchFace(context);

        SpecialEditorValues values = loadSpecialWatchFaceValues(context);

        // The flag is turned into text such as "isDigital:true" when the hand-style index is 4,
        // and "isDigital:false" for any other index, including the default 0.
        String isDigital = "isDigital:" + (values.handStyleIndex == 4);
        // A stored showDate of true maps to Date.SHOW; false, or nothing stored, maps to
        // Date.HIDE.
        Constants.Date showDate = (values.showDate == true) ? Constants.Date.SHOW : Constants.Date.HIDE;

        // The text built above goes in the same argument position where the classic branch of
        // loadWatchFaceDescriptionFromSavedDataSet passes set.numerals; the three complication
        // slots are null.
        return new WatchFaceDescription(wf, "1.00", "light", null, null, null,
                values.accentColor, 0, isDigital, showDate);
    }

    /**
     * Saves the left and right city ids together in one commit; the early return below leaves both
     * stored ids as they were when neither id is given.
     */
    public static void saveSelectedCityNameID(Context context, String id1, String id2) {
        // No city chosen on either side (an editor without the city picker) keeps the saved cities.
        if (id1 == null && id2 == null) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        String key = "Selected_CityNameId_Left";
        // If just one side is null, putString with null removes that side's key, so
        // loadSelectedCityNameID then returns that side's default ("SF" for the left, "LON" for
        // the right).
        editor.putString(key, id1);
        key = "Selected_CityNameId_Right";
        editor.putString(key, id2);
        editor.commit();
        Log.d(TAG, "SELECTED_CITYNAMEID_RIGHT() SELECTED_CITYNAMEID_LEFT=" + id1 + " SELECTED_CITYNAMEID_RIGHT=" + id2);
    }

    /**
     * Returns a two-element array with the left id at index 0 and the right id at index 1, using
     * "SF" and "LON" when nothing is stored.
     */
    public static String[] loadSelectedCityNameID(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = "Selected_CityNameId_Left";
        String left = prefs.getString(key, "SF");
        key = "Selected_CityNameId_Right";
        String right = prefs.getString(key, "LON");
        return new String[]{left, right};
    }

    /**
     * Passes null as the requested theme, so the overload below uses the theme stored for the
     * selected face.
     */
    public static WatchFaceDescription loadWatchFaceDescriptionFromSavedDataSet(Context context) {
        return loadWatchFaceDescriptionFromSavedDataSet(context, null);
    }


    /**
     * Assembles the WatchFaceDescription for the currently selected face. A face outside the
     * defaults gets a light placeholder with zero colours and the date hidden. Otherwise the theme
     * is the requested one or the stored one, the DesignSet comes from loadSelectedDesignSet, and
     * the face name picks which WatchFaceDescription constructor form receives its fields.
     */
    public static WatchFaceDescription loadWatchFaceDescriptionFromSavedDataSet(Context context, String reqTheme) {
        WatchFaceDescription watchface;

        String wf = DeviceWatchSettingPreference.loadSelectedWatchFace(context);
        // Same placeholder rule as loadSelectedDesignSet and loadSelectedTheme: no stored theme or
        // design is read for faces that are not in mDefaultDesign.
        if (!isDefaultWatchFace(wf)) {
            // third party watchface set up its design
            watchface = new WatchFaceDescription(wf, "1.00", "light", null, null,
                    null, 0, 0, null, Constants.Date.HIDE);
            return watchface;
        }

        // A requested theme is used only for this call and is not saved, so the stored theme stays
        // unchanged.
        String theme = (reqTheme == null) ? loadSelectedTheme(context, wf):reqTheme;

        // Can return null when nothing is stored and the face has no default row in this theme,
        // e.g. "minimal2" asked for in "light".
        DesignSet set = loadSelectedDesignSet(context, wf, theme);
        // The face passed isDefaultWatchFace, so this loop always finds a row and set is non-null
        // afterwards. The theme is replaced too, so the description names the theme of the row
        // actually used: "minimal2" requested in "light" ends up with its dark default row and
        // theme "dark".
        if (set == null) {
            // No usable set for this theme: fall back to the face's first default row
            for (DesignSet def : mDefaultDesign) {
                if (def.watchface.contentEquals(wf)) {
                    set = def;
                    theme = def.theme;
                    break;
                }
            }
        }
        // A stored set with showDate true maps to Date.SHOW; anything else maps to Date.HIDE.
        Constants.Date showDate = (set.showDate == true) ? Constants.Date.SHOW : Constants.Date.HIDE;

        // Classic is the only face that passes the set's numerals, alongside both colours and the
        // date; its three complication slots are null.
        if (wf.contentEquals("classic")) {
            watchface = new WatchFaceDescription(wf, "1.00", theme, null, null,
                    null, set.color1, set.color2, set.numerals, showDate);
        } else if (wf.contentEquals("chrono") ||
                wf.contentEquals("dials2") ||
                wf.contentEquals("dials3") ||
                wf.contentEquals("dials4") ||
                wf.contentEquals("minimal3") ||
                wf.contentEquals("minimal2")) {
            // These faces pass the complication types, the complication values and the
            // sweep-second flag, in addition to colours, numerals and date.
            watchface = new WatchFaceDescription(wf, "1.00", theme,
                    set.mLeftComplicationType, set.mRightComplicationType,
                    set.mCenterComplicationType, set.mLeftComplication, set.mRightComplication,
                    set.mCenterComplication, set.color1, set.color2, set.numerals, showDate, set.mSweepSecond);
        } else if (wf.contentEquals("sport")) {
            showDate = (set.showDate == true) ? Constants.Date.SHOW : Constants.Date.HIDE;
            // Sport uses the longest form: complication values without their types, the
            // sweep-second flag, a fixed false and the analog flag read from the set.
            watchface = new WatchFaceDescription(wf, "1.00", theme, set.mLeftComplication,
                    set.mRightComplication, set.mCenterComplication, set.color1, set.color2,
                    set.numerals, showDate, set.mSweepSecond, false, set.isAnalog);
        } else {
            // Any other built-in face (revolve, digital, minimal, retro, pascual, roman, blossoms)
            // gets only the two colours and the date; numerals and complications are null.
            watchface = new WatchFaceDescription(wf, "1.00", theme, null,
                    null, null, set.color1, set.color2, null, showDate);
        }
        return watchface;
    }

    /**
     * Returns false until setEasterEggUnlocked has stored a value under the same key.
     */
    public static boolean isEasterEggUnlocked(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = "Easter_Egg_Unlocked";
        return prefs.getBoolean(key, false);
    }

    /**
     * Stores the given state under the key read by isEasterEggUnlocked and commits it at once;
     * passing false locks it again.
     */
    public static void setEasterEggUnlocked(Context context, boolean state) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        String key = "Easter_Egg_Unlocked";
        editor.putBoolean(key, state);
        editor.commit();
    }

    /**
     * Turns the stored string into bytes with the platform's default charset and hands them to the
     * stream overload; a null string is logged and returns null, which is the no-saved-design path
     * of loadSelectedDesignSet.
     */
    public static DesignSet parseDesignSetFromXML(String xml) {
        if (xml == null) {
            Log.d(TAG, "parseDesignSetFromXML xml " + "Null");
            return null;
        }
        InputStream is = new ByteArrayInputStream(xml.getBytes());
        return parseDesignSetFromXML(is);
    }

    /**
     * Parses the XML with a DOM parser and builds a DesignSet from the attributes of the first
     * design_set element. Colours are read as hexadecimal text, the three boolean flags are
     * matched against the words createDesignSetXML writes, and complication types go through
     * WatchFaceDescription.parseComp. A null stream, a document without that element, or a parser,
     * SAX or I/O failure gives null.
     */
    public static DesignSet parseDesignSetFromXML(InputStream is) {
        if (is == null) {
            Log.d(TAG, "InputStream " + "Null");
            return null;
        }

        DocumentBuilder db = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Entity references are left unexpanded in the built tree instead of being replaced by
        // their text.
        dbf.setExpandEntityReferences(false);
        // If the parser does not support this feature, setFeature throws
        // ParserConfigurationException, which is logged here, and parsing then goes ahead without
        // that restriction; where it is supported, a document carrying a DOCTYPE fails with
        // SAXException and the method returns null.
        try {
            // refuse document type declarations where the parser supports it
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            Log.d(TAG, "disallow-doctype-decl not supported");
        }
        try {
            db = dbf.newDocumentBuilder();
            // A SAXException from malformed text or an IOException from the stream is caught below
            // and turns into a null result.
            Document doc = db.parse(is);
            // Searches the whole document tree for the tag, so the element need not be the root,
            // though createDesignSetXML always writes it as the root.
            NodeList nodes = doc.getElementsByTagName("design_set");
            // only the first design_set element is used
            for (int i = 0; i < nodes.getLength(); i++) {
                // When no design_set element exists the loop body never runs and the method falls
                // through to return null.
                Element element = (Element) nodes.item(i);
                // DOM getAttribute returns an empty string for an absent attribute, so version and
                // numerals come back as "" rather than null when createDesignSetXML left them out.
                String version = element.getAttribute("version");
                String watchface = element.getAttribute("watchface");
                String theme = element.getAttribute("theme");
                String numerals = element.getAttribute("numerals");

                String esc = element.getAttribute("color1");
                // Colours are stored as hexadecimal text without a prefix; "36691" parses back to
                // 0x036691, and a missing or empty attribute gives 0.
                int color1 = (!esc.isEmpty()) ? Integer.valueOf(esc,16): 0;
                esc = element.getAttribute("color2");
                int color2 = (!esc.isEmpty()) ? Integer.valueOf(esc,16): 0;

                esc = element.getAttribute("picker_color");
                // The "picker_color" attribute becomes the fifth constructor argument and is
                // written back from set.picker_color by createDesignSetXML.
                int auxColor = (!esc.isEmpty()) ? Integer.valueOf(esc,16): 0;

                // createDesignSetXML always writes "show" or "hide"; only the exact string "show"
                // makes showDate true.
                String showDateString = element.getAttribute("date");
                boolean showDate = false;
                if (showDateString == null) {
                    if (watchface.contentEquals("dials2") || watchface.contentEquals("classic")
                            || watchface.contentEquals("pascual")) {
                        showDate = true;
                    }
                } else {
                    showDate = showDateString.equals("show");
                }

                // Only the exact text "true" turns the sweep-second flag on; "false", or an empty
                // value, leaves it off.
                String showSecondString = element.getAttribute("sweep_second");
                boolean showSecond = false;
                if (showSecondString != null) {
                    showSecond = showSecondString.equals("true");
                }

                // Only "analog" sets isAnalog; the "digital" value written for false, or an empty
                // value, leaves it false.
                String isAnalogDigital = element.getAttribute("analog_digital");
                boolean isAnalog = false;
                if (isAnalogDigital != null) {
                    isAnalog = isAnalogDigital.equals("analog");
                }

                // Complication values are kept as plain strings, while the three type strings go
                // through WatchFaceDescription.parseComp below.
                String lc = element.getAttribute("left_complication");
                String lct = element.getAttribute("left_complication_type");
                String rc = element.getAttribute("right_complication");
                String rct = element.getAttribute("right_complication_type");
                String cc = element.getAttribute("center_complication");
                // The centre type is read from "bottom_complication_type", the same name
                // createDesignSetXML writes it under; renaming either side alone would lose the
                // centre type on the round trip.
                String cct = element.getAttribute("bottom_complication_type");

                // The argument order (face, theme, both colours, picker colour, numerals, version,
                // date, three complications, three types, sweep, analog) must line up with the
                // fields createDesignSetXML writes, or values would swap slots on reload.
                DesignSet set = new DesignSet(watchface, theme, color1, color2, auxColor, numerals,
                        version, showDate, lc, rc, cc, WatchFaceDescription.parseComp(lct),
                        WatchFaceDescription.parseComp(rct), WatchFaceDescription.parseComp(cct),
                        showSecond, isAnalog);
                // Returning from inside the loop means only the first design_set element is ever
                // used.
                return set;
            }
        } catch (ParserConfigurationException e) {
            // Each failure type is logged with its message and control falls through to the null
            // return below.
            Log.e(TAG, "ParserConfigurationException: " + e.getMessage());
        } catch (SAXException e) {
            Log.e(TAG, "SAXException: " + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "IOException: " + e.getMessage());
        }
        // Reached when the document had no design_set element or any caught exception occurred.
        return null;
    }

    /**
     * Builds a DOM document with a single design_set root element carrying the set's fields as
     * attributes and serialises it to text with a default Transformer. watchface, theme, both
     * colours, picker colour and the three flags are always written; version, numerals, the
     * complication values and their types only when non-null. A null set or a configuration or
     * transform failure gives null.
     */
    public static String createDesignSetXML(DesignSet set) {
        String xml = null;
        if (set == null) {
            Log.d(TAG, "createDesignSetXML" + " designset null");
            return xml;
        }
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbFactory.newDocumentBuilder();
            Document doc = db.newDocument();
            Element rootElement = doc.createElement("design_set");
            doc.appendChild(rootElement);
            // Optional attributes are skipped when null; parseDesignSetFromXML then reads them
            // back as empty strings.
            if (set.version != null) rootElement.setAttribute("version", set.version);
            rootElement.setAttribute("watchface", set.watchface);
            rootElement.setAttribute("theme", set.theme);
            if (set.numerals != null) rootElement.setAttribute("numerals", set.numerals);
            // toHexString writes lowercase hex with no prefix and no leading zeros: 0x036691
            // becomes "36691" and 0x1 becomes "1", both read back to the same value by
            // Integer.valueOf with radix 16.
            rootElement.setAttribute("color1", Integer.toHexString(set.color1));
            rootElement.setAttribute("color2", Integer.toHexString(set.color2));
            rootElement.setAttribute("picker_color", Integer.toHexString(set.picker_color));
            // The three booleans are written as words that parseDesignSetFromXML tests for
            // exactly: "show", "true" and "analog" mean true.
            rootElement.setAttribute("date", (set.showDate == true) ? "show" : "hide");
            rootElement.setAttribute("sweep_second", (set.mSweepSecond == true) ? "true" : "false");
            rootElement.setAttribute("analog_digital", (set.isAnalog == true) ? "analog" : "digital");
            // The enum types are written with toString(), and parseDesignSetFromXML hands those
            // strings to WatchFaceDescription.parseComp when reading them back.
            if (set.mLeftComplication!=null)
                rootElement.setAttribute("left_complication", set.mLeftComplication);
            if (set.mLeftComplicationType!=null)
                rootElement.setAttribute("left_complication_type",set.mLeftComplicationType.toString());
            if (set.mRightComplication!=null)
                rootElement.setAttribute("right_complication", set.mRightComplication);
            if (set.mRightComplicationType!=null)
                rootElement.setAttribute("right_complication_type",set.mRightComplicationType.toString());
            if (set.mCenterComplication!=null)
                rootElement.setAttribute("center_complication", set.mCenterComplication);
            if (set.mCenterComplicationType!=null)
                rootElement.setAttribute("bottom_complication_type",set.mCenterComplicationType.toString());

            // A Transformer from newTransformer() with no stylesheet copies the DOM unchanged to
            // the output, here a StringWriter.
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(doc);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            transformer.transform(source, result);
            // The serialised text is taken only after transform returns without an exception, so a
            // failed transform leaves xml null.
            xml = writer.toString();

        } catch (ParserConfigurationException e) {
            Log.e(TAG, "Parser error in createDesignSetXML",e);
        } catch (TransformerConfigurationException e) {
            Log.e(TAG, "Transformer configuration error in createDesignSetXML",e);
        } catch (TransformerException e) {
            Log.e(TAG, "Transformer error in createDesignSetXML",e);
        }
        // On success the full XML text is logged at debug level.
        if (xml!=null) {
            Log.d(TAG, "xml: " + xml);
        } else {
            xml = null;
        }
        // Returns the XML text, or null on any failure; saveSelectedDesignSet stores that result
        // directly, so null removes the stored design for that face and theme.
        return xml;
    }
}
