package com.elbedor.contentnode.tests.devtools;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.devtools.PackageSynchronizer;
import com.elbedor.contentnode.object.Template;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * Static helpers for tests of devtools packages
 */
public class DevToolTestUtils {

	/**
	 * Get the global id stored in the structure file (or in the structure file of the folder)
	 * @param file structure file or folder
	 * @return global id
	 * @throws NodeException
	 */
	public static String getGlobalId(File file) throws NodeException {
		return PackageSynchronizer.readGlobalId(file);
	}

	/**
	 * Get the structure file of the template in the package (also of localized copies); if the template is not contained, the
	 * file, which it would have as master, is returned
	 * @param packageDir package folder
	 * @param template template
	 * @return structure file
	 * @throws NodeException
	 */
	public static File getStructureFile(File packageDir, Template template) throws NodeException {
		String globalId = template.getGlobalId().toString();
		Path templates = new File(packageDir, PackageSynchronizer.TEMPLATES_DIR).toPath();

		if (Files.isDirectory(templates)) {
			try (Stream<Path> paths = Files.walk(templates)) {
				for (Path path : (Iterable<Path>) paths.filter(p -> p.getFileName().toString().equals(PackageSynchronizer.STRUCTURE_FILE))::iterator) {
					if (globalId.equals(getGlobalId(path.toFile()))) {
						return path.toFile();
					}
				}
			} catch (IOException e) {
				throw new NodeException("Error while searching the structure file of " + template, e);
			}
		}
		return templates.resolve(template.getName()).resolve(PackageSynchronizer.STRUCTURE_FILE).toFile();
	}
}
