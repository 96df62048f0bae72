package com.elbedor.contentnode.publish;

import com.elbedor.contentnode.runtime.NodeConfigRuntimeConfiguration;
import com.elbedor.lib.etc.StringUtils;
import com.elbedor.lib.log.NodeLogger;

import java.io.File;
import java.io.IOException;

/**
 * Implementation of the FileUtils Interface using JNI to create symbolic links.
 */
public class NativeFileUtils extends ExecFileUtils implements FileUtils {
	
	private static NodeLogger logger=NodeLogger.getNodeLogger(NativeFileUtils.class);
	
	private final static String NATIVE_FILEUTILS_ENCODING_SYSTEM_PROPERTY = "com.elbedor.contentnode.fileutils.encoding";
	
	/**
	 * Key of the Elbedor Node property containing the encoding of the file system (used by the native file utils).
	 */
	private final static String NATIVE_FILEUTILS_ENCODING_CONFIG = "contentnode.config.fileutils.encoding";
	
	/**
	 * Instantiated the Class. You have to create at least one instance of this class to load the native library.
	 */
	public NativeFileUtils() {
		// The native methods can only be called after this library has loaded; a missing library
		// fails here with UnsatisfiedLinkError.
		System.loadLibrary("gtx_fileutils");
	}
	/**
	 * Check wether the file utils support symbolic links.
	 * @return Returns true, if the utils support symbolic links, else false.
	 */
	public boolean supportsSymlinks() {
		return true;
	}

	/**
	 * Creates a symbolic link src to dest.
	 * @param src Name of the file or directory, the symbolic link will point to.
	 * @param dest Name of the symbolic link.
	 * @return Returns true, if the creation of the symlink was successful, otherwise false.
	 * @throws IOException Thrown on IO errors.
	 */
	public boolean createSymlink(File src, File dest) throws IOException {
		return createSymlinkOrHardlink(src,dest,true);
	}

	/**
	 * Creates a hard link src to dest.
	 * @param src Name of the source that will be linked.
	 * @param dest Name of the target (link).
	 * @return Returns true, if the creation of the link was successful, otherwise false.
	 * @throws IOException Thrown on IO errors.
	 */
	public boolean createLink(File src, File dest) throws IOException {
		return createSymlinkOrHardlink(src,dest,false);
	}
	
	/**
	 * Paths go to the native side as encoded bytes, so the encoding chosen here decides the file
	 * names created on disk.
	 */
	private boolean createSymlinkOrHardlink(File src, File dest, boolean symlink) throws IOException {
		int res;
		byte[] srcBytes;
		byte[] destBytes;
		String encoding=System.getProperty(NATIVE_FILEUTILS_ENCODING_SYSTEM_PROPERTY);
		// A non-empty encoding in the node configuration overrides the system property; an empty
		// or missing value leaves the system property in effect.
		String configProp=NodeConfigRuntimeConfiguration.getDefault().getNodeConfig().getDefaultPreferences().getProperty(NATIVE_FILEUTILS_ENCODING_CONFIG);
		if(!StringUtils.isEmpty(configProp)) {
			encoding=configProp;
		}
		// With neither setting present, the paths are encoded with the platform default charset.
		if(encoding==null) {
			srcBytes=src.getPath().getBytes();
			destBytes=dest.getPath().getBytes();
		} else {
			// An unknown encoding name throws UnsupportedEncodingException, which callers receive
			// as an IOException before any link is attempted.
			srcBytes=src.getPath().getBytes(encoding);
			destBytes=dest.getPath().getBytes(encoding);
		}

		if (symlink) {
			res = nativeCreateSymlink(srcBytes, destBytes);
		} else {
			res = nativeCreateLink(srcBytes, destBytes);
		}
		// Any non-zero native code counts as failure and returns false instead of throwing.
		if (res == 0) {
			return true;
		} else {
			String error=null;
			error=getErrorMessage(res);
			// getCanonicalPath can itself throw IOException, so this failure path may throw rather
			// than return false.
			logger.fatal("Error while creating symbolic link from {"+src.getCanonicalPath()+"} to {"+dest.getCanonicalPath()+"}: "+error);
			return false;
		}
	}

	/**
	 * Codes 1 to 12 have fixed texts; any other code, such as 42, yields "Unknown error. {42}".
	 */
	private String getErrorMessage(int errorcode) {
		String error;
		switch (errorcode) {
		case 1:error="Write access to destination denied.";break;
		case 2:error="Destination already exists.";break;
		case 3:error="I/O error occurred.";break;
		case 4:error="Too man symbolic link were encountered in resolving destination.";break;
		case 5:error="source or destination path is too long.";break;
		case 6:error="A directory component in source path does not exist or is a dangling symbolic link, or destination is an empty string.";break;
		case 7:error="Insufficient kernel memory was available.";break;
		case 8:error="No space left on device.";break;
		case 9:error="Destination path is no valid directory.";break;
		case 10:error="The filesystem containing destination path does not support the creation of symbolic links.";break;
		case 11:error="Destination path is a read-only filesystem.";break;
		case 12:error="Source and destination path are not on the same filesystem.";break;
		default:error="Unknown error. {"+errorcode+"}";break;
		}
		return error;
	}
	
	/**
	 * JNI-Method, creating a symbolic link.
	 * @param srcPath Name of the file or directory, the symbolic link will point to.
	 * @param destPath Name of the symbolic link.
	 * @return Returns 0 on success, otherwise an error code.
	 */
	private native int nativeCreateSymlink(byte[] srcPath, byte[] destPath);
	
	/**
	 * JNI-Method, creating a hard link.
	 * @param srcPath Name of the source that will be linked.
	 * @param destPath Name of the target (link).
	 * @return Returns 0 on success, otherwise an error code.
	 */
	private native int nativeCreateLink(byte[] srcPath, byte[] destPath);
	
	/**
	 * Copying uses the inherited implementation, not JNI.
	 */
	public boolean createCopy(File src, File dest) throws IOException {
		return super.createCopy(src, dest);
	}

}
