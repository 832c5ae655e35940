/*
 * Edits a watch face's XML configuration in place and deletes its binary config file. Both update
 * methods set the inherited mRootDir, locate the XML through findWatchXml, and parse it into a
 * DOM. They then change the matching Actor elements and write the whole document back to the same
 * file name with indentation. Errors from parsing, I/O and writing are printed and swallowed, so
 * callers get no signal when an update fails.
 */
package com.motorola.loop.utils;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
* Xml configuration (actor property values changes)
*/
 public class ConfigEditorUtils extends ConfigParser {

    /**
     * For rootDir faces/classic, the last segment gives classic_config.bin, placed under the
     * binary config directory inside the app's files dir; a rootDir with no slash uses the whole
     * string, since lastIndexOf returns -1.
     */
    public void removeBinaryConfig(String rootDir, Context context) {
        int slashIndex = rootDir.lastIndexOf("/");
        String tempName = rootDir.substring(slashIndex + 1).concat("_config.bin");
        String binConfigFileName = FileUtils.getBinaryConfigDirName().concat("/" + tempName);
        File binaryConfig = new File(context.getFilesDir(), binConfigFileName);
        // A missing file is left alone.
        if(binaryConfig.exists()) {
            binaryConfig.delete();
        }
    }

    /**
     * Sets one Vector of an Actor to the given color. color needs at least three entries, for v0
     * to v2; a fourth also sets v3 and is mirrored into the Actor's blend_alpha String, e.g. {1,
     * 0, 0, 0.5} sets both v3 and blend_alpha to 0.5.
     */
    public void updateVectorXml(String rootDir, Context context, String type, String priority, String typeName, String vector, float[] color) {
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        InputStream inputStream = null;

        try {
            mRootDir = rootDir;
            String filename = findWatchXml(context);
            inputStream = FileUtils.openFile(context, filename);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(inputStream);

            NodeList nList = doc.getElementsByTagName("Actor");
            for (int temp = 0; temp < nList.getLength(); temp++) {
                Node nNode = nList.item(temp);
                Element eElement = (Element) nNode;
                String instace = "";
                Element blend = null; //alpha blend element
                // getElementsByTagName searches all descendants, and when several type Strings
                // exist the last one wins.
                NodeList rList = eElement.getElementsByTagName("String");
                for (int i = 0; i < rList.getLength(); i++) {
                    Node rNode = rList.item(i);
                    Element rElement = (Element) rNode;
                    if (rElement.getAttribute("name").equals("type"))
                        instace = rElement.getAttribute("value");
                    if (rElement.getAttribute("name").equals("blend_alpha"))
                        blend = rElement;
                }
                // An Actor matches only when its type attribute equals type and its type String
                // value equals typeName; a null typeName never matches.
                if (eElement.getAttribute("type").equals(type) && instace.equals(typeName)) {
                    rList = eElement.getElementsByTagName("Vector");
                    for (int i = 0; i < rList.getLength(); i++) {
                        Node rNode = rList.item(i);
                        Element rElement = (Element) rNode;
                        // Only the first Vector with this id is changed; it must carry v0 to v2
                        // attributes, and v3 when four values are given.
                        if (rElement.getAttribute("id").equals(vector)) {
                            rElement.getAttributeNode("v0").setTextContent(String.valueOf(color[0]));
                            rElement.getAttributeNode("v1").setTextContent(String.valueOf(color[1]));
                            rElement.getAttributeNode("v2").setTextContent(String.valueOf(color[2]));
                            if(color.length > 3) {
                                rElement.getAttributeNode("v3").setTextContent(String.valueOf(color[3]));
                                if (blend != null)
                                    blend.setAttribute("value", String.valueOf(color[3]));
                            }
                            break;
                        }
                    }
                    // Changing the color vector also drops the first accent String, which must be
                    // a direct child of the Actor for removeChild to accept it.
                    if(vector.equals("color")) {
                        rList = eElement.getElementsByTagName("String");
                        for (int i = 0; i < rList.getLength(); i++) {
                            Node rNode = rList.item(i);
                            Element rElement = (Element) rNode;
                            if (rElement.getAttribute("name").equals("accent")) {
                                eElement.removeChild(rElement);
                                break;
                            }
                        }
                    }
                    // The document is written once per matching Actor, each time in full.
                    TransformerFactory transformerFactory = TransformerFactory.newInstance();
                    Transformer transformer = transformerFactory.newTransformer();
                    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                    DOMSource source = new DOMSource(doc);
                    StreamResult result = new StreamResult(new File(filename));
                    transformer.transform(source, result);
                }
            }
            inputStream.close();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (TransformerConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        } finally {
            FileUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Sets the value attribute of String elements named id inside every Actor whose type attribute
     * equals type. With a typeName, the Actor must also hold a type String with that value; with a
     * null typeName, every such Actor that has the id is updated.
     */
    public void updateValueXml(String rootDir, Context context, String type, String priority, String typeName, String id, String value) {
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        InputStream inputStream = null;

        try {
            mRootDir = rootDir;
            String filename = findWatchXml(context);
            inputStream = FileUtils.openFile(context, filename);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(inputStream);

            NodeList nList = doc.getElementsByTagName("Actor");
            for (int temp = 0; temp < nList.getLength(); temp++) {
                Node nNode = nList.item(temp);
                Element eElement = (Element) nNode;
                if (eElement.getAttribute("type").equals(type)) {
                    NodeList rList = eElement.getElementsByTagName("String");
                    Element value_element = null;
                    Element type_element = null;
                    for (int i = 0; i < rList.getLength(); i++) {
                        Node rNode = rList.item(i);
                        Element rElement = (Element) rNode;
                        // The name check comes first, so an id of type is treated as the value to
                        // change, not as the type filter; if several Strings share the id, the
                        // last one is used.
                        if (rElement.getAttribute("name").equals(id)) {
                            value_element = rElement;
                        } else if (rElement.getAttribute("name").equals("type") && rElement.getAttribute("value").equals(typeName))
                            type_element = rElement;
                    }
                    if (value_element != null && (type_element != null || typeName == null)) {
                        // The String must already carry a value attribute; a new one is not
                        // created.
                        value_element.getAttributeNode("value").setTextContent(value);
                    }
                }
            }
            // Written after the loop even when nothing matched, so the file is re-serialized with
            // indentation on each call.
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(new File(filename));
            transformer.transform(source, result);
            inputStream.close();

        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (TransformerConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        } finally {
            FileUtils.closeQuietly(inputStream);
        }
    }
 }
