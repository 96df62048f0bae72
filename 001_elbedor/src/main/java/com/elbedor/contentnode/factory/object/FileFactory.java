package com.elbedor.contentnode.factory.object;

import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.ImageFile;

/**
 * Factory of files and images. Every file is loaded as ImageFile (the T_TYPE of files and images are registered).
 */
public class FileFactory extends AbstractFactory {

	/**
	 * Create the factory
	 * @param configKey configuration key
	 */
	public FileFactory(String configKey) {
		super(configKey);
		provide(File.class, File.TYPE_FILE, "contentfile", ImageFile::new);
		provide(ImageFile.class, ImageFile.TYPE_IMAGE, "contentfile", ImageFile::new);
	}
}
