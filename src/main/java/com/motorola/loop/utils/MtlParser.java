/*
 * Reads a material file line by line into Material objects and appends each newmtl block to the
 * caller's vector in file order. Lines before the first newmtl, unknown keywords and lines with
 * fewer than two tokens are skipped. A read error is logged and ends the parse, and the materials
 * read before it stay in the vector.
 */
package com.motorola.loop.utils;

import android.content.Context;

import com.motorola.loop.Material;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Reads a Wavefront .mtl file: newmtl, Ka, Kd, Ks, Ns, d, illum and map_Kd lines.
 */
public class MtlParser {

    public static void loadMtl(Context context, String fileName, Vector<Material> materials) {
        InputStream in = null;
        try {
            in = FileUtils.openFile(context, fileName);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            Material current = null;
            String line;
            while ((line = reader.readLine()) != null) {
                // Splits on runs of spaces only, so a tab-separated line stays one token and is
                // skipped.
                String[] t = line.trim().split("[ ]+");
                if (t.length < 2) {
                    continue;
                }
                if (t[0].equals("newmtl")) {
                    current = new Material();
                    current.setName(t[1]);
                    // Added at once, so later lines fill in the object that is already in the
                    // vector.
                    materials.add(current);
                } else if (current == null) {
                    continue;
                } else if (t[0].equals("Ka") && t.length >= 4) {
                    current.setAmbientColor(f(t[1]), f(t[2]), f(t[3]));
                } else if (t[0].equals("Kd") && t.length >= 4) {
                    current.setDiffuseColor(f(t[1]), f(t[2]), f(t[3]));
                } else if (t[0].equals("Ks") && t.length >= 4) {
                    current.setSpecularColor(f(t[1]), f(t[2]), f(t[3]));
                } else if (t[0].equals("Ns")) {
                    current.setShine(f(t[1]));
                } else if (t[0].equals("d")) {
                    current.setAlpha(f(t[1]));
                } else if (t[0].equals("illum")) {
                    // Parsed as a float and then cast, so "2.0" gives 2.
                    current.setIllum((int) f(t[1]));
                } else if (t[0].equals("map_Kd")) {
                    // Only the token right after map_Kd is kept as the file name.
                    current.setTextureFile(t[1]);
                }
            }
        } catch (IOException e) {
            Log.e("MtlParser", "Error reading material file " + fileName + ": " + e);
        } finally {
            // Closed whether or not reading failed; a failure to close is ignored.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing left to do
                }
            }
        }
    }

    private static float f(String s) {
        return Float.parseFloat(s);
    }
}
