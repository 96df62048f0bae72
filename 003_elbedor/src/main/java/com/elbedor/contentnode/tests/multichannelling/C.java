/*
 * Holds fixed test data for the multichannelling tests: names, descriptions, numeric ids, flags
 * and byte content, grouped into one nested class per test area. Most values are compile-time
 * constants. The image byte arrays come from the nested Resource helper, which reads files from
 * the classpath when the holding nested class is first initialized. No state is shared beyond
 * these static fields, and no call order is needed.
 */
package com.elbedor.contentnode.tests.multichannelling;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Declared abstract and made up only of static nested classes, so callers reach values through
 * names such as C.page_channel_test.new_page_name, never through an instance.
 */
abstract class C {

	public static final class page_channel_test {
		public static final int new_page_template_id = 79;
		public static final String new_page_description = "Some description";
		public static final String new_page_filename = "testFile.html";
		public static final String new_page_name = "SomeName";
		public static final String new_page_for_l18n_description = "Some description2";
		public static final String new_page_for_l18n_filename = "testFile2.html";
		public static final String new_page_for_l18n_name = "SomeName2";
		public static final String test_folder_name = "pageTestFolder";
	}

	public static final class folder_channel_test {
		public static final String test_folder_name = "testFolder";
		public static final String new_folder_name = "This is the inherited folder";
	}

	public static final class file_channel_test {
		public static final String test_folder_name = "fileTestFolder";
		public static final String first_file_name = "firstTestFile";
		public static final String first_file_description = "firstTestFileDescription";
		/**
		 * The two file payloads differ in both length (5 versus 4 bytes) and content, so a file
		 * returned with the other file's data shows up as a mismatch.
		 */
		public static final byte[] first_file_data = new byte[] { 1, 5, 7, 3, 2 };
		public static final String second_file_name = "secondTestFile";
		public static final String second_file_description = "secondTestFileDescription";
		public static final byte[] second_file_data = new byte[] { 6, 7, 3, 1 };
	}

	public static final class image_channel_test {
		public static final String test_folder_name = "imageTestFolder";
		public static final String first_image_name = "firstTestImage";
		public static final String first_image_description = "firstTestImageDescription";
		/**
		 * Initialized when image_channel_test is first used, not when C is loaded. Each image
		 * field here and in the other holders makes its own call, so the resource is read again
		 * for every field.
		 */
		public static final byte[] first_image_data = Resource.getImageJpg();
		public static final String first_image_type = "image/jpeg";
		public static final String second_image_name = "secondTestImage";
		public static final String second_image_description = "secondTestImageDescription";
		public static final byte[] second_image_data = Resource.getImagePng();
		public static final String second_image_type = "image/png";
	}

	public static final class template_channel_test {
		public static final String test_folder_name = "templateTestFolder";
		public static final String template_content = "<html><head></head><body><b>test</b></body></html>";
		public static final String first_template_name = "firstTestTemplate";
		public static final String first_template_description = "firstTestTemplateDescription";
		public static final String second_template_name = "secondTestTemplate";
		public static final String second_template_description = "secondTestTemplateDescription";
	}

	/**
	 * Pairs each object name with a fixed numeric id. The nesting follows the names: the top level
	 * and testFolder2 each hold their own pages, images and files groups, while testFolder1 holds
	 * only its name and id.
	 */
	public static final class overview_test_data {
		public static final String folder_name = "OverviewTests";
		public static final int folder_id = 46;

		public static final class templates {
			public static final String template1_name = "OverviewTemplate";
			public static final int template1_id = 82;
		}

		public static final class pages {
			public static final String page1_name = "TestPage1";
			public static final int page1_id = 56;
			/**
			 * Of the six pages, only page3 and page6 have a false published flag. The other four
			 * are true.
			 */
			public static final boolean page1_published = true;
			public static final String page2_name = "TestPage2";
			public static final int page2_id = 54;
			public static final boolean page2_published = true;
			public static final String page3_name = "TestPage3";
			public static final int page3_id = 55;
			public static final boolean page3_published = false;
		}

		public static final class images {
			public static final String image1_name = "TestImage1.jpg";
			public static final int image1_id = 18;
			public static final String image2_name = "TestImage2.png";
			public static final int image2_id = 17;
		}

		public static final class files {
			public static final String file1_name = "TestFile1.txt";
			public static final int file1_id = 22;
			public static final String file2_name = "TestFile2.txt";
			public static final int file2_id = 21;
		}

		public static final class testFolder1 {
			public static final String folder_name = "TestFolder1";
			public static final int folder_id = 48;
		}

		public static final class testFolder2 {
			public static final String folder_name = "TestFolder2";
			public static final int folder_id = 47;

			public static final class pages {
				public static final String page4_name = "TestPage4";
				public static final int page4_id = 59;
				public static final boolean page4_published = true;
				public static final String page5_name = "TestPage5";
				public static final int page5_id = 57;
				public static final boolean page5_published = true;
				public static final String page6_name = "TestPage6";
				public static final int page6_id = 58;
				public static final boolean page6_published = false;
			}

			public static final class images {
				public static final String image3_name = "TestImage3.jpg";
				public static final int image3_id = 20;
				public static final String image4_name = "TestImage4.png";
				public static final int image4_id = 19;
			}

			public static final class files {
				public static final String file3_name = "TestFile3.txt";
				public static final int file3_id = 24;
				public static final String file4_name = "TestFile4.txt";
				public static final int file4_id = 23;
			}
		}
	}

	public static final class reference_test_data {
		public static final int folder_id = 49;
		public static final int template1_id = 83;
		/**
		 * Uses the same JPEG resource as the image tests but reads it separately, so this array is
		 * a distinct read rather than the same field.
		 */
		public static final byte[] image_data = Resource.getImageJpg();
		public static final String page_tag_master_value = "master-tag";
		public static final String page_tag_channel_value = "channel-tag";
	}

	public static final class channel_sync {
		public static final String image_name_jpg = "elbedorImage.jpg";
		public static final byte[] image_data_jpg = Resource.getImageJpg();
		public static final String image_name_png = "elbedorImage.png";
		public static final byte[] image_data_png = Resource.getImagePng();
	}

	public static final class Resource {
		/**
		 * The name has no leading "/", so it is resolved relative to this class's package. For
		 * example, "elbedor.jpg" becomes
		 * com/elbedor/contentnode/tests/multichannelling/elbedor.jpg on the classpath.
		 */
		private static byte[] getImage(String filename) {
			// Try-with-resources closes the stream whether reading succeeds or throws.
			try (InputStream in = Resource.class.getResourceAsStream(filename)) {
				return IOUtils.toByteArray(in);
			} catch (IOException e) {
				// An IOException is printed and turned into a null return rather than rethrown. As
				// a result, static field initializers that call this get null instead of failing
				// class initialization, and callers must allow for a null array.
				System.err.println(e.getMessage());
				return null;
			}
		}

		/**
		 * Delegates to getImage, so each call reads elbedor.jpg from this package's classpath
		 * directory again.
		 */
		public static byte[] getImageJpg() {
			return getImage("elbedor.jpg");
		}

		/**
		 * Same as getImageJpg, but reads elbedor.png. The image_channel_test.second_image_type and
		 * channel_sync PNG entries depend on it.
		 */
		public static byte[] getImagePng() {
			return getImage("elbedor.png");
		}
	}
}
