/*
 * Turns a Wavefront OBJ text model into flat, unindexed float lists, and stores that result in a
 * binary file that can be read back in place of the text. parseObj reads the file once. It
 * collects v, vt and vn lines into the instance's three scratch vectors, and expands each
 * triangular f line by copying the referenced positions, texture coordinates and normals into the
 * caller's faces, vtPointer and vnPointer. mtllib lines hand material loading to MtlParser. An f
 * line can only use data already read, and the scratch vectors are cleared at the end so the next
 * parse starts empty. saveBinaryObj writes the four caller lists into the app's files directory,
 * and parseBinaryObj reads that same layout back in the same order.
 */
package com.motorola.loop.utils;

import android.content.Context;

import com.motorola.loop.Material;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

public class ObjParser {

    /**
     * Used to open model files through FileUtils and to find the app's files directory when
     * saving.
     */
    Context mContext;

    int numVertices = 0;
    int numFaces = 0;

    /**
     * Scratch lists of every float read from v, vn and vt lines, in file order. Face indices
     * become offsets into these lists, so they hold only the current file's values, and only while
     * parseObj runs.
     */
    Vector<Float> vertices = new Vector<>();
    Vector<Float> normals = new Vector<>();
    Vector<Float> texCoords = new Vector<>();

    public ObjParser(Context context) {
        mContext = context;
    }

    /**
     * Appends to the caller's vectors without clearing them first, so vectors that already hold
     * data get this model added after it. If the file can't be opened, it logs and returns with
     * the outputs untouched.
     */
    public void parseObj(String fileName, Vector<Float> faces, Vector<Float> vtPointer, Vector<Float> vnPointer, Vector<Material> materials) {

        BufferedReader bReader;

        try {
            InputStream inStream = FileUtils.openFile(mContext, fileName);
            bReader = new BufferedReader(new InputStreamReader(inStream));
        } catch (IOException e) {
            Log.d("ObjParser", "file not found");
            return;
        }

        String line;

        // loop through obj file
        try {
            // The prefix tests run in this order because "vn" and "vt" lines also start with "v";
            // testing "v" first would put normals and texture coordinates into the vertex list.
            // Lines with any other prefix, such as comments or usemtl, are skipped.
            while ((line = bReader.readLine()) != null) {
                if (line.startsWith("f")) {
                    processFLine(line, faces, vtPointer, vnPointer);
                } else if (line.startsWith("vn")) {
                    processVNLine(line);
                } else if (line.startsWith("vt")) {
                    processVTLine(line);
                } else if (line.startsWith("v")) {
                    processVLine(line);
                } else if (line.startsWith("mtllib")) { // material file
                    // The material file name is taken relative to the OBJ's folder. For
                    // "models/watch.obj" and "mtllib watch.mtl", lastSlash is 6, path is
                    // "models/", and MtlParser gets "models/watch.mtl". With no slash, lastSlash
                    // is -1 and the mtl name is used as it is.
                    int lastSlash = fileName.lastIndexOf("/");
                    String path = fileName.substring(0, lastSlash + 1);
                    MtlParser.loadMtl(mContext, path + line.split("[ ]+")[1], materials);
                }
            }
        } catch (IOException e) {
            // A read error ends the loop, and whatever was appended so far stays in the caller's
            // vectors. The finally block still closes the reader.
            System.out.println("error");
        } finally {
            FileUtils.closeQuietly(bReader);
        }

        // Clearing the scratch lists keeps the next call's 1-based indices from pointing into this
        // file's data.
        vertices.clear();
        normals.clear();
        texCoords.clear();
    }

    /**
     * Adds every number after the "v" token. Face lookups step through vertices by three, so each
     * v line must hold exactly x, y and z or every later offset shifts.
     */
    private void processVLine(String line) {
        String tokens[] = line.split("[ ]+");
        int len = tokens.length;
        for (int idx = 1; idx < len; idx++) {
            vertices.add(Float.valueOf(tokens[idx]));
        }
    }

    /**
     * Faces step through normals by three, so each vn line must give exactly three values.
     */
    private void processVNLine(String line) {
        String tokens[] = line.split("[ ]+");
        int len = tokens.length;
        for (int idx = 1; idx < len; idx++) {
            normals.add(Float.valueOf(tokens[idx]));
        }
    }

    /**
     * Faces step through texCoords by two, so each vt line must give exactly two values.
     */
    private void processVTLine(String line) {
        String tokens[] = line.split("[ ]+");
        int len = tokens.length;
        for (int idx = 1; idx < len; idx++) {
            texCoords.add(Float.valueOf(tokens[idx]));
        }
    }

    // Supported triangle face formats:
    // v v v
    // v/vt v/vt v/vt
    // v//vn v//vn v//vn
    // v/vt/vn v/vt/vn v/vt/vn
    private void processFLine(String line, Vector<Float> faces, Vector<Float> vtPointer, Vector<Float> vnPointer) {
        // Only triangles are taken: len must be 4 (the "f" token plus three corners). The format
        // is judged from the first corner alone, and the other two are assumed to match. The four
        // patterns can't match the same token, so at most one block runs. Quads, negative indices
        // or any other shape add nothing.
        String tokens[] = line.split("[ ]+");
        int len = tokens.length;

        if (tokens[1].matches("[0-9]+") && len == 4) { // v v v
            for (int idx = 1; idx < len; idx++) {
                // OBJ indices start at 1, so index n maps to float offset (n - 1) * 3. For "f 2 3
                // 4" this copies floats 3-5, 6-8 and 9-11, nine floats per triangle.
                Integer tmpIdx = (Integer.valueOf(tokens[idx]) - 1) * 3;
                faces.add(vertices.get(tmpIdx));
                faces.add(vertices.get(tmpIdx + 1));
                faces.add(vertices.get(tmpIdx + 2));
            }
        }

        if (tokens[1].matches("[0-9]+/[0-9]+") && len == 4) { // v/vt v/vt v/vt
            for (int idx = 1; idx < len; idx++) {
                Integer tmpIdx = (Integer.valueOf(tokens[idx].split("/")[0]) - 1) * 3;
                faces.add(vertices.get(tmpIdx));
                faces.add(vertices.get(tmpIdx + 1));
                faces.add(vertices.get(tmpIdx + 2));

                // Texture coordinates are two floats each, so vt index 2 maps to offsets 2 and 3.
                tmpIdx = (Integer.valueOf(tokens[idx].split("/")[1]) - 1) * 2;
                vtPointer.add(texCoords.get(tmpIdx));
                vtPointer.add(texCoords.get(tmpIdx + 1));
            }
        }

        if (tokens[1].matches("[0-9]+//[0-9]+") && len == 4) { // v//vn v//vn v//vn
            for (int idx = 1; idx < len; idx++) {
                // Splitting on "//" keeps the normal index at position 1; a single "/" would turn
                // "3//5" into ["3", "", "5"].
                Integer tmpIdx = (Integer.valueOf(tokens[idx].split("//")[0]) - 1) * 3;
                faces.add(vertices.get(tmpIdx));
                faces.add(vertices.get(tmpIdx + 1));
                faces.add(vertices.get(tmpIdx + 2));

                tmpIdx = (Integer.valueOf(tokens[idx].split("//")[1]) - 1) * 3;
                vnPointer.add(normals.get(tmpIdx));
                vnPointer.add(normals.get(tmpIdx + 1));
                vnPointer.add(normals.get(tmpIdx + 2));
            }
        }

        if (tokens[1].matches("[0-9]+/[0-9]+/[0-9]+") && len == 4) { // v/vt/vn v/vt/vn v/vt/vn
            for (int idx = 1; idx < len; idx++) {
                // For the corner "5/2/3", position 5 maps to offset 12, texture coordinate 2 to
                // offset 2 and normal 3 to offset 6. Each corner adds three, two and three floats,
                // keeping the three outputs in step.
                Integer tmpIdx = (Integer.valueOf(tokens[idx].split("/")[0]) - 1) * 3;
                faces.add(vertices.get(tmpIdx));
                faces.add(vertices.get(tmpIdx + 1));
                faces.add(vertices.get(tmpIdx + 2));

                tmpIdx = (Integer.valueOf(tokens[idx].split("/")[1]) - 1) * 2;
                vtPointer.add(texCoords.get(tmpIdx));
                vtPointer.add(texCoords.get(tmpIdx + 1));

                tmpIdx = (Integer.valueOf(tokens[idx].split("/")[2]) - 1) * 3;
                vnPointer.add(normals.get(tmpIdx));
                vnPointer.add(normals.get(tmpIdx + 1));
                vnPointer.add(normals.get(tmpIdx + 2));
            }
        }
    }

    /**
     * The layout is four sections, each an int count followed by its entries. The first three are
     * the faces, vtPointer and vnPointer floats. The last holds material records: a name, nine
     * colour floats, shine, illum stored as a float, a texture file and an ambient file. Results
     * are appended to the caller's vectors.
     */
    public boolean parseBinaryObj(String filename, Vector<Float> faces, Vector<Float> vtPointer, Vector<Float> vnPointer, Vector<Material> materials) {
        InputStream inStream = FileUtils.openBinaryObjFile(mContext, filename);
        boolean readOk = inStream != null;

        if (inStream != null) {
            DataInputStream dataIn = null;
            try {
                BufferedInputStream bis = new BufferedInputStream(inStream);
                dataIn = new DataInputStream(bis);
                // A short file raises EOFException, which is an IOException and so leads to the
                // catch below.
                int length = dataIn.readInt();
                for (int i = 0; i < length; i++) {
                    faces.add(dataIn.readFloat());
                }
                length = dataIn.readInt();
                for (int i = 0; i < length; i++) {
                    vtPointer.add(dataIn.readFloat());
                }
                length = dataIn.readInt();
                for (int i = 0; i < length; i++) {
                    vnPointer.add(dataIn.readFloat());
                }
                length = dataIn.readInt();
                for (int i = 0; i < length; i++) {
                    Material currentMtl = new Material();
                    currentMtl.setName(dataIn.readUTF());
                    // Java evaluates arguments left to right, so the three reads come back in the
                    // order they were written.
                    currentMtl.setAmbientColor(dataIn.readFloat(), dataIn.readFloat(), dataIn.readFloat());
                    currentMtl.setDiffuseColor(dataIn.readFloat(), dataIn.readFloat(), dataIn.readFloat());
                    currentMtl.setSpecularColor(dataIn.readFloat(), dataIn.readFloat(), dataIn.readFloat());
                    currentMtl.setShine(dataIn.readFloat());
                    currentMtl.setIllum((int) dataIn.readFloat());
                    // A missing file name was saved as the text "null", and that text is passed
                    // back here unchanged.
                    currentMtl.setTextureFile(dataIn.readUTF());
                    currentMtl.setAmbientFile(dataIn.readUTF());
                    materials.add(currentMtl);
                }
            } catch (IOException e) {
                Log.e("ObjParser", "Error opening binary file: " + e);
                readOk = false;
                // These clears empty the whole vectors, including anything the caller had put in
                // before the call.
                faces.clear();
                vtPointer.clear();
                vnPointer.clear();
                materials.clear();
            } finally {
                if (dataIn != null) {
                    try {
                        dataIn.close();
                    } catch (IOException e) {
                        Log.e("ObjParser", "Error closing binary file: " + e);
                    }
                }
            }
        }
        // This reports that the file could be opened and read completely. A read error is logged
        // and returns false with the output vectors cleared, so the caller can parse the obj instead.
        return readOk;
    }

    /**
     * Writes the layout that parseBinaryObj reads, so the two methods must change together. Errors
     * are only logged; the caller gets no result.
     */
    public void saveBinaryObj(String objFileName, Vector<Float> faces, Vector<Float> vtPointer, Vector<Float> vnPointer, Vector<Material> materials) {
        // The binary name is the OBJ's base name plus .bin. For "models/watch.obj", slashIndex 6
        // and dotIndex 12 give "watch", so the file is watch.bin in the binary folder under the
        // app's files directory. With no dot, the whole name after the last slash is used.
        int dotIndex = objFileName.lastIndexOf(".");
        int slashIndex = objFileName.lastIndexOf("/");
        if (dotIndex < 0) {
            dotIndex = objFileName.length();
        }
        String binaryFileName = objFileName.substring(slashIndex + 1, dotIndex) + ".bin";
        binaryFileName = FileUtils.getBinaryObjDirName() + "/" + binaryFileName;
        File file = new File(mContext.getFilesDir(), binaryFileName), parent = file.getParentFile();
        // If the folder is missing and can't be created, nothing is written.
        if (!parent.exists() && !parent.mkdirs()) {
            Log.e("ObjParser", "Error creating binary directories.");
            return;
        }
        DataOutputStream dataOut = null;
        try {
            FileOutputStream fos = new FileOutputStream(file);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            dataOut = new DataOutputStream(bos);

            int numEntries = faces.size();
            dataOut.writeInt(numEntries);
            for (int i = 0; i < numEntries; i++) {
                dataOut.writeFloat(faces.get(i));
            }

            numEntries = vtPointer.size();
            dataOut.writeInt(numEntries);
            for (int i = 0; i < numEntries; i++) {
                dataOut.writeFloat(vtPointer.get(i));
            }

            numEntries = vnPointer.size();
            dataOut.writeInt(numEntries);
            for (int i = 0; i < numEntries; i++) {
                dataOut.writeFloat(vnPointer.get(i));
            }

            numEntries = materials.size();
            dataOut.writeInt(numEntries);
            for (int i = 0; i < numEntries; i++) {
                Material currentMaterial = materials.get(i);
                dataOut.writeUTF(currentMaterial.getName());
                float[] ambientColor = currentMaterial.getAmbientColor();
                // Every element except the last is written. parseBinaryObj reads three floats per
                // colour, so the record stays aligned only while each colour array holds four
                // values.
                for (int j = 0; j < ambientColor.length - 1; j++) {
                    dataOut.writeFloat(ambientColor[j]);
                }
                float[] diffuseColor = currentMaterial.getDiffuseColor();
                for (int j = 0; j < diffuseColor.length - 1; j++) {
                    dataOut.writeFloat(diffuseColor[j]);
                }
                float[] specularColor = currentMaterial.getSpecularColor();
                for (int j = 0; j < specularColor.length - 1; j++) {
                    dataOut.writeFloat(specularColor[j]);
                }
                float shiny = currentMaterial.getShine();
                dataOut.writeFloat(shiny);
                float illum = currentMaterial.getIllum();
                // illum goes out as a float, and parseBinaryObj casts it back to an int.
                dataOut.writeFloat(illum);
                String textureFile = currentMaterial.getTextureFile();
                // writeUTF can't take null, so a missing name is stored as the text "null".
                if (textureFile == null) {
                    dataOut.writeUTF("null");
                } else {
                    dataOut.writeUTF(textureFile);
                }
                String ambientFile = currentMaterial.getAmbientFile();
                if (ambientFile == null) {
                    dataOut.writeUTF("null");
                } else {
                    dataOut.writeUTF(ambientFile);
                }
            }
            // Flushing pushes the buffered bytes out before close. Closing the DataOutputStream
            // also closes the buffered and file streams beneath it.
            dataOut.flush();
        } catch (FileNotFoundException e) {
            Log.e("ObjParser", "Error opening binary file: " + e);
        } catch (IOException e) {
            Log.e("ObjParser", "Error writing binary file: " + e);
        } finally {
            if (dataOut != null) {
                try {
                    dataOut.close();
                } catch (IOException e) {
                    Log.e("ObjParser", "Error closing binary file: " + e);
                }
            }
        }
    }
}
