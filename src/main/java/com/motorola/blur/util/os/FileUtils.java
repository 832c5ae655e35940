package com.motorola.blur.util.os;

import java.lang.reflect.Method;

/**
 * File Utilities
 *
 */
public class FileUtils {

	/**
	 * Performs chmod on a file through android.os.FileUtils, looked up by reflection.
	 * @param file file name.
	 * @param mode permissions in octal (i.e 0660) .
	 * @param uid file owner id.
	 * @param gid file group id.
	 * @return the result of the call, or -1 if it could not be made.
	 */
	public static int setPermissions(String file, int mode, int uid, int gid) {
        String FILE_UTILS_CLASS = "android.os.FileUtils"; //$NON-NLS-1$
        String SET_PERM_METHOD = "setPermissions"; //$NON-NLS-1$
        int result = -1;

	    try {
	    	Class<?> fileUtils = Class.forName(FILE_UTILS_CLASS);
	    	Method setPermMethod = fileUtils.getMethod(SET_PERM_METHOD, String.class, int.class, int.class, int.class);
	    	result = ((Integer)setPermMethod.invoke(null, file, Integer.valueOf(mode), Integer.valueOf(uid), Integer.valueOf(gid))).intValue();
	    } catch (Exception e) {
	    	/* just ignored */
	    }
	    return result;
	}
}
