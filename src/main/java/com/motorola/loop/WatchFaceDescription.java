/*
 * Holds one watch face's settings (face name, theme, slot strings, colors, date mode,
 * complications, provider ids and flags) and converts them to and from XML: one
 * watchface_description root with several param elements. Each description is stored as an XML
 * string in the default shared preferences, keyed by face name. loadWatchFaceDescriptionXML reads
 * that string, or on first use serializes a built-in default from the watch or phone list (chosen
 * by TransportHandler) and saves it. loadWatchFaceDescription parses the string, may rewrite
 * complications through ComplicationActor, and saves again when something changed. Every
 * constructor except the no-argument one, and the parser, end in setDependentColors, which derives
 * color3 and color4 from color1 or color2; those two fields are therefore never written to XML and
 * are recomputed on each parse.
 */
package com.motorola.loop;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.motorola.loop.actors.ComplicationActor;
import com.motorola.loop.utils.AppUtil;
import com.motorola.loop.utils.Log;
import com.motorola.transport.TransportHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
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

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class WatchFaceDescription {
    private static final String TAG = WatchFaceDescription.class.getSimpleName();

    /**
     * Lookup table read by setDependentColors for dials4, indexed by color1 - 1 together with
     * dials4RingColors. Only this table's length is range-checked, so the ring table must be at
     * least as long. A color1 of 1 through 10 is in range.
     */
    private static int[] dials4TextColors = {
        0xCBC0B3,
        0xA9BACB,
        0xA8C7D6,
        0xA7CAB9,
        0xCDB2A1,
        0xC9A4A9,
        0xCCBDD1,
        0x7F7F7F,
        0x968675,
        0xAA8474,
    };

    private static int[] dials4RingColors = {
        0xA48379,
        0x6F9AB9,
        0x33ABB7,
        0x60B397,
        0xBF7124,
        0xCC6E80,
        0x9778AF,
        0xA5A5A5,
        0xBAAE93,
        0xBCA193,
    };

    /**
     * Used for dials3 under the dark theme only: entry 1 when color1 is 3, entry 0 for any other
     * color1.
     */
    private static int[] dials3TextColors = {
        0xA5A5A5,
        0xDCBA88
    };

    /**
     * Indexed by color2 - 1 for minimal3, with the dark or light table picked by theme. The range
     * check uses the dark table's length, so the light table must be at least as long.
     */
    private static int[] minimal3DarkTextColors = {
        0xB7B7B7,
        0xBFA48E,
        0xB8A97C
    };

    private static int[] minimal3LightTextColors = {
        0x727272,
        0xA07B73,
        0xA3896D
    };

    /**
     * minimal2 tables, indexed together by color1 - 1 into color3 and color4. The activity table
     * is read under the date table's range check, so both need the same length.
     */
    private static int[] minimal2DateColors = {
        0x999999,
        0x7F7F7F,
        0xB2B2B2,
        0xA4ACB2,
        0xB0A69F,
    };

    private static int[] minimal2ActivityColors = {
        0x656565,
        0xB2B2B2,
        0x919191,
        0x76828D,
        0x897A70
    };

    /**
     * Face defaults shared by phone and watch. These static initializers must stay below the color
     * tables, because each constructor calls setDependentColors, which reads those tables. They
     * must also stay above the two lists that copy this array. Position matters:
     * loadWatchFaceDescriptionXML falls back to index 1, the dials2 entry.
     */
    static final WatchFaceDescription mCommonDefaultDescription[] = {
        new WatchFaceDescription("minimal", "1.0", "dark", null, null, null, 0xCC0000, 0xCC0000, null, Constants.Date.HIDE),
        new WatchFaceDescription("dials2", "1.0", "light", "SF", "LON", null, 1, 0, null, Constants.Date.SHOW),
        new WatchFaceDescription("chrono", "1.0", "dark", "SF", "LON", null, 0x1293CC, 0x1293CC, null, Constants.Date.HIDE),
        new WatchFaceDescription("roman", "1.0", "light", null, null, null, 1, 0xC7B299, null, Constants.Date.HIDE),
        new WatchFaceDescription("classic", "1.0", "light", null, null, null, 0xF4B903, 0xF4B903, null, Constants.Date.SHOW),
        new WatchFaceDescription("blossoms", "1.0", "light", null, null, null, 5, 0xF15A24, null, Constants.Date.HIDE),
        new WatchFaceDescription("revolve", "1.0", "dark", null, null, null, 0x036691, 0x124466, null, Constants.Date.HIDE),
        new WatchFaceDescription("digital", "1.0", "dark", null, null, null, 0xFFC709, 0xC58800, null, Constants.Date.HIDE),
        new WatchFaceDescription("retro", "1.0", "light", null, null, null, 0x138C5D, 0x138C5D, null, Constants.Date.HIDE),
        new WatchFaceDescription("pascual", "1.0", "dark", null, null, null, 0x1293CC, 0x006EA5, null, Constants.Date.SHOW),
        new WatchFaceDescription("minimal2", "1.0", "dark", Constants.Complication.STEPS, Constants.Complication.NONE, Constants.Complication.NONE, null, null, null, 1, 0x1293CC, null, Constants.Date.HIDE, false),
        new WatchFaceDescription("minimal3", "1.0", "dark", null, null, null, 1, 3, null, Constants.Date.HIDE, false, false),
        new WatchFaceDescription("sport", "1.0", "dark", null, null, null, 0, 0, null, Constants.Date.HIDE, false, false, false),
    };


    /**
     * The phone list is the 13 common entries plus dials3 and dials4 (15 in all); the watch list
     * also adds custom (16). Both hold the same element objects as the common array, not copies.
     */
    static final WatchFaceDescription mPhoneDefaultDescription[] = getPhoneDefaultDescription();
    static final WatchFaceDescription mDefaultDesciption[] = getWatchDefaultDescription();

    /**
     * The empty strings, the UNDEFINED date and the null complications are what a parsed
     * description keeps for any attribute absent from the XML.
     */
    public String version = "";
    public String watchface = "";
    public String theme = "";
    /**
     * left, right and center hold either the plain slot attributes or the complication type read
     * with a slot's complication. The parser overwrites the first with the second when both
     * appear, and updateProviderName also writes here.
     */
    public String left = "";
    public String right = "";
    public String center = "";
    public int color1 = 0;
    public int color2 = 0;
    /**
     * color3 and color4 are set only by setDependentColors and are never serialized.
     */
    public int color3 = 0;
    public int color4 = 0;
    public String numerals = "";
    public Constants.Date date = Constants.Date.UNDEFINED;
    /**
     * Null until set by the complication constructor or the parser. The writer emits the
     * complication param when any of the three is non-null.
     */
    public Constants.Complication leftComplication = null;
    public Constants.Complication centerComplication = null;
    public Constants.Complication rightComplication = null;
    public boolean sweepSecond = false;
    public boolean notificationCount = false;
    public boolean analog = false;
    /**
     * -1 means no provider: the writer omits the provider attribute for -1, and the parser leaves
     * -1 when the attribute is missing.
     */
    public int leftProviderId = -1;
    public int centerProviderId = -1;
    public int rightProviderId = -1;

    /**
     * Delegates with analog false. Complications stay null and provider ids stay -1 from their
     * field initializers.
     */
    public WatchFaceDescription(String watchface, String version, String theme, String left,
            String right, String center,
            int color1, int color2, String num, Constants.Date date, boolean sweepSecond, boolean notificationCount) {

        this(watchface, version, theme, left, right, center, color1, color2, num, date, sweepSecond, notificationCount,
                false);
    }

    /**
     * Copies the plain fields first and then runs setDependentColors, because the derived colors
     * depend on watchface, theme, color1 and color2 already being set.
     */
    public WatchFaceDescription(String watchface, String version, String theme, String left,
            String right, String center,
            int color1, int color2, String num, Constants.Date date, boolean sweepSecond, boolean notificationCount,
            boolean analog) {

        this.version = version;
        this.watchface = watchface;
        this.theme = theme;
        this.left = left;
        this.right = right;
        this.center = center;
        this.color1 = color1;
        this.color2 = color2;
        this.numerals = num;
        this.date = date;
        this.sweepSecond = sweepSecond;
        this.notificationCount = notificationCount;
        this.analog = analog;

        setDependentColors(this);
    }

    /**
     * Leaves every field at its initializer. The parser uses it, fills the fields, and derives the
     * colors itself at the end.
     */
    public WatchFaceDescription() {
    }

    /**
     * Shorthand for a description with sweep second and notification count both off.
     */
    public WatchFaceDescription(String watchface, String version, String theme, String left,
            String right, String center,
            int color1, int color2, String num, Constants.Date dd) {

        this(watchface, version, theme, left, right, center, color1, color2, num, dd, false, false);
    }

    /**
     * Builds a face with complication slots. The slot strings come from the type parameters, which
     * every default entry passes as null, and analog stays false.
     */
    public WatchFaceDescription(String watchface, String version, String theme, Constants.Complication left, Constants.Complication right,
                                Constants.Complication center, String leftType, String rightType, String centerType,
                                int color1, int color2, String num, Constants.Date dd, boolean sweepSecond) {

        this.version = version;
        this.watchface = watchface;
        this.theme = theme;
        this.color1 = color1;
        this.color2 = color2;
        this.numerals = num;
        this.leftComplication = left;
        this.rightComplication = right;
        this.centerComplication = center;
        this.date = dd;
        this.left = leftType;
        this.right = rightType;
        this.center = centerType;
        this.sweepSecond = sweepSecond;
        this.notificationCount = false;

        setDependentColors(this);
    }

    /**
     * Encodes the string with the platform default charset before parsing. The result behaves like
     * parseWatchfaceDescription, including its partly filled object on failure.
     */
    public static WatchFaceDescription parseWatchfaceDescriptionFromXML(String xml) {
        InputStream iStream = new ByteArrayInputStream(xml.getBytes());
        return parseWatchfaceDescription(iStream);
    }

    /**
     * Always returns a description, even when parsing fails: a parser, SAX or IO error is logged,
     * and the fields read so far, or their defaults, are kept. Every param is merged into the same
     * object in document order, so a later param overrides an earlier one for any attribute it
     * carries, and an absent attribute leaves its field untouched.
     */
    public static WatchFaceDescription parseWatchfaceDescription(InputStream is) {
        WatchFaceDescription fd = new WatchFaceDescription();
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            // Reject DOCTYPE declarations so no external entities are resolved, where the parser supports it
            try {
                // With this feature set, a document containing a DOCTYPE makes parse throw a
                // SAXException, which the handler below logs.
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                Log.w(TAG, "disallow-doctype-decl not supported: " + e.getMessage());
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(is);

            // If more than one element matches, version takes the last one's value. getAttribute
            // returns an empty string for a missing attribute, so version can become empty.
            NodeList metaList = doc.getElementsByTagName("watchface_description");

            for (int i = 0; i < metaList.getLength(); i++) {
                Element element = (Element) metaList.item(i);
                fd.version = element.getAttribute("version");

                // getElementsByTagName searches all descendants, not only direct children.
                NodeList paramlist = element.getElementsByTagName("param");
                for (int j = 0; j < paramlist.getLength(); j++) {
                    Element param = (Element) paramlist.item(j);
                    String str = param.getAttribute("watchface");

                    if (!str.isEmpty()) {
                        fd.watchface = str;
                    }

                    str = param.getAttribute("theme");
                    if (!str.isEmpty()) {
                        fd.theme = str;
                    }

                    str = param.getAttribute("color1");

                    if (!str.isEmpty()) {
                        // Colors are read as hex with no prefix, matching Integer.toHexString in
                        // the writer: "1293cc" becomes 0x1293CC. A non-hex value throws
                        // NumberFormatException, which none of the catch blocks handles.
                        fd.color1 = (Integer.valueOf(str, 16)).intValue();
                    }

                    str = param.getAttribute("color2");
                    if (!str.isEmpty()) {
                        fd.color2 = (Integer.valueOf(str, 16)).intValue();
                    }

                    str = param.getAttribute("left");
                    if (!str.isEmpty()) {
                        fd.left = str;
                    }

                    str = param.getAttribute("right");
                    if (!str.isEmpty()) {
                        fd.right = str;
                    }

                    str = param.getAttribute("center");

                    if (!str.isEmpty()) {
                        fd.center = str;
                    }

                    str = param.getAttribute("numerals");
                    if (!str.isEmpty()) {
                        fd.numerals = str;
                    }

                    str = param.getAttribute("date");
                    if (!str.isEmpty()) {
                        // Values other than hide and show leave date as it was.
                        if ("hide".equals(str)) {
                            fd.date = Constants.Date.HIDE;
                        } else if ("show".equals(str)) {
                            fd.date = Constants.Date.SHOW;
                        }
                    }

                    str = param.getAttribute("left_complication");
                    if (!str.isEmpty()) {
                        // Unknown names map to NONE. The slot string is replaced by the type
                        // attribute even when that attribute is absent, so a left value read
                        // earlier in the same param becomes empty. A non-numeric provider id
                        // throws from parseInt and is not caught.
                        fd.leftComplication = parseComp(str);
                        fd.left = param.getAttribute("left_complication_type");
                        String provId = param.getAttribute("left_provider");
                        if (!provId.isEmpty()) {
                            fd.leftProviderId = (Integer.parseInt(provId));
                        }
                    }

                    str = param.getAttribute("center_complication");
                    if (!str.isEmpty()) {
                        fd.centerComplication = parseComp(str);
                        // The center slot's type is stored under bottom_complication_type, the
                        // same name the writer uses.
                        fd.center = param.getAttribute("bottom_complication_type");
                        String provId = param.getAttribute("center_provider");
                        if (!provId.isEmpty()) {
                            fd.centerProviderId = (Integer.parseInt(provId));
                        }
                    }

                    str = param.getAttribute("right_complication");
                    if (!str.isEmpty()) {
                        fd.rightComplication = parseComp(str);
                        fd.right = param.getAttribute("right_complication_type");
                        String provId = param.getAttribute("right_provider");
                        if (!provId.isEmpty()) {
                            fd.rightProviderId = (Integer.parseInt(provId));
                        }
                    }

                    str = param.getAttribute("sweep_second");
                    // Only the exact value true turns these flags on. A later false or missing
                    // value never turns them off again.
                    if ("true".equals(str)) {
                        fd.sweepSecond = true;
                    }

                    str = param.getAttribute("notification_count");
                    if ("true".equals(str)) {
                        fd.notificationCount = true;
                    }

                    // This is assigned only by a param element that carries the attribute, so the
                    // last such param element decides it. A param without the attribute keeps the
                    // earlier value.
                    str = param.getAttribute("analog_digital");
                    if (!str.isEmpty()) {
                        fd.analog = "analog".equals(str);
                    }
                }
            }
        } catch (ParserConfigurationException e) {
            Log.e(TAG, "ParserConfigurationException: " + e.getMessage());
        } catch (SAXException e) {
            Log.e(TAG, "SAXException: " + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "IOException: " + e.getMessage());
        }
        // Runs after a failure too, so even a partly read description gets its dependent colors.
        setDependentColors(fd);
        return fd;
    }

    /**
     * Compares the string with each constant's toString, case-sensitively, which is the form the
     * writer stores. Null, empty or unmatched input yields NONE.
     */
    public static Constants.Complication parseComp(String str) {
        Constants.Complication comp = Constants.Complication.NONE;
        if (str != null && str.length() > 0) {
            Constants.Complication list[] = Constants.Complication.values();
            for (Constants.Complication t : list) {
                if (str.equals(t.toString())) {
                    return t;
                }
            }
        }
        return comp;
    }

    /**
     * Derives color3, and color4 for dials4 and minimal2, from a one-based index in color1 or
     * color2. An index outside a table is logged and replaced by entry 0. Example: dials4 with
     * color1 2 uses index 1 in both tables; with color1 0 the index is -1, so entry 0 is used.
     * Faces not listed keep color3 and color4 unchanged.
     */
    private static void setDependentColors(WatchFaceDescription wfd) {
        if (wfd.watchface.equals("dials3")) {

            // Under any other theme, color3 is left as it was, which is 0 for a fresh object.
            if (wfd.theme.equals("dark")) {
                if (wfd.color1 == 3) {
                    wfd.color3 = dials3TextColors[1];
                } else {
                    wfd.color3 = dials3TextColors[0];
                }
            }
        } else if (wfd.watchface.equals("dials4")) {

            int index = wfd.color1 - 1;
            if (index < 0 || index >= dials4TextColors.length) {
                Log.e(TAG, "bad value for text color index " + index);
                index = 0;
            }
            wfd.color3 = dials4TextColors[index];
            wfd.color4 = dials4RingColors[index];
        } else if (wfd.watchface.equals("minimal3")) {
            // minimal3 indexes by color2 rather than color1. The minimal3 default, dark with
            // color2 3, gives index 2, the third dark entry.
            int index = wfd.color2 - 1;
            if (index < 0 || index >= minimal3DarkTextColors.length) {
                Log.e(TAG, "bad value for text color index " + index);
                index = 0;
            }

            if ("dark".equals(wfd.theme)) {
                wfd.color3 = minimal3DarkTextColors[index];
            } else {
                wfd.color3 = minimal3LightTextColors[index];
            }

        } else if (wfd.watchface.equals("minimal2")) {
            // The limit is the date table's length, 5, so color1 values 1 to 5 are in range; the
            // minimal2 default uses color1 1, index 0.
            int index = wfd.color1 - 1;
            if (index < 0 || index >= minimal2DateColors.length) {
                Log.e(TAG, "bad value for text color index " + index);
                index = 0;
            }
            wfd.color3 = minimal2DateColors[index];
            wfd.color4 = minimal2ActivityColors[index];
        }
    }

    /**
     * Builds the XML that parseWatchfaceDescription reads, spreading values over several param
     * elements that the parser merges back. With a file, it writes there and returns null; without
     * one, it returns the text. Any parser or transformer error is logged and null is returned.
     */
    public static String createWatchfaceDescriptionXML(WatchFaceDescription fd, File file) {
        String fdXML = null;
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbFactory.newDocumentBuilder();

            Document doc = db.newDocument();
            Element rootElement = doc.createElement("watchface_description");
            doc.appendChild(rootElement);

            Attr attr = doc.createAttribute("version");
            attr.setValue(fd.version);
            rootElement.setAttributeNode(attr);

            // parameters
            Element paramWatchFaceElement = doc.createElement("param");
            attr = doc.createAttribute("watchface");
            attr.setValue(fd.watchface);
            paramWatchFaceElement.setAttributeNode(attr);

            // Null or empty slot strings are omitted, so parsing leaves those fields as empty
            // strings.
            if (fd.left != null && !fd.left.isEmpty()) {
                attr = doc.createAttribute("left");
                attr.setValue(fd.left);
                paramWatchFaceElement.setAttributeNode(attr);
            }

            if (fd.right != null && !fd.right.isEmpty()) {
                attr = doc.createAttribute("right");
                attr.setValue(fd.right);
                paramWatchFaceElement.setAttributeNode(attr);

            }

            if (fd.center != null && !fd.center.isEmpty()) {
                attr = doc.createAttribute("center");
                attr.setValue(fd.center);
                paramWatchFaceElement.setAttributeNode(attr);
            }

            rootElement.appendChild(paramWatchFaceElement);

            Element paramThemeElement = doc.createElement("param");
            attr = doc.createAttribute("theme");
            attr.setValue(fd.theme);
            paramThemeElement.setAttributeNode(attr);
            rootElement.appendChild(paramThemeElement);

            if (fd.numerals != null && !fd.numerals.isEmpty()) {

                Element paramNumeralsElement = doc.createElement("param");
                attr = doc.createAttribute("numerals");
                attr.setValue(fd.numerals);
                paramNumeralsElement.setAttributeNode(attr);
                rootElement.appendChild(paramNumeralsElement);
            }

            // Both colors are always written, as lowercase hex without a prefix. color3 and color4
            // are not written, since parsing derives them again.
            Element paramAccentElement = doc.createElement("param");
            attr = doc.createAttribute("color1");
            attr.setValue(Integer.toHexString(fd.color1));
            paramAccentElement.setAttributeNode(attr);
            attr = doc.createAttribute("color2");
            attr.setValue(Integer.toHexString(fd.color2));
            paramAccentElement.setAttributeNode(attr);
            rootElement.appendChild(paramAccentElement);

            // UNDEFINED writes nothing; any value other than SHOW is written as hide.
            if (fd.date != Constants.Date.UNDEFINED) {

                Element paramDate = doc.createElement("param");
                attr = doc.createAttribute("date");

                if (fd.date == Constants.Date.SHOW) {
                    attr.setValue("show");
                } else {
                    attr.setValue("hide");
                }

                paramDate.setAttributeNode(attr);
                rootElement.appendChild(paramDate);
            }

            // False flags are omitted, which parses back to false because the parser only ever
            // sets them to true.
            if (fd.sweepSecond) {
                Element paramSecond = doc.createElement("param");
                attr = doc.createAttribute("sweep_second");
                attr.setValue("true");
                paramSecond.setAttributeNode(attr);
                rootElement.appendChild(paramSecond);
            }

            if (fd.notificationCount) {
                Element paramNotification = doc.createElement("param");
                attr = doc.createAttribute("notification_count");
                attr.setValue("true");
                paramNotification.setAttributeNode(attr);
                rootElement.appendChild(paramNotification);
            }

            // analog true is written as analog_digital="analog"; false is omitted, so on parse the
            // field keeps its default, false.
            if (fd.analog) {
                Element paramNotification = doc.createElement("param");
                attr = doc.createAttribute("analog_digital");
                attr.setValue("analog");
                paramNotification.setAttributeNode(attr);
                rootElement.appendChild(paramNotification);
            }

            // Once this block runs, toString is called on all three complication fields, so a
            // description carrying any complication must carry all three. The complication
            // constructor sets them together.
            if (fd.leftComplication != null || fd.rightComplication != null
                || fd.centerComplication != null) {

                // All three slots share one param element. Their type and provider attributes
                // appear only when set, which mirrors the parser's defaults.
                Element paramComp = doc.createElement("param");
                attr = doc.createAttribute("left_complication");
                attr.setValue(fd.leftComplication.toString());
                paramComp.setAttributeNode(attr);
                if (fd.left != null && fd.left.length() > 0) {
                    attr = doc.createAttribute("left_complication_type");
                    attr.setValue(fd.left);
                    paramComp.setAttributeNode(attr);
                }
                if (fd.leftProviderId != -1) {
                    attr = doc.createAttribute("left_provider");
                    attr.setValue(Integer.toString(fd.leftProviderId));
                    paramComp.setAttributeNode(attr);
                }
                attr = doc.createAttribute("center_complication");
                attr.setValue(fd.centerComplication.toString());
                paramComp.setAttributeNode(attr);
                if (fd.center != null && fd.center.length() > 0) {
                    attr = doc.createAttribute("bottom_complication_type");
                    attr.setValue(fd.center);
                    paramComp.setAttributeNode(attr);
                }
                if (fd.centerProviderId != -1) {
                    attr = doc.createAttribute("center_provider");
                    attr.setValue(Integer.toString(fd.centerProviderId));
                    paramComp.setAttributeNode(attr);
                }
                attr = doc.createAttribute("right_complication");
                attr.setValue(fd.rightComplication.toString());
                paramComp.setAttributeNode(attr);
                if (fd.right != null && fd.right.length() > 0) {
                    attr = doc.createAttribute("right_complication_type");
                    attr.setValue(fd.right);
                    paramComp.setAttributeNode(attr);
                }
                if (fd.rightProviderId != -1) {
                    attr = doc.createAttribute("right_provider");
                    attr.setValue(Integer.toString(fd.rightProviderId));
                    paramComp.setAttributeNode(attr);
                }
                rootElement.appendChild(paramComp);

            }

            // write the content to the file, or to a string when no file is given
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            if (file != null) {
                DOMSource source = new DOMSource(doc);
                StreamResult result = new StreamResult(file);
                transformer.transform(source, result);
            } else {
                DOMSource source = new DOMSource(doc);
                StringWriter strWriter = new StringWriter();
                StreamResult result = new StreamResult(strWriter);
                transformer.transform(source, result);
                fdXML = strWriter.toString();
            }

        } catch (ParserConfigurationException e) {
            Log.e(TAG, "ParserConfigurationException: " + e.getMessage());
        } catch (TransformerConfigurationException e) {
            Log.e(TAG, "TransformerConfigurationException: " + e.getMessage());
        } catch (TransformerException e) {
            Log.e(TAG, "TransformerConfigurationException: " + e.getMessage());
        }

        return fdXML;
    }

    /**
     * Copies the common element references into a longer array, then appends dials3 and dials4
     * with DATE, STEPS and WEATHER in the left, right and center slots. Example: 13 common entries
     * put the extras at indexes 13 and 14, 15 entries in all.
     */
    private static WatchFaceDescription[] getPhoneDefaultDescription() {
        WatchFaceDescription temp[] = new WatchFaceDescription[mCommonDefaultDescription.length + 2];
        for (int i = 0; i < mCommonDefaultDescription.length; i++) {
            temp[i] = mCommonDefaultDescription[i];
        }
        temp[mCommonDefaultDescription.length] = new WatchFaceDescription("dials3", "1.0",
            "dark",
            Constants.Complication.DATE, Constants.Complication.STEPS, Constants.Complication.WEATHER, null, null, null,
            1, 0xF4B903, null, Constants.Date.HIDE, false);

        temp[mCommonDefaultDescription.length + 1] = new WatchFaceDescription("dials4", "1.0",
            "dark",
            Constants.Complication.DATE, Constants.Complication.STEPS, Constants.Complication.WEATHER, null, null, null,
            2, 1, null, Constants.Date.HIDE, false);

        return temp;
    }

    /**
     * Same scheme for the watch: dials3 and dials4 use LEFT_DIAL, RIGHT_DIAL and CENTER_DIAL. A
     * custom entry follows at index 15, giving 16 entries; custom appears only in this list.
     */
    private static WatchFaceDescription[] getWatchDefaultDescription() {
        WatchFaceDescription temp[] = new WatchFaceDescription[mCommonDefaultDescription.length + 3];
        for (int i = 0; i < mCommonDefaultDescription.length; i++) {
            temp[i] = mCommonDefaultDescription[i];
        }
        temp[mCommonDefaultDescription.length] = new WatchFaceDescription("dials3", "1.0",
            "dark",
            Constants.Complication.LEFT_DIAL, Constants.Complication.RIGHT_DIAL,
            Constants.Complication.CENTER_DIAL,
            null, null, null, 1, 0xF4B903, null, Constants.Date.HIDE, false);

        temp[mCommonDefaultDescription.length + 1] = new WatchFaceDescription("dials4", "1.0",
            "dark",
            Constants.Complication.LEFT_DIAL, Constants.Complication.RIGHT_DIAL,
            Constants.Complication.CENTER_DIAL,
            null, null, null, 2, 1, null, Constants.Date.HIDE, false);

        temp[mCommonDefaultDescription.length + 2] = new WatchFaceDescription("custom", "1.0",
            "light", null, null, null, 0, 0, null, Constants.Date.HIDE);

        return temp;
    }

    /**
     * True when the face name matches a default entry in the list for this device type, as
     * reported by isWatch. A name present only in stored preferences does not count.
     */
    public static boolean isCompatible(Context context, String wf) {
        boolean rec = false;
        WatchFaceDescription comp[] = null;
        TransportHandler transport = TransportHandler.getInstance(context);
        if (transport.isWatch()) {
            comp = mDefaultDesciption;
        } else {
            comp = mPhoneDefaultDescription;
        }

        for (int i = 0; i < comp.length; i++) {
            if (wf.contentEquals(comp[i].watchface)) {
                rec = true;
                break;
            }
        }
        return rec;
    }

    /**
     * One preference per face name holds the whole XML. commit writes synchronously, and its
     * boolean result is ignored.
     */
    public static void saveWatchFaceDescription(Context context, String watchface, String xml) {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(watchface, xml);
        editor.commit();
    }

    /**
     * Returns the stored XML for the face or, on first use, serializes that face's default entry
     * and saves it, so later calls read the stored copy instead. An unknown face falls back to the
     * stored classic XML, then to comp[1], the dials2 default; that fallback is not saved under
     * the requested name.
     */
    public static String loadWatchFaceDescriptionXML(Context context, String watchface) {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String xml = settings.getString(watchface, "");

        WatchFaceDescription comp[] = null;
        TransportHandler transport = TransportHandler.getInstance(context);
        if (transport.isWatch()) {
            comp = mDefaultDesciption;
        } else {
            comp = mPhoneDefaultDescription;
        }
        if (xml.isEmpty()) {
            boolean found = false;
            for (int i = 0; i < comp.length; i++) {
                if (watchface.equals(comp[i].watchface)) {
                    found = true;

                    // The default entry itself is passed here, and it is shared by the static
                    // lists, so any change the call makes to it is seen by every later lookup.
                    if (AppUtil.isLocationProviderDisabled(context)) {
                        Log.w(TAG, "loadWatchFaceDescription | locationProvider Disabled | Replacing Weather complication with Battery");
                        ComplicationActor.disableOrReplaceComplication(context, Constants.Complication.WEATHER, Constants.Complication.BATTERY, comp[i]);
                    }

                    xml = createWatchfaceDescriptionXML(comp[i], null);
                    saveWatchFaceDescription(context, watchface, xml);
                    break;
                }
            }
            if (!found) {
                xml = settings.getString("classic", "");
                if (xml.isEmpty()) {
                    xml = createWatchfaceDescriptionXML(comp[1], null);
                }
            }
        }
        return xml;
    }

    /**
     * Parses the XML from loadWatchFaceDescriptionXML and returns null only when that string is
     * empty. Changes made here (weather replaced while location is off, or the dials upgrade on a
     * watch) are serialized and saved, so the stored XML matches the returned object.
     */
    public static WatchFaceDescription loadWatchFaceDescription(Context context, String watchface) {

        WatchFaceDescription fd = null;
        String xml = loadWatchFaceDescriptionXML(context, watchface);
        if (xml.isEmpty()) {
            Log.d(TAG, "loadWatchFaceDescription null");
        } else {
            fd = parseWatchfaceDescriptionFromXML(xml);
            boolean upDated = false;
            // Because of the &&, the replacement runs only while the location provider is
            // disabled, and upDated is set only when the call reports a change.
            if (AppUtil.isLocationProviderDisabled(context) &&
                ComplicationActor.disableOrReplaceComplication(context, Constants.Complication.WEATHER, Constants.Complication.BATTERY, fd)) {
                upDated = true;
                Log.w(TAG, "loadWatchFaceDescription | locationProvider Disabled | Replacing Weather complication with Battery");
            }

            Log.d(TAG, "loadWatchFaceDescription" + fd);

            TransportHandler transport = TransportHandler.getInstance(context);
            if (transport.isWatch()) {
                Log.d(TAG, "loadWatchFaceDescription watch true");
                // On a watch these two faces always go through upgradeComplication, and the result
                // is saved again on every load.
                if ("dials3".equals(watchface)
                    || "dials4".equals(watchface)) {
                    ComplicationActor.upgradeComplication(context, fd);
                    upDated = true;
                }
            }
            if (upDated) {
                String nuevo = createWatchfaceDescriptionXML(fd, null);
                saveWatchFaceDescription(context, watchface, nuevo);
            }
        }
        return fd;
    }

    /**
     * Stores the name of the provider now filling a slot (1 left, 2 bottom, 3 right) and saves the
     * description when it changed.
     */
    public void updateProviderName(Context context, int complicationId, String providerName) {
        // Null is stored as the empty string, so null and empty count as the same name. Example:
        // id 2 with an empty center and name "x" sets center and saves; a second call with "x"
        // saves nothing. Ids other than 1, 2 and 3 change nothing.
        String name = providerName == null ? "" : providerName;
        String old;
        switch (complicationId) {
            case 1:
                old = left;
                left = name;
                break;
            case 2:
                old = center;
                center = name;
                break;
            case 3:
                old = right;
                right = name;
                break;
            default:
                return;
        }
        // The save re-serializes this whole object under its own watchface key, and only when the
        // slot value actually changed.
        if (!name.equals(old)) {
            saveWatchFaceDescription(context, watchface, createWatchfaceDescriptionXML(this, null));
        }
    }

    /**
     * Debug text only; it omits color3, color4, the flags and the provider ids.
     */
    @Override
    public String toString() {
        return "version:" + version +
                " this.watchface:" + watchface +
                " this.theme:" + theme +
                " this.left:" + left +
                " this.right: " + right +
                " this.center: " + center +
                " this.color1: " + color1 +
                " this. color2: " + color2 +
                " this.numerals: " + numerals +
                " this.date: " + date +
                " this.leftComplication: " + leftComplication +
                " this.rightComplication: " + rightComplication +
                " this.centerComplication: " + centerComplication;
    }
}
