/*
 * Groups fixed strings and bytes as static constants under one nested class, so the export tests
 * in this package can share the same object names and file content.
 */
package com.elbedor.contentnode.tests.export;

/**
 * Class for the package-specific constants
 */
public abstract class C {
	/**
	 * One pattern per object kind (folder, template, page, file): an inherited, an overwritten, a
	 * localized and a local variant, plus a single channel name.
	 */
	public static final class channelExportText {
		public static final String inheritedFolderName = "Inherited Folder";

		public static final String overwrittenFolderName = "Overwritten Folder";

		public static final String localizedFolderName = "Localized Folder";

		public static final String localFolderName = "Local Folder";

		public static final String channelName = "Import Channel";

		public static final String inheritedTemplateName = "Inherited Template";

		public static final String overwrittenTemplateName = "Overwritten Template";

		public static final String localizedTemplateName = "Localized Template";

		public static final String localTemplateName = "Local Template";

		public static final String inheritedPageName = "Inherited Page";

		public static final String overwrittenPageName = "Overwritten Page";

		public static final String localizedPageName = "Localized Page";

		public static final String localPageName = "Local Page";

		/**
		 * Three bytes of file content, the letters a, b and c; fileType below gives their MIME
		 * type as plain text.
		 */
		public static final byte[] fileData = new byte[] { 'a', 'b', 'c' };

		public static final String inheritedFileName = "Inherited_File.txt";

		public static final String overwrittenFileName = "Overwritten_File.txt";

		public static final String localizedFileName = "Localized_File.txt";

		public static final String localFileName = "Local_File.txt";

		public static final String fileType = "text/plain";
	}
}
