/*
 * Holds the OpenGL ES 2.0 state a renderer shares: a projection and view matrix, compiled shader
 * programs and parsed models. setDisplaySize must run before startFrame, since it builds the
 * combined view-projection matrix that startFrame returns after clearing the screen. loadProgram
 * and loadModel cache their results by file path, so repeated requests reuse the same GL program
 * or buffers. The GL calls need the thread that owns the current GL context.
 */
package com.motorola.loop.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLException;
import android.opengl.Matrix;

import com.motorola.loop.Material;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class GLHelper {
    /**
     * Static, so every instance shares one view matrix; each setDisplaySize call rewrites it.
     */
    public static final float[] mViewMatrix = new float[16];
    /**
     * Camera position: 480 units along +z, looking at the origin.
     */
    public static final float[] mEyePos = new float[]{0,0,480}; 
    
    private final float[] mVPMatrix = new float[16];
    private final float[] mProjectionMatrix = new float[16];
   
    /**
     * Keyed by the two shader paths joined together.
     */
    private Map<String, Integer> mShaderMap = new HashMap<String, Integer>();
    /**
     * Keyed by the text obj path only.
     */
    private Map<String, ModelBuffers> mModelMap = new HashMap<String, ModelBuffers>();
      
    public static class ModelBuffers {
        public Vector<Material> materials;
        public FloatBuffer vertexBuffer;
        public FloatBuffer texCoordBuffer;
        public FloatBuffer normalBuffer;
    }
    
    /**
     * Clears colour and depth and returns the internal view-projection array itself, so changes a
     * caller makes to it affect every later frame.
     */
    public float[] startFrame() {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        
        return mVPMatrix;
    }
    
    public int getScreenSize()
    {
        return 160;
    }
    
    public void setDisplaySize(int width, int height) {
        // Set the background frame color
        GLES20.glClearColor(0f, 0f, 0f, 0f);

        // Set the view port
        GLES20.glViewport(0, 0, width, height);

        // Build the projection matrix for the display aspect ratio
        if (width > height) {
            // The longer side spans -ratio..ratio and the shorter -1..1, with near plane 3 and far
            // 1000; e.g. 400x300 gives ratio 1.333 across x.
            float ratio = (float) width / height;
            Matrix.frustumM(mProjectionMatrix, 0, -ratio, ratio, -1, 1, 3, 1000f);
        } else {
            float ratio = (float) height / width;
            Matrix.frustumM(mProjectionMatrix, 0, -1, 1, -ratio, ratio, 3, 1000f);
        }
        // Set the view matrix.
        Matrix.setLookAtM(mViewMatrix, 0, mEyePos[0], mEyePos[1], mEyePos[2], 0, 0, 0, 0, 1.0f, 0.0f);
        
        // Order matters: projection times view, so the view transform is applied to a point first.
        Matrix.multiplyMM(mVPMatrix, 0, mProjectionMatrix, 0, mViewMatrix, 0);

    }
    
    public int loadProgram(String vertexShaderPath, String fragmentShaderPath, Context context) {
        // A hit returns the cached program without reading or compiling again.
        Integer lkup = mShaderMap.get(vertexShaderPath + fragmentShaderPath);
        if(null != lkup) {
            return lkup.intValue();
        }
        
        // First load and compile vertex and fragment shaders
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderPath, context);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderPath, context);

        // Create program and add shaders to it
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        
        // link the vertex and fragment shader to create an OpenGL program
        GLES20.glLinkProgram(program);
        
        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        // On link failure the program is deleted and 0 returned; nothing is cached, so the next
        // call retries.
        if (linkStatus[0] == 0) {
            Log.e("GLHelper", "Error linking program:");
            Log.e("GLHelper", GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        
        mShaderMap.put(vertexShaderPath + fragmentShaderPath, Integer.valueOf(program));
        return program;
    }
    
    /**
     * Creates a shader of the given type and compiles the source read through FileUtils.openFile;
     * if reading fails the shader has no source, and the error shows when the program is linked.
     */
    public static int loadShader(int type, String shaderPath, Context context) {
        // create a vertex shader type or fragment shader type
        int shader = GLES20.glCreateShader(type);

        try {
            // add the source code to the shader and compile it
            String shaderCode = readShader(context, shaderPath);
            GLES20.glShaderSource(shader, shaderCode);
            GLES20.glCompileShader(shader);
        } catch (IOException e) {
            Log.e("GLHelper","IOException:" + e.getMessage());
        }

        return  shader;
    }
    
    private static String readShader(Context context, String shaderPath) throws IOException {
        InputStream stream = FileUtils.openFile(context, shaderPath);
        try {
            char[] characterArray = new char[stream.available()];
            InputStreamReader reader = new InputStreamReader(stream);
            reader.read(characterArray, 0, characterArray.length);
            
            return new String(characterArray);
        } finally {
            stream.close();
        }
    }
    
    /**
     * Returns cached buffers for objFile if present; otherwise reads the binary form, or when that
     * fails parses the text obj and saves a binary copy at objFileBin so the next load can skip
     * parsing.
     */
    public ModelBuffers loadModel(String objFile, String objFileBin, Context context ) {
        ModelBuffers mb = mModelMap.get(objFile);
        if(null != mb) {
            return mb;
        }
        
        mb = new ModelBuffers();
        mb.materials = new Vector<Material>();
        
        Vector<Float> vcoords = new Vector<Float>();
        Vector<Float> tcoords = new Vector<Float>();
        Vector<Float> ncoords = new Vector<Float>();
        
        // Parse the obj, mtl and tex files to retrieve an obj object
        ObjParser parser = new ObjParser(context);
        boolean isBinaryObj = parser.parseBinaryObj(objFileBin, vcoords, tcoords, ncoords, mb.materials);
        if(!isBinaryObj) {
            Log.d("GLHelper", "Binary object file could not be parsed. Parsing regular obj file.");
            parser.parseObj(objFile, vcoords, tcoords, ncoords, mb.materials); //load files to vectors of vertex coordinates, texture coordinates and normal coordinates
            parser.saveBinaryObj(objFileBin, vcoords, tcoords, ncoords, mb.materials);
        }

        mb.vertexBuffer = buildBuffer(vcoords);
        mb.texCoordBuffer = buildBuffer(tcoords);
        mb.normalBuffer = buildBuffer(ncoords);
        
        mModelMap.put(objFile, mb);
        return mb;
    }
    
    public static FloatBuffer buildBuffer(Vector<Float> v) {
        // Unboxes the Float list into a plain array before copying it into native memory.
        float [] temp = new float[v.size()];
        for(int i = 0; i < v.size(); ++i) {
            temp[i] = v.get(i).floatValue();
        }
        
        return assignToFloatBuffer(temp, v.size());
    }
    
    public static FloatBuffer assignToFloatBuffer(float[] mArray, int mSize) {
        // Direct buffer of 4 bytes per float, e.g. 9 floats take 36 bytes, so GL can read it
        // outside the Java heap.
        ByteBuffer bb = ByteBuffer.allocateDirect(mSize * (Float.SIZE/8));
        //The floatbuffer has to use the native order!
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer mBuf = bb.asFloatBuffer();
        mBuf.put(mArray);
        // Rewinds after put so GL reads from the first float.
        mBuf.position(0);
        return mBuf;
    }
    

    /**
     * Reads a w by h block of the current frame buffer starting at (x, y) into an ARGB_8888
     * Bitmap, or returns null if the read throws GLException.
     */
    public static Bitmap createBitmapFromGLSurface(int x, int y, int w, int h) throws OutOfMemoryError {
        int offset1, offset2;
        int bitmapBuffer[] = new int[w * h];
        int bitmapSource[] = new int[w * h];
        IntBuffer intBuffer = IntBuffer.wrap(bitmapBuffer);
        intBuffer.position(0);

        Bitmap mBitmap = null;
        try {
            // RGBA bytes come back packed into ints as 0xAABBGGRR on a little-endian device, so
            // red and blue are swapped below.
            GLES20.glReadPixels(x, y, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, intBuffer);
            int i, j;
            int texturePixel, blue, red, pixel;

            // Swap red and blue channels and flip the image vertically
            for (i = 0; i < h; i++) {
                offset1 = i * w;
                // GL rows start at the bottom, so row i goes to row h-1-i of the bitmap.
                offset2 = (h - i - 1) * w;
                for (j = 0; j < w; j++) {
                    texturePixel = bitmapBuffer[offset1 + j];
                    // E.g. opaque red reads as 0xFF0000FF: blue becomes 0x00 and red 0xFF0000, and
                    // masking with 0xFF00FF00 keeps 0xFF000000. The pixel is then 0xFFFF0000, red
                    // in ARGB.
                    blue = (texturePixel >> 16) & 0xff;
                    red = (texturePixel << 16) & 0xff0000;
                    pixel = (texturePixel & 0xff00ff00) | red | blue;
                    bitmapSource[offset2 + j] = pixel;
                }
            }
        } catch (GLException e) {
            return mBitmap;
        }
        mBitmap = Bitmap.createBitmap(bitmapSource, w, h, Bitmap.Config.ARGB_8888);
        return mBitmap;
     }
}
