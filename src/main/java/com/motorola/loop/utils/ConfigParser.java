/*
 * Loads a watch face description into a caller's actor list, metadata Bundle and background
 * settings, either by parsing an XML file found in a root directory or by reading a cached binary
 * file. The same three structures can also be written out as that binary file. parse builds one
 * ActorParams per Actor element. saveBinaryConfig writes settings, then metadata, then actors, and
 * parseBinaryConfig reads them back in that order. Two fields carry state between these calls:
 * mXmlVersion, set by setVersion from the metadata's engine_version, decides whether per-model
 * transforms and strings exist in either format; mFiles, filled by findWatchXml, is what
 * findFilePath searches.
 */
package com.motorola.loop.utils;

import android.content.Context;
import android.os.Bundle;

import com.motorola.loop.WatchFace.BackgroundSettings;
import com.motorola.loop.actors.Actor.ActorParams;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Instances keep state across calls (root directory, directory listing, format version), so a
 * later call on the same instance sees what an earlier one set.
 */
public class ConfigParser {

    /**
     * Root directory of the watch face, set at the start of parse and used as the prefix for every
     * resolved path.
     */
    protected String mRootDir;
    /**
     * Format version, either "1.0" or "1.1"; only "1.1" adds a transform and string map to each
     * model in both the XML and binary paths.
     */
    private String mXmlVersion = "1.0";
    /**
     * Names listed in the root directory by findWatchXml; findFilePath checks them to decide
     * whether a file sits in the root or in a child directory.
     */
    private String[] mFiles;

    public ConfigParser() {}

    public void parse(String rootDir, Context context, ArrayList<ActorParams> actors, Bundle metadata,
                      BackgroundSettings cwSettings) throws IOException {
        // This must be set before findWatchXml and findFilePath run, because both build paths from
        // it.
        mRootDir = rootDir;
        // Besides finding the XML, this fills mFiles, which the model path resolution below relies
        // on.
        String xmlFileName = findWatchXml(context);

        InputStream inputStream = FileUtils.openFile(context, xmlFileName);

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            // An IOException here propagates to the caller; only parser configuration and SAX
            // errors are caught below.
            Document doc = db.parse(inputStream);

            // Parse metadata
            NodeList metadataElements = doc.getElementsByTagName("Metadata");
            parseMetadata(metadataElements, metadata);
            // The version must be known before actors are parsed, because parseModels reads model
            // vectors and strings only for "1.1".
            setVersion(metadata);

            // Parse Clockworks settings if they exist
            NodeList bgElements = doc.getElementsByTagName("ClockworksSettings");
            // Settings are applied only when exactly one settings element exists; with zero or
            // several, cwSettings keeps the values it came in with.
            if (bgElements.getLength() == 1) {
                Element settings = (Element) bgElements.item(0);
                NodeList element = settings.getElementsByTagName("String");
                parseClockworksSettings(element, cwSettings);
            }


            // The document is searched at every depth, so Actor elements are returned in document
            // order wherever they are nested.
            NodeList actorElements = doc.getElementsByTagName("Actor");

            for (int i = 0; i < actorElements.getLength(); i++) {
                Element actorElement = (Element) actorElements.item(i);

                ActorParams actor = new ActorParams();
                actor.type = actorElement.getAttribute("type");
                // A missing or non-numeric layer attribute throws NumberFormatException, which is
                // not caught here and leaves the actors added so far in the list.
                actor.layer = Integer.parseInt(actorElement.getAttribute("layer"));

                NodeList modelElement = actorElement.getElementsByTagName("Model");
                parseModels(modelElement, actor);

                // getElementsByTagName matches all descendants, so this also sees Vector elements
                // nested inside models; model-level values use the distinct ModelVector and
                // ModelString tags, which keeps them out of these actor-level lists.
                NodeList vectorElements = actorElement.getElementsByTagName("Vector");
                actor.transform = new ActorParams.Transform();
                parseVectors(vectorElements, actor.transform);

                NodeList stringElements = actorElement.getElementsByTagName("String");
                actor.args = parseStrings(stringElements);

                NodeList animationElements = actorElement.getElementsByTagName("Animation");
                parseAnimations(animationElements, actor);

                // An actor is kept when it has no models or when its first model's texture path
                // does not end in watch_frame.png. For example, a texture resolved to
                // "root/watch_frame.png" drops the whole actor.
                if (actor.models == null || !actor.models[0].textureFile.endsWith("watch_frame.png")) {
                    actors.add(actor);
                }
            }
        } catch (ParserConfigurationException e) {
            // After a logged parse error the method returns normally, and actors and metadata keep
            // whatever was added before the failure.
            Log.e("ConfigParser", "ParserConfigurationException: " + e.getMessage());
        } catch (SAXException e) {
            Log.e("ConfigParser", "SAXException: " + e.getMessage());
        } finally {
            // Closing in finally releases the stream on both success and the exceptions that
            // propagate.
            inputStream.close();
        }
    }

    /**
     * Returns the first name ending in ".xml", in the order FileUtils.list gives them, joined to
     * the root with "/". When none matches, it returns the empty string.
     */
    protected String findWatchXml(Context context) throws IOException {
        mFiles = FileUtils.list(context, mRootDir);
        for (String file : mFiles) {
            if (file.endsWith(".xml")) {
                return mRootDir + "/" + file;
            }
        }
        return "";
    }

    /**
     * Resolves an attribute value to a path. A null or empty name comes back unchanged. Without a
     * child directory the name is always put under the root. With one, a name that appears in the
     * root listing is put under the root; otherwise the child directory is used alone, without the
     * root prefix. Example: root "faces/a", obj "hand.obj" absent from the listing gives
     * "models/hand.obj".
     */
    private String findFilePath(String filename, String childDir) {
        if (filename != null && !filename.isEmpty()) {
            if (childDir != null && !childDir.isEmpty()) {
                for (String file : mFiles) {
                    if (file.equals(filename)) {
                        return mRootDir + File.separator + filename;
                    }
                }
                return childDir + "/" + filename;
            } else {
                return mRootDir + File.separator + filename;
            }
        } else {
            return filename;
        }
    }

    /**
     * Resets to "1.0" first so an earlier "1.1" cannot carry over; only an exact "1.1"
     * engine_version switches it, and a missing key keeps "1.0".
     */
    private void setVersion(Bundle metadata) {
        mXmlVersion = "1.0";
        String engineVersion = metadata.getString("engine_version");
        if ("1.1".equals(engineVersion))
            mXmlVersion = "1.1";
    }

    /**
     * numModels is always recorded, but the models array is created only when at least one Model
     * element exists.
     */
    protected void parseModels(NodeList modelElements, ActorParams actor) {
        int numModels = modelElements.getLength();
        actor.numModels = numModels;
        if (numModels > 0) {
            actor.models = new ActorParams.ModelParams[numModels];
            for (int i = 0; i < numModels; i++) {
                Element modelElement = (Element) modelElements.item(i);
                ActorParams.ModelParams model = new ActorParams.ModelParams();

                model.id = modelElement.getAttribute("id");
                // DOM getAttribute gives an empty string for a missing attribute, which
                // findFilePath returns unchanged.
                model.objFile = findFilePath(modelElement.getAttribute("obj"), "models");
                int extension = model.objFile.lastIndexOf(".");
                // The binary mesh path swaps the text after the last dot for ".bin", e.g.
                // "models/hand.obj" becomes "models/hand.bin".
                model.binFile = model.objFile.substring(0, extension).concat(".bin");
                model.textureFile = findFilePath(modelElement.getAttribute("texture"), null);
                model.ambientFile = findFilePath(modelElement.getAttribute("ambient"), null);
                model.textureFile24HrAm = findFilePath(modelElement.getAttribute("texture_24hr_am"), null);
                model.textureFile24HrPm = findFilePath(modelElement.getAttribute("texture_24hr_pm"), null);
                model.ambientFile24HrAm = findFilePath(modelElement.getAttribute("ambient_24hr_am"), null);
                model.ambientFile24HrPm = findFilePath(modelElement.getAttribute("ambient_24hr_pm"), null);
                model.textureFileNumerals = findFilePath(modelElement.getAttribute("texture_numerals"), null);
                model.ambientFileNumerals = findFilePath(modelElement.getAttribute("ambient_numerals"), null);

                model.vertexShaderFile = modelElement.getAttribute("vertexShader");
                if (model.vertexShaderFile.isEmpty()) {
                    // The default shader paths are used as written, without the root prefix, while
                    // a given shader name goes through findFilePath with the "shaders" child
                    // directory.
                    model.vertexShaderFile = "shaders/defaultVertex.txt";
                } else {
                    model.vertexShaderFile = findFilePath(model.vertexShaderFile, "shaders");
                }

                model.fragmentShaderFile = modelElement.getAttribute("fragmentShader");
                if (model.fragmentShaderFile.isEmpty()) {
                    model.fragmentShaderFile = "shaders/defaultFragment.txt";
                } else {
                    model.fragmentShaderFile = findFilePath(model.fragmentShaderFile, "shaders");
                }

                // For "1.0" files, model.transform and model.args are not set here, and the binary
                // writer and reader skip them for the same version.
                if ("1.1".equals(mXmlVersion)) {
                    NodeList vectors = modelElement.getElementsByTagName("ModelVector");
                    NodeList strings = modelElement.getElementsByTagName("ModelString");
                    model.transform = new ActorParams.Transform();
                    parseVectors(vectors, model.transform);
                    model.args = parseStrings(strings);
                }

                actor.models[i] = model;
            }
        }
    }

    /**
     * Each Vector is routed by its id attribute; unknown ids are ignored, and a repeated id
     * overwrites the earlier value.
     */
    protected void parseVectors(NodeList vecElements, ActorParams.Transform transform) {
        for (int i = 0; i < vecElements.getLength(); i++) {
            Element vec = (Element) vecElements.item(i);

            String v0 = vec.getAttribute("v0");
            String v1 = vec.getAttribute("v1");
            String v2 = vec.getAttribute("v2");
            String v3 = vec.getAttribute("v3");

            if (vec.getAttribute("id").equals("position")) {
                // position, scale and rotation_anchor take three components from v0 to v2; color
                // also takes v3.
                transform.position = stringsToVec(3, v0, v1, v2, v3);
            } else if (vec.getAttribute("id").equals("scale")) {
                transform.scale = stringsToVec(3, v0, v1, v2, v3);
            } else if (vec.getAttribute("id").equals("color")) {
                transform.color = stringsToVec(4, v0, v1, v2, v3);
            } else if (vec.getAttribute("id").equals("rotation")) {
                // For rotation, v0 holds the angle and v1 to v3 hold the axis, so the unused
                // fourth argument is only a placeholder.
                transform.rotationAngle = Float.parseFloat(v0);
                transform.rotationAxis = stringsToVec(3, v1, v2, v3, "");
            } else if (vec.getAttribute("id").equals("rotation_anchor")) {
                transform.rotationAnchor = stringsToVec(3, v0, v1, v2, v3);
            }
        }
    }

    /**
     * vectorType is the vector length, 3 or 4; v3 is parsed only for 4. Float.parseFloat throws
     * NumberFormatException on an empty component, so every used component must be present.
     */
    private float[] stringsToVec(int vectorType, String v0, String v1, String v2, String v3) {
        float[] vec = new float[vectorType];
        vec[0] = Float.parseFloat(v0);
        vec[1] = Float.parseFloat(v1);
        vec[2] = Float.parseFloat(v2);
        if (vectorType == 4) {
            vec[3] = Float.parseFloat(v3);
        }
        return vec;
    }

    /**
     * Builds a name-to-value map from the elements; when two elements share a name, the later
     * value wins.
     */
    protected Map<String, String> parseStrings(NodeList stringElements) {
        Map<String, String> map = new HashMap<String, String>();

        for (int i = 0; i < stringElements.getLength(); i++) {
            Element stringElement = (Element) stringElements.item(i);

            map.put(stringElement.getAttribute("name"),
                    stringElement.getAttribute("value"));
        }

        return map;
    }

    protected void parseAnimations(NodeList animationElements, ActorParams actor) {
        // A new map is set even when there are no Animation elements, so after parsing, animations
        // is an empty map rather than left unset.
        actor.animations = new HashMap<String, ActorParams.AnimationParams>();

        for (int i = 0; i < animationElements.getLength(); i++) {
            Element animationElement = (Element) animationElements.item(i);

            ActorParams.AnimationParams anim = new ActorParams.AnimationParams();
            anim.name = animationElement.getAttribute("name");
            // duration, start and end must be numeric, or parsing throws NumberFormatException out
            // of parse.
            anim.duration = Integer.parseInt(animationElement.getAttribute("duration"));
            anim.start = Float.parseFloat(animationElement.getAttribute("start"));
            anim.end = Float.parseFloat(animationElement.getAttribute("end"));
            anim.setInterpolation(animationElement.getAttribute("interpolation"));

            // Animations are keyed by name, so a later animation with the same name replaces the
            // earlier one.
            actor.animations.put(anim.name, anim);
        }
    }

    private void parseMetadata(NodeList metaElements, Bundle metadata) {

        // Strings from every Metadata element go into the same Bundle, and a repeated name keeps
        // the last value read.
        for (int i = 0; i < metaElements.getLength(); i++) {
            Element metaData = (Element) metaElements.item(i);
            NodeList element = metaData.getElementsByTagName("String");

            Element stringElement;
            for (int j = 0; j < element.getLength(); j++) {
                stringElement = (Element) element.item(j);

                String tName = stringElement.getAttribute("name");
                if (tName != null) {
                    String tVal = stringElement.getAttribute("value");
                    if (tVal != null) {
                        metadata.putString(tName, tVal);
                    }
                }
            }
        }
    }

    /**
     * Load Clockworks settings
     */
    private void parseClockworksSettings (NodeList bgStringElements, BackgroundSettings cwSettings) {
        // Only three exact name and value pairs are recognised, each storing a fixed integer; any
        // other pair, or the same name with another value, leaves the field as it was.
        Element stringElement;
        for (int i = 0; i < bgStringElements.getLength(); i++) {
            stringElement = (Element) bgStringElements.item(i);

            String tName = stringElement.getAttribute("name");
            String tVal = stringElement.getAttribute("value");

            if ("peek_mode".equals(tName) && "variable".equals(tVal)) {
                cwSettings.peekMode = 0;
            } else if ("background_visibility".equals(tName) && "interruptive".equals(tVal)) {
                cwSettings.backgroudVisibility = 0;
            } else if ("progress_mode".equals(tName) && "display".equals(tVal)) {
                cwSettings.progressMode = 1;
            }
        }
    }

    /**
     * Writes settings, metadata and actors to one file whose name comes from the last path segment
     * of rootDir. For example, "faces/classic" becomes "classic_config.bin" inside the binary
     * config directory under the app's files directory. Errors are logged, not thrown.
     */
    public void saveBinaryConfig(String rootDir, Context context, ArrayList<ActorParams> actors,
                                 Bundle metadata, BackgroundSettings cwSettings) {
        int fileSeparator = rootDir.lastIndexOf("/");
        String shortName = rootDir.substring(fileSeparator + 1);
        String binaryFileName = shortName.concat("_config.bin");
        String binaryPathName = FileUtils.getBinaryConfigDirName().concat("/" + binaryFileName);
        File binaryFile = new File(context.getFilesDir(), binaryPathName);
        File binaryDirs = binaryFile.getParentFile();
        // mkdirs runs only when the directory is missing; if it cannot be created, nothing is
        // written.
        if ((binaryDirs.exists() || binaryDirs.mkdirs())) {
            Log.d("ConfigParser", "Writing binary file: " + binaryFile.getAbsolutePath());

            DataOutputStream dos = null;
            try {
                FileOutputStream fos = new FileOutputStream(binaryFile);
                BufferedOutputStream bos = new BufferedOutputStream(fos);
                dos = new DataOutputStream(bos);
                // The write order here must match the read order in parseBinaryConfig exactly,
                // because the format has no tags, only sequential fields.
                saveBinaryConfigClockworksSettings(dos, cwSettings);
                saveBinaryConfigMetadata(dos, metadata);
                saveBinaryConfigActorList(dos, actors);
                // Flushing pushes the buffered bytes out before close; closing dos also closes the
                // buffered and file streams it wraps.
                dos.flush();
            } catch (FileNotFoundException e) {
                Log.e("ConfigParser", "Error opening binary file: " + e);
            } catch (IOException e) {
                Log.e("ConfigParser", "Error writing binary file: " + e);
            } finally {
                if (dos != null) {
                    try {
                        dos.close();
                    } catch (IOException e) {
                        Log.e("ConfigParser", "Error closing binary file: " + e);
                    }
                }
            }
        } else {
            Log.e("ConfigParser", "Error creating binary directories.");
        }
    }

    /**
     * Writes five ints in a fixed order that parseBinaryConfigClockworksSettings reads back in the
     * same order.
     */
    private void saveBinaryConfigClockworksSettings(DataOutputStream dos,
                                                    BackgroundSettings cwSettings)
                                                    throws IOException {
        dos.writeInt(cwSettings.peekMode);
        dos.writeInt(cwSettings.peekOpacity);
        dos.writeInt(cwSettings.ambientPeekMode);
        dos.writeInt(cwSettings.progressMode);
        dos.writeInt(cwSettings.backgroudVisibility);
    }

    private void saveBinaryConfigMetadata(DataOutputStream dos, Bundle metadata) throws IOException {

        // A null Bundle is stored as a zero count; mXmlVersion then keeps its current value for
        // the actor section.
        if (metadata == null) {
            dos.writeInt(0);
            return;
        }

        // Grab the watchface version; it decides whether model transforms and strings are written.
        setVersion(metadata);

        // Layout is a count followed by key and value pairs in UTF form, in the Bundle's key
        // iteration order. Each value is fetched with getString.
        dos.writeInt(metadata.size());
        Set<String> allKeys = metadata.keySet();
        Iterator<String> iter = allKeys.iterator();
        while (iter.hasNext()) {
           String temp  = iter.next();
           dos.writeUTF(temp);
           dos.writeUTF(metadata.getString(temp));
        }
    }

    private void saveBinaryConfigActorList(DataOutputStream dos,
                                           ArrayList<ActorParams> actors) throws IOException {
        // A null list is stored as a zero count, which the reader takes as no actors.
        if (actors == null) {
            dos.writeInt(0);
            return;
        }

        // The count comes from the list size, and the reader expects exactly that many actor
        // records to follow.
        dos.writeInt(actors.size());
        for (ActorParams a: actors) {
            saveBinaryConfigActor(dos, a);
        }
    }

    private void saveBinaryConfigActor(DataOutputStream dos,
                                       ActorParams actor) throws IOException {
        if (actor == null) {
            return;
        }

        // Actor record layout: type, layer, models, transform, string map, animations, which
        // parseBinaryConfigActor reads in the same order.
        dos.writeUTF(actor.type);
        dos.writeInt(actor.layer);
        saveBinaryConfigModels(dos, actor);
        saveBinaryConfigVectors(dos, actor.transform);
        saveBinaryConfigStrings(dos, actor.args);
        saveBinaryConfigAnimations(dos, actor);
    }

    private void saveBinaryConfigModels(DataOutputStream dos, ActorParams actor) throws IOException {
        if (actor == null) {
            return;
        }

        // The stored count is numModels while the loop runs over the array, so the two must agree
        // for the reader to stay in step; parseModels and parseBinaryConfigModels both keep them
        // equal.
        if ((actor.models != null) && (actor.numModels != 0)) {
            dos.writeInt(actor.numModels);
            for (ActorParams.ModelParams mp: actor.models) {
                saveBinaryConfigModel(dos, mp);
            }
        } else {
            dos.writeInt(0);
        }
    }

    /**
     * Writes thirteen strings in a fixed order, using the literal "null" as a marker for a missing
     * value, then the version 1.1 extras. An empty id is also written as "null", so it reads back
     * as unset.
     */
    private void saveBinaryConfigModel(DataOutputStream dos,
                                       ActorParams.ModelParams model) throws IOException {
        if (model == null) {
            return;
        }

        String outString;
        if ((model.id != null) && !model.id.isEmpty()) {
            outString = model.id;
        } else {
            outString = "null";
        }
        dos.writeUTF(outString);

        if (model.objFile != null) {
            outString = model.objFile;
        } else {
            outString = "null";
        }
        dos.writeUTF(outString);

        if (model.binFile != null) {
            outString = model.binFile;
        } else {
            outString = "null";
        }
        dos.writeUTF(outString);

        if (model.textureFile != null) {
            outString = model.textureFile;
        } else {
            outString = "null";
        }
        dos.writeUTF(outString);

        if (model.ambientFile != null) {
            outString = model.ambientFile;
        } else {
            outString = "null";
        }
        dos.writeUTF(outString);

        if (model.textureFile24HrAm != null) {
            outString = model.textureFile24HrAm;
        } else {
            outString = "null";
        }
        dos.writeUTF(outString);

        if (model.textureFile24HrPm != null) {
            outString = model.textureFile24HrPm;
        } else {
            outString = "null";
        }
        dos.writeUTF(outString);

        if (model.ambientFile24HrAm != null) {
            outString = model.ambientFile24HrAm;
        } else {
            outString = "null";
        }
        dos.writeUTF(outString);

        if (model.ambientFile24HrPm != null) {
            outString = model.ambientFile24HrPm;
        } else {
            outString = "null";
        }
        dos.writeUTF(outString);

        if (model.textureFileNumerals != null) {
            outString = model.textureFileNumerals;
        } else {
            outString = "null";
        }
        dos.writeUTF(outString);

        if (model.ambientFileNumerals != null) {
            outString = model.ambientFileNumerals;
        } else {
            outString = "null";
        }
        dos.writeUTF(outString);

        if (model.vertexShaderFile != null) {
            outString = model.vertexShaderFile;
        } else {
            outString = "null";
        }
        dos.writeUTF(outString);

        if (model.fragmentShaderFile != null) {
            outString = model.fragmentShaderFile;
        } else {
            outString = "null";
        }
        dos.writeUTF(outString);

        // This check uses the version set from the metadata written just before, matching the
        // check parseBinaryConfigModel makes after reading that metadata.
        if ("1.1".equals(mXmlVersion)) {
            saveBinaryConfigVectors(dos, model.transform);
            saveBinaryConfigStrings(dos, model.args);
        }
    }

    /**
     * Each vector is stored as a length followed by that many floats, with a length of zero for a
     * missing vector. The single rotation angle float sits between color and rotation axis. A null
     * transform writes nothing at all.
     */
    private void saveBinaryConfigVectors(DataOutputStream dos,
                                         ActorParams.Transform transform) throws IOException {
        if (transform == null) {
            return;
        }

        if (transform.position != null) {
            int l = transform.position.length;
            dos.writeInt(l);
            for (int i = 0; i < l; i++) {
                dos.writeFloat(transform.position[i]);
            }
        } else {
            dos.writeInt(0);
        }

        if (transform.scale != null) {
            int l = transform.scale.length;
            dos.writeInt(l);
            for (int i = 0; i < l; i++) {
                dos.writeFloat(transform.scale[i]);
            }
        } else {
            dos.writeInt(0);
        }

        if (transform.color != null) {
            int l = transform.color.length;
            dos.writeInt(l);
            for (int i = 0; i < l; i++) {
                dos.writeFloat(transform.color[i]);
            }
        } else {
            dos.writeInt(0);
        }

        dos.writeFloat(transform.rotationAngle);

        if (transform.rotationAxis != null) {
            int l = transform.rotationAxis.length;
            dos.writeInt(l);
            for (int i = 0; i < l; i++) {
                dos.writeFloat(transform.rotationAxis[i]);
            }
        } else {
            dos.writeInt(0);
        }

        if (transform.rotationAnchor != null) {
            int l = transform.rotationAnchor.length;
            dos.writeInt(l);
            for (int i = 0; i < l; i++) {
                dos.writeFloat(transform.rotationAnchor[i]);
            }
        } else {
            dos.writeInt(0);
        }
    }

    /**
     * Layout is a count followed by key and value pairs in the map's iteration order; a null map
     * is stored as a zero count.
     */
    private void saveBinaryConfigStrings(DataOutputStream dos,
                                         Map<String, String> map) throws IOException {
        if (map == null) {
            dos.writeInt(0);
            return;
        }

        dos.writeInt(map.size());
        Set<String> allKeys = map.keySet();
        Iterator<String> iter = allKeys.iterator();
        while (iter.hasNext()) {
            String temp  = iter.next();
            dos.writeUTF(temp);
            dos.writeUTF(map.get(temp));
        }
    }

    private void saveBinaryConfigAnimations(DataOutputStream dos,
                                            ActorParams actor) throws IOException {
        if (actor == null) {
            return;
        }

        if (actor.animations == null) {
            dos.writeInt(0);
            return;
        }

        // Each animation is written as name, duration, start, end and an interpolation word. A
        // null name becomes "null", which the reader keeps as the name itself.
        dos.writeInt(actor.animations.size());
        Set<String> allKeys = actor.animations.keySet();
        Iterator<String> iter = allKeys.iterator();
        while (iter.hasNext()) {
            String temp  = iter.next();

            ActorParams.AnimationParams animParams = actor.animations.get(temp);
            if (animParams.name == null) {
                dos.writeUTF("null");
            } else {
                dos.writeUTF(animParams.name);
            }
            dos.writeInt(animParams.duration);
            dos.writeFloat(animParams.start);
            dos.writeFloat(animParams.end);
            // Only CUBIC is stored as "cubic"; every other interpolation value is stored as
            // "linear".
            if (animParams.interpolation == ActorParams.AnimationParams.Interpolation.CUBIC) {
                dos.writeUTF("cubic");
            } else {
                dos.writeUTF("linear");
            }
        }
    }

    public boolean parseBinaryConfig(String rootDir, Context context, ArrayList<ActorParams> actors,
                                  Bundle metadata, BackgroundSettings cwSettings) {
        // A missing binary file shows up as a null stream, which makes the method return false
        // without touching any argument.
        InputStream inStream = FileUtils.openBinaryConfigFile(context, rootDir);
        boolean loaded = (inStream != null);
        if (inStream != null) {
            DataInputStream dis = null;
            try {
                BufferedInputStream bis = new BufferedInputStream(inStream);
                dis = new DataInputStream(bis);
                parseBinaryConfigClockworksSettings(dis, cwSettings);
                parseBinaryConfigMetadata(dis, metadata);
                // Must run after the metadata is read and before the actors, because whether each
                // model record has a transform and strings depends on the engine_version stored in
                // the metadata.
                setVersion(metadata);
                parseBinaryConfigActorList(dis, actors);
            } catch (IOException e) {
                // An IOException includes reaching end of file early, for example when the file
                // was written in another layout or cut short.
                Log.e("ConfigParser", "Error opening binary file: " + e);
                loaded = false;
                // The caller reparses the XML into the same list, so partly read actors go.
                actors.clear();
            } finally {
                if (dis != null) {
                    try {
                        dis.close();
                    } catch (IOException e) {
                        Log.e("ConfigParser", "Error closing binary file: " + e);
                    }
                }
            }
        }
        // This returns true only when the file opened and was read without an IOException.
        // On false, actors is empty and metadata may hold only part of the data.
        return loaded;
    }

    /**
     * Reads the five ints in the order saveBinaryConfigClockworksSettings wrote them.
     */
    private void parseBinaryConfigClockworksSettings(DataInputStream dis,
                                                     BackgroundSettings cwSettings)
                                                     throws IOException {
        cwSettings.peekMode = dis.readInt();
        cwSettings.peekOpacity = dis.readInt();
        cwSettings.ambientPeekMode = dis.readInt();
        cwSettings.progressMode = dis.readInt();
        cwSettings.backgroudVisibility = dis.readInt();
    }

    private void parseBinaryConfigMetadata(DataInputStream dis, Bundle metadata) throws IOException {
        if (metadata != null) {
            // Java evaluates arguments left to right, so each key is read before its value,
            // matching the write order.
            int numItems = dis.readInt();
            for (int i = 0; i < numItems; i++) {
                metadata.putString(dis.readUTF(), dis.readUTF());
            }
        }
    }

    private void parseBinaryConfigActorList(DataInputStream dis,
                                            ArrayList<ActorParams> actors) throws IOException {
        // Each actor record is read in turn and appended after any actors already in the list.
        if (actors != null) {
            int numActors = dis.readInt();
            for (int i = 0; i < numActors; i++) {
                ActorParams actor = parseBinaryConfigActor(dis);
                actors.add(actor);
            }
        }
    }

    /**
     * A new transform and args map are always created, so actors loaded from the binary file never
     * have these two left unset.
     */
    private ActorParams parseBinaryConfigActor(DataInputStream dis) throws IOException {
        ActorParams actor = new ActorParams();
        actor.type = dis.readUTF();
        actor.layer = dis.readInt();
        parseBinaryConfigModels(dis, actor);

        actor.transform = new ActorParams.Transform();
        parseBinaryConfigVectors(dis, actor.transform);

        actor.args = new HashMap<String, String>();
        parseBinaryConfigStrings(dis, actor.args);

        parseBinaryConfigAnimations(dis, actor);

        return actor;
    }

    private void parseBinaryConfigModels(DataInputStream dis, ActorParams actor) throws IOException {
        if (actor == null) {
            return;
        }

        // A count of zero or less leaves the models array as the new ActorParams has it and reads
        // no model records.
        int numModels = dis.readInt();
        actor.numModels = numModels;
        if (numModels > 0) {
            actor.models = new ActorParams.ModelParams[numModels];
            for (int i = 0; i < numModels; i++) {
                ActorParams.ModelParams model = new ActorParams.ModelParams();
                parseBinaryConfigModel(dis, model);
                actor.models[i] = model;
            }
        }
    }

    /**
     * Reads the thirteen strings in the writer's order. Each "null" marker leaves that field at
     * whatever the new ModelParams holds, rather than setting the text "null".
     */
    private void parseBinaryConfigModel(DataInputStream dis, ActorParams.ModelParams model) throws IOException {
        if (model == null) {
            return;
        }

        String inString;
        boolean notNullStr;

        inString = dis.readUTF();
        notNullStr = !inString.equals("null");
        if (notNullStr) {
            model.id = inString;
        }

        inString = dis.readUTF();
        notNullStr = !inString.equals("null");
        if (notNullStr) {
            model.objFile = inString;
        }

        inString = dis.readUTF();
        notNullStr = !inString.equals("null");
        if (notNullStr) {
            model.binFile = inString;
        }

        inString = dis.readUTF();
        notNullStr = !inString.equals("null");
        if (notNullStr) {
            model.textureFile = inString;
        }

        inString = dis.readUTF();
        notNullStr = !inString.equals("null");
        if (notNullStr) {
            model.ambientFile = inString;
        }

        inString = dis.readUTF();
        notNullStr = !inString.equals("null");
        if (notNullStr) {
            model.textureFile24HrAm = inString;
        }

        inString = dis.readUTF();
        notNullStr = !inString.equals("null");
        if (notNullStr) {
            model.textureFile24HrPm = inString;
        }

        inString = dis.readUTF();
        notNullStr = !inString.equals("null");
        if (notNullStr) {
            model.ambientFile24HrAm = inString;
        }

        inString = dis.readUTF();
        notNullStr = !inString.equals("null");
        if (notNullStr) {
            model.ambientFile24HrPm = inString;
        }

        inString = dis.readUTF();
        notNullStr = !inString.equals("null");
        if (notNullStr) {
            model.textureFileNumerals = inString;
        }

        inString = dis.readUTF();
        notNullStr = !inString.equals("null");
        if (notNullStr) {
            model.ambientFileNumerals = inString;
        }

        inString = dis.readUTF();
        notNullStr = !inString.equals("null");
        if (notNullStr) {
            model.vertexShaderFile = inString;
        }

        inString = dis.readUTF();
        notNullStr = !inString.equals("null");
        if (notNullStr) {
            model.fragmentShaderFile = inString;
        }

        // Version 1.1 model records carry a transform and a string map after the thirteen strings;
        // reading them for a 1.0 file, or skipping them for a 1.1 file, would shift every later
        // field.
        if (mXmlVersion.equals("1.1")) {
            model.transform = new ActorParams.Transform();
            parseBinaryConfigVectors(dis, model.transform);

            model.args = new HashMap<String, String>();
            parseBinaryConfigStrings(dis, model.args);
        }
    }

    /**
     * Each vector is read as a length and then that many floats, in the writer's order: position,
     * scale, color, angle, axis, anchor. A length of zero or less leaves that vector unset.
     */
    private void parseBinaryConfigVectors(DataInputStream dis,
                                          ActorParams.Transform transform) throws IOException {
        if (transform == null) {
            return;
        }

        int vectorSize;
        vectorSize = dis.readInt();
        if (vectorSize > 0) {
            transform.position = new float[vectorSize];
            for (int i = 0; i < vectorSize; i++) {
                transform.position[i] = dis.readFloat();
            }
        }
        vectorSize = dis.readInt();
        if (vectorSize > 0) {
            transform.scale = new float[vectorSize];
            for (int i = 0; i < vectorSize; i++) {
                transform.scale[i] = dis.readFloat();
            }
        }

        vectorSize = dis.readInt();
        if (vectorSize > 0) {
            transform.color = new float[vectorSize];
            for (int i = 0; i < vectorSize; i++) {
                transform.color[i] = dis.readFloat();
            }
        }

        transform.rotationAngle = dis.readFloat();

        vectorSize = dis.readInt();
        if (vectorSize > 0) {
            transform.rotationAxis = new float[vectorSize];
            for (int i = 0; i < vectorSize; i++) {
                transform.rotationAxis[i] = dis.readFloat();
            }
        }

        vectorSize = dis.readInt();
        if (vectorSize > 0) {
            transform.rotationAnchor = new float[vectorSize];
            for (int i = 0; i < vectorSize; i++) {
                transform.rotationAnchor[i] = dis.readFloat();
            }
        }
    }

    /**
     * The map is untyped, so any key and value pairs read are stored as Strings; each key is read
     * before its value, matching the writer.
     */
    private void parseBinaryConfigStrings(DataInputStream dis, Map map) throws IOException {
        if (map == null) {
            return;
        }

        int numStrings = dis.readInt();
        for (int i = 0; i < numStrings; i++) {
            map.put(dis.readUTF(), dis.readUTF());
        }
    }

    private void parseBinaryConfigAnimations(DataInputStream dis, ActorParams actor) throws IOException {
        if (actor == null) {
            return;
        }

        ActorParams.AnimationParams ap;

        // The count is read before the map is replaced, and the map is created even when the count
        // is zero.
        int numAnimations = dis.readInt();

        actor.animations = new HashMap<String, ActorParams.AnimationParams>();

        for (int i = 0; i < numAnimations; i++) {
            ap = new ActorParams.AnimationParams();
            ap.name = dis.readUTF();
            ap.duration = dis.readInt();
            ap.start = dis.readFloat();
            ap.end = dis.readFloat();
            // Any stored word other than "cubic" maps to LINEAR, matching the writer's two
            // choices.
            if (dis.readUTF().equals("cubic")) {
                ap.interpolation = ActorParams.AnimationParams.Interpolation.CUBIC;
            } else {
                ap.interpolation = ActorParams.AnimationParams.Interpolation.LINEAR;
            }
            actor.animations.put(ap.name, ap);
        }
    }
}
