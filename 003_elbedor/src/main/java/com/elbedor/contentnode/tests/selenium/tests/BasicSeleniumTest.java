/*
 * Drives the content node's web UI through Selenium page objects to check the most common create,
 * delete and property-editing actions for pages, folders, templates, images, nodes, object
 * property categories and object properties. Each test builds its page objects from the driver,
 * navigation and bundle of the base class, creates items under fixed names, checks them through
 * the UI and deletes them at the end. Create/delete tests look for an element whose text equals
 * the item name, once after creating and once after deleting. Property tests first expect error
 * messages for invalid input, then compare the property map after a cancelled edit and after a
 * saved one.
 */
package com.elbedor.contentnode.tests.selenium.tests;

import com.elbedor.contentnode.tests.selenium.pages.FolderPage;
import com.elbedor.contentnode.tests.selenium.pages.ImagePage;
import com.elbedor.contentnode.tests.selenium.pages.NodePage;
import com.elbedor.contentnode.tests.selenium.pages.ObjectPropertyCategoriesPage;
import com.elbedor.contentnode.tests.selenium.pages.ObjectPropertyPage;
import com.elbedor.contentnode.tests.selenium.pages.PagePage;
import com.elbedor.contentnode.tests.selenium.pages.TemplatePage;

import java.util.HashMap;

import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;
import org.openqa.selenium.By;

/**
 * Basic test cases to recognize unexpected error messages on the most common
 * actions.
 */
public class BasicSeleniumTest extends AbstractSeleniumTest {
	// PAGES //

	@Test
	public void testCreateDeletePage() throws Exception {
		// A fresh page object is built in every test; all of them share the driver, navigation and
		// bundle held by the base class.
		PagePage pagePage = new PagePage(driver, navigation, bundle);
		String pageName = "testCreateDeletePage";

		// Null is passed as the template here, while testPageProperties passes "Content"; what
		// null selects is decided inside PagePage.
		pagePage.createPage(pageName, null);
		// The presence check runs against the list view, so the list is opened before searching.
		pagePage.goToList();
		// The XPath matches an anchor whose text equals the name exactly, e.g.
		// //a[text()="testCreateDeletePage"], so the name must not contain a double quote.
		Assert.assertTrue("Couldn't find the page in the page list but it should be there",
				pagePage.isElementPresent(By.xpath("//a[text()=\"" + pageName + "\"]")));

		pagePage.deletePage(pageName);
		
		// Internet Explorer fix
		if (driver.getClass().getName().contains("InternetExplorerDriver")) {
			// The two-second pause runs only when the driver's class name contains that text;
			// every other driver reaches the absence check right after deleting.
			Thread.sleep(2000);
		}
		// Same XPath as the presence check, so a pass means no anchor with exactly this text
		// remains on the current screen.
		Assert.assertFalse("Found page in list but it should have been deleted",
				pagePage.isElementPresent(By.xpath("//a[text()=\"" + pageName + "\"]")));
	}
	
	@Test
	public void testPageProperties() throws Exception {
		
		PagePage pagePage = new PagePage(driver, navigation, bundle);
		String pageName = "testPageProperties";
		String templateName= "Content";
		String errorExpected="There should be an error message for filename";
		// The page starts on "Content", and the new properties below ask for "Empty", so a
		// template change is part of the saved edit.
		pagePage.createPage(pageName, templateName);
		pagePage.openProperties(pageName);
		// Each call enters one invalid file name and returns true when an error message appears;
		// the five inputs cover a blank, ?%&, a backslash with a slash, parentheses and |<>.
		Assert.assertTrue(errorExpected, pagePage.setFileNameExpectingError(" "));
		Assert.assertTrue(errorExpected, pagePage.setFileNameExpectingError("test-?%&.html"));
		Assert.assertTrue(errorExpected, pagePage.setFileNameExpectingError("test-\\/.html"));
		Assert.assertTrue(errorExpected, pagePage.setFileNameExpectingError("().html"));
		Assert.assertTrue(errorExpected, pagePage.setFileNameExpectingError("|<>"));
		// The navigation switch happens once, after the error checks and before the properties are
		// read.
		navigation.switchToSeleniumNode();
		
		// assertEquals compares HashMaps by keys and values, so getProperties must report exactly
		// the five keys put below, with the same string values, e.g. priority as "5".
		HashMap<String,String> pagePropertiesOld=pagePage.getProperties(pageName);
		HashMap<String,String> pagePropertiesNew=new HashMap<String, String>();
		pagePropertiesNew.put("name", pageName+"-new-value");
		// A multi-line description is used, so the saved line breaks must read back unchanged for
		// the maps to match.
		pagePropertiesNew.put("description", "This description\nseems to be updated. At\nleast somehow.");
		pagePropertiesNew.put("priority", "5");
		pagePropertiesNew.put("filename", "testpage-filename-changed.html");
		pagePropertiesNew.put("template", "Empty");
		//Cancel properties
		pagePage.setProperties(pageName, pagePropertiesNew, false);
		// Read under the old name, since a cancelled edit must leave the name as it was.
		Assert.assertEquals("Properties should not have been changed",pagePropertiesOld,pagePage.getProperties(pageName));
		//Save Properties
		pagePage.setProperties(pageName, pagePropertiesNew, true);
		// After saving, the page is looked up and later deleted under its new name,
		// "testPageProperties-new-value".
		Assert.assertEquals("Properties should have been changed to new values",pagePropertiesNew,pagePage.getProperties(pageName+"-new-value"));
		pagePage.deletePage(pageName+"-new-value");

	}

	// FOLDERS //

	@Test
	public void testCreateDeleteFolder() throws Exception {
		FolderPage folderPage = new FolderPage(driver, navigation, bundle);
		String folderName = "testCreateDeleteFolder";

		folderPage.createFolder(folderName, null);
		folderPage.goToList();
		// The XPath uses * rather than a, matching any element whose text equals the folder name.
		Assert.assertTrue("Couldn't find the folder in the page list but it should be there",
				folderPage.isElementPresent(By.xpath("//*[text()=\"" + folderName + "\"]")));

		folderPage.deleteFolder(folderName);
		
		// Internet Explorer fix
		if (driver.getClass().getName().contains("InternetExplorerDriver")) {
			Thread.sleep(2000);
		}		
		Assert.assertFalse("Found folder in list but it should have been deleted",
				folderPage.isElementPresent(By.xpath("//*[text()=\"" + folderName + "\"]")));
	}
	
	@Test
	public void testFolderProperties(){
		FolderPage folderPage=new FolderPage(driver, navigation, bundle);
		String folderName="testFolderProperties";
		folderPage.createFolder(folderName, null);
		folderPage.openProperties(folderName);
		// Returns true when an empty name produces an error message.
		Assert.assertTrue("Empty foldername should invoke error", folderPage.setFolderNameExpectingError(""));
		String errorExpected="Invalid path for folder should invoke error";
		// The dialog is opened again before the path checks, while the two path checks below run
		// one after the other in a single opening.
		folderPage.openProperties(folderName);
		// Inputs are a path with a leading space and a path full of punctuation.
		Assert.assertTrue(errorExpected, folderPage.setFolderPathExpectingError(" /invalid"));
		Assert.assertTrue(errorExpected, folderPage.setFolderPathExpectingError("/invalidchars!\"$%&/()=?"));
		// The snapshot must hold exactly the keys name, path and description for the map
		// comparisons to pass.
		HashMap<String,String> folderPropertiesOld=folderPage.getProperties(folderName);
		HashMap<String,String> folderPropertiesNew=new HashMap<String, String>();
		folderPropertiesNew.put("name", folderName+"-new-value");

		// The trailing slash must read back exactly as "/Selenium_New/".
		folderPropertiesNew.put("path", "/Selenium_New/");
		folderPropertiesNew.put("description","This description\nseems to be updated. At\nleast somehow.");
		//Cancel properties
		folderPage.setProperties(folderName, folderPropertiesNew,false);
		Assert.assertEquals("Properties should not have been changed",folderPropertiesOld,folderPage.getProperties(folderName));
		//Save Properties
		folderPage.setProperties(folderName, folderPropertiesNew,true);
		Assert.assertEquals("Properties should have been changed to new values",folderPropertiesNew,folderPage.getProperties(folderName+"-new-value"));
		// The map's name value is "testFolderProperties-new-value", the name the folder has after
		// saving.
		folderPage.deleteFolder(folderPropertiesNew.get("name"));
	}

	// TEMPLATES //

	@Test
	public void testCreateDeleteTemplate() throws Exception {
		TemplatePage templatePage = new TemplatePage(driver, navigation, bundle);
		String templateName = "testCreateDeleteTemplate";

		templatePage.createTemplate(templateName);
		templatePage.goToList();
		Assert.assertTrue("Couldn't find the template in the page list but it should be there",
				templatePage.isElementPresent(By.xpath("//a[text()=\"" + templateName + "\"]")));

		templatePage.deleteTemplate(templateName);
		
		// Internet Explorer fix
		if (driver.getClass().getName().contains("InternetExplorerDriver")) {
			Thread.sleep(2000);
		}		
		Assert.assertFalse("Found template in list but it should have been deleted",
				templatePage.isElementPresent(By.xpath("//a[text()=\"" + templateName + "\"]")));
	}
	
	@Test
	public void testTemplateProperties(){
		TemplatePage templatePage=new TemplatePage(driver, navigation, bundle); 
		String templateName="testTemplateProperties";
		templatePage.createTemplate(templateName);
		templatePage.openProperties(templateName);
		// Returns true when an empty template name produces an error message.
		Assert.assertTrue("Empty templatename should invoke error", templatePage.setTemplateNameExpectingError(""));
		templatePage.openProperties(templateName);
		// "-9999" is passed as the type value; the assertion message calls this an empty type.
		Assert.assertTrue("Empty type should invoke error", templatePage.setTemplateTypeExpectingError("-9999"));
		HashMap<String,String> templatePropertiesOld=templatePage.getProperties(templateName);
		HashMap<String,String> templatePropertiesNew=new HashMap<String, String>();
		templatePropertiesNew.put("name", templateName+"-new-value");

		// Unlike the other tests, this description is a single line.
		templatePropertiesNew.put("description","This description seems to be updated. At least somehow.");
		// The type must be read back as the label "JavaScript" for the maps to be equal.
		templatePropertiesNew.put("type","JavaScript");

		//Cancel properties
		templatePage.setProperties(templateName, templatePropertiesNew,false);
		Assert.assertEquals("Properties should not have been changed",templatePropertiesOld,templatePage.getProperties(templateName));
		//Save Properties
		templatePage.setProperties(templateName, templatePropertiesNew,true);
		Assert.assertEquals("Properties should have been changed to new values",templatePropertiesNew,templatePage.getProperties(templateName+"-new-value"));
		templatePage.deleteTemplate(templatePropertiesNew.get("name"));	
	}

	// IMAGES //

	@Test
	@Ignore("This test currently fails because the uploader was changed.")
	public void testCreateDeleteImage() throws Exception {
		ImagePage imagePage = new ImagePage(driver, navigation, bundle);
		String imageName = "testCreateDeleteImage";
		// The image file path comes from the test properties key path_to_testimage.
		String fileName = prop.getProperty("path_to_testimage");

		imagePage.createImage(imageName, fileName);
		imagePage.goToList();
		// The list entry is expected as the given name plus .png, e.g. testCreateDeleteImage.png,
		// and deletion uses the same text.
		Assert.assertTrue("Couldn't find the image in the list but it should be there",
				imagePage.isElementPresent(By.xpath("//a[text()=\"" + imageName + ".png\"]")));

		imagePage.deleteImage(imageName + ".png");
		
		// Internet Explorer fix
		if (driver.getClass().getName().contains("InternetExplorerDriver")) {
			Thread.sleep(2000);
		}		
		Assert.assertFalse("Found image in list but it should have been deleted",
				imagePage.isElementPresent(By.xpath("//a[text()=\"" + imageName + ".png\"]")));		
	}

	@Test
	@Ignore("This test currently fails because the uploader was changed.")
	public void testImageProperties() {
		ImagePage imagePage = new ImagePage(driver, navigation, bundle);
		String imageName = "testImageProperties";
		String fileName = prop.getProperty("path_to_testimage");
		imagePage.createImage(imageName, fileName);
		imagePage.openProperties(imageName+".png");
		// Properties are read after opening, keyed by the listed name with .png.
		HashMap<String,String> imagePropertiesOld=imagePage.getProperties(imageName+".png");
		HashMap<String,String> imagePropertiesNew=new HashMap<String, String>();
		imagePropertiesNew.put("name", imageName+"-new-value.png");
		imagePropertiesNew.put("description","This description\nseems to be updated. At\nleast somehow.");
		//Cancel properties
		imagePage.setProperties(imageName+".png", imagePropertiesNew, false);
		Assert.assertEquals("Properties should not have been changed",imagePropertiesOld,imagePage.getProperties(imageName+".png"));
		//Save Properties
		imagePage.setProperties(imageName+".png", imagePropertiesNew, true);
		Assert.assertEquals("Properties should have been changed to new values",imagePropertiesNew,imagePage.getProperties(imageName+"-new-value.png"));
		// oldName is "testImageProperties-new-value.png", the name after the first save.
		String oldName=imagePropertiesNew.get("name");
		//Here we have bad imagenames
		imagePropertiesNew.put("name", "wröng$?.png");
		// The image is renamed from oldName to a name with an umlaut, a dollar sign and a question
		// mark.
		imagePage.setProperties(oldName, imagePropertiesNew, true);
		// The expected stored name is "wroeng$_.png": ö read back as oe, ? as _, $ unchanged; the
		// map is updated before it is compared and used for lookup and deletion.
		imagePropertiesNew.put("name", "wroeng$_.png");
		Assert.assertEquals("Properties should have been changed to new values",imagePropertiesNew,imagePage.getProperties(imagePropertiesNew.get("name")));
		imagePage.deleteImage(imagePropertiesNew.get("name"));
	}

	// NODES //

	@Test
	public void testCreateDeleteNode() throws Exception {
		NodePage nodePage = new NodePage(driver, navigation, bundle);
		String nodeName = "TestCreateDeleteNode";
		String hostName = "www.node-a.example";

		// Unlike pages and folders, no list is opened; presence is checked straight after
		// createNode.
		nodePage.createNode(nodeName, hostName);
		Assert.assertTrue("Couldn't find the node in the node list but it should be there",
				nodePage.isElementPresent(By.xpath("//a[text()=\"" + nodeName + "\"]")));

		nodePage.deleteNode(nodeName);
		
		// Internet Explorer fix
		if (driver.getClass().getName().contains("InternetExplorerDriver")) {
			Thread.sleep(2000);
		}
		Assert.assertFalse("Found node in list but it should have been deleted",
				nodePage.isElementPresent(By.xpath("//a[text()=\"" + nodeName + "\"]")));
	}
	
	@Test
	public void testNodeProperties() throws Exception{
		NodePage nodePage=new NodePage(driver, navigation, bundle);
		String nodeName="TestNodeProperties";
		String hostName="www.node-b.example";
		//Create Node
		nodePage.createNode(nodeName, hostName);
		//No Exclamation Marks and the like!
		nodePage.openProperties(nodeName);
		// Three names are tried in one opening of the dialog: parentheses, ?\> and a leading
		// dollar sign.
		Assert.assertTrue("Error expected for invalid characters in name", nodePage.setNameExpectingError("()"));
		Assert.assertTrue("Error expected for invalid characters in name", nodePage.setNameExpectingError("?\\>"));
		Assert.assertTrue("Error expected for invalid characters in name", nodePage.setNameExpectingError("$34fv"));
		//No empty / wrong URL
		nodePage.openProperties(nodeName);
		// A blank hostname and "/8(?" are each expected to produce an error.
		Assert.assertTrue("Error expected for empty hostname", nodePage.setHostNameExpectingError(" "));
		Assert.assertTrue("Error expected for invalid hostname", nodePage.setHostNameExpectingError("/8(?"));
		//No Aloha without UTF8
		nodePage.openProperties(nodeName);
		// Takes no argument; the assertion message ties the expected error to enabling the editor
		// while UTF-8 is off.
		Assert.assertTrue("Error expected for activating Aloha Editor without UTF8", nodePage.setEditorExpectingError());
		// Switches navigation before the properties are read, as the page test does.
		navigation.switchToNodeConnector();
		HashMap<String,String> nodePropertiesOld=nodePage.getProperties(nodeName);
		
		HashMap<String,String> nodePropertiesNew=new HashMap<String, String>();
		nodePropertiesNew.put("name", nodeName+"-new-value");
		nodePropertiesNew.put("hostname", "newdomain");
		nodePropertiesNew.put("description", "This description\nseems to be updated. At\nleast somehow.");
		// Boolean settings are held as the strings "true" and "false", so getProperties must
		// report them in that form for assertEquals to pass.
		nodePropertiesNew.put("utf8", "false");
		nodePropertiesNew.put("aloha", "false");
		nodePropertiesNew.put("disablepublishs", "true");
		nodePropertiesNew.put("publishfile", "true");
		nodePropertiesNew.put("publishrepository", "true");
		// The map holds ten keys, and getProperties must return exactly these for the saved
		// comparison to pass.
		nodePropertiesNew.put("filefolder", "SeleniumTests");
		nodePropertiesNew.put("imagefolder", "SeleniumTests");
		//Cancel properties
		nodePage.setProperties(nodeName, nodePropertiesNew, false);
		Assert.assertEquals("Properties should not have been changed",nodePropertiesOld,nodePage.getProperties(nodeName));
		//Save Properties
		nodePage.setProperties(nodeName, nodePropertiesNew, true);
		Assert.assertEquals("Properties should have been changed to new values",nodePropertiesNew,nodePage.getProperties(nodeName+"-new-value"));
		nodePage.deleteNode(nodePropertiesNew.get("name"));
	}
	
	// OBJECT PROPERTIES CATEGORIES //

		@Test
		public void testCreateDeleteObjectPropertyCategory() throws Exception {
			ObjectPropertyCategoriesPage categoryPage = new ObjectPropertyCategoriesPage(driver, navigation, bundle);
			String categoryName = "TestCreateDeleteCategory";

			// The presence check runs right after createCategory, without opening a list first.
			categoryPage.createCategory(categoryName);
			Assert.assertTrue("Couldn't find the category in the list but it should be there",
					categoryPage.isElementPresent(By.xpath("//a[text()=\"" + categoryName + "\"]")));

			categoryPage.deleteCategory(categoryName);		
			
			// Internet Explorer fix
			if (driver.getClass().getName().contains("InternetExplorerDriver")) {
				Thread.sleep(2000);
			}
			Assert.assertFalse("Found category in list but it should have been deleted",
					categoryPage.isElementPresent(By.xpath("//a[text()=\"" + categoryName + "\"]")));
		}

	// OBJECT PROPERTIES //

	@Test
	public void testCreateDeleteObjectProperty() throws Exception {
		ObjectPropertyPage propertyPage = new ObjectPropertyPage(driver, navigation, bundle);
		String propertyName = "testCreateDeleteProperty";

		// The object type is given by its bundle label under "pages" and the property type by the
		// label "Text short".
		propertyPage.createProperty(propertyName, bundle.getString("pages"), "Text short");
		Assert.assertTrue("Couldn't find the object property in the list but it should be there",
				propertyPage.isElementPresent(By.xpath("//*[text()=\"object." + propertyName + "\"]")));

		// Deletion needs the same type label used when creating.
		propertyPage.deleteProperty(propertyName, bundle.getString("pages"));
		
		// Internet Explorer fix
		if (driver.getClass().getName().contains("InternetExplorerDriver")) {
			Thread.sleep(2000);
		}
		Assert.assertFalse("Found object property in list but it should have been deleted",
				propertyPage.isElementPresent(By.xpath("//*[text()=\"object." + propertyName + "\"]")));
	}
		
	@Test
	@Ignore("This test currently fails because the uploader was changed.")
	public void testAssignObjectProperty() throws Exception {
		ObjectPropertyPage propertyPage = new ObjectPropertyPage(driver, navigation, bundle);
		PagePage pagePage=new PagePage(driver,navigation,bundle);
		ImagePage imagePage = new ImagePage(driver, navigation, bundle);
		String pageName = "testPageWithProperties";
		String imageName = "testProperty1";		
		
		String propertyTextName="testTextProperty";
		// Three properties of different types are all attached to pages, so each shows up on the
		// page's object property tab.
		propertyPage.createProperty(propertyTextName, bundle.getString("pages"), "Text short");
		String propertyHTMLName="testHTMLProperty";
		propertyPage.createProperty(propertyHTMLName, bundle.getString("pages"), "HTML Long");
		String propertyImageName="testImageProperty";
		propertyPage.createProperty(propertyImageName, bundle.getString("pages"), "URL (image)");
		//Create Image
		imagePage.createImage(imageName, prop.getProperty("path_to_testimage"));
		//Create Page
		pagePage.createPage(pageName, null);
		//Open Object Property Tab
		pagePage.openObjectProperties(pageName);
		// Only the text property is checked for presence on the tab.
		Assert.assertTrue("Object property expected for page, but was not found", propertyPage.isElementPresent(By.xpath("//*[text()=\"object." + propertyTextName + "\"]")));
		//Text Short
		By input = By.name("f_p4_a");
		// showProperty is called before each set and before each read of the field.
		propertyPage.showProperty(propertyTextName);
		propertyPage.setProperty(input, "shorttext", false);
		propertyPage.showProperty(propertyTextName);
		// A property that was never saved reads back as an empty value attribute.
		Assert.assertEquals("Properties should not have been changed","",driver.findElement(input).getAttribute("value"));
		propertyPage.showProperty(propertyTextName);
		propertyPage.setProperty(input, "newtext", true);
		propertyPage.showProperty(propertyTextName);
		Assert.assertEquals("Properties should have been changed to new values","newtext",driver.findElement(input).getAttribute("value"));
		//HTML Long
		input = By.name("f_p1_a");
		propertyPage.showProperty(propertyHTMLName);
		propertyPage.setProperty(input, "This is a long\ntext.", false);
		propertyPage.showProperty(propertyHTMLName);
		// The HTML field is read with getText instead of the value attribute used for the short
		// text.
		Assert.assertEquals("Properties should not have been changed","",driver.findElement(input).getText());
		propertyPage.showProperty(propertyHTMLName);
		propertyPage.setProperty(input, "<b>This is a long\nand bold text.</b>", true);
		propertyPage.showProperty(propertyHTMLName);
		// Carriage returns are stripped so the text compares against the expected value with \n
		// line breaks only.
		Assert.assertEquals("Properties should have been changed to new values","<b>This is a long\nand bold text.</b>",driver.findElement(input).getText().replaceAll("\r", ""));
		//URL
		propertyPage.showProperty(propertyImageName);
		// Picks testProperty1.png in the SeleniumTests folder, the name given to the image created
		// above (imageName plus .png).
		propertyPage.setPropertyWithMiniBrowser("SeleniumTests", "testProperty1.png");
		propertyPage.showProperty(propertyImageName);
		// The chosen file name is read from the value of the element with id "1".
		Assert.assertEquals("Properties should have been changed to new values", "testProperty1.png",driver.findElement(By.id("1")).getAttribute("value"));
		
		//Cleanup
		pagePage.deletePage(pageName);
		// Cleanup deletes the page first, then the image, then the three properties with the same
		// "pages" label used to create them.
		imagePage.deleteImage(imageName + ".png");
		propertyPage.deleteProperty(propertyTextName, bundle.getString("pages"));
		propertyPage.deleteProperty(propertyHTMLName, bundle.getString("pages"));
		propertyPage.deleteProperty(propertyImageName, bundle.getString("pages"));
		
	}
}
