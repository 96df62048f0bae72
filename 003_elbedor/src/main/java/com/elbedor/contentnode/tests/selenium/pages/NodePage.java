package com.elbedor.contentnode.tests.selenium.pages;

import java.util.HashMap;
import java.util.ResourceBundle;

import org.openqa.selenium.Alert;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.FindBy;

/**
 * Class to interact with node pages
 *
 */
public class NodePage extends AbstractDataPage {

	@FindBy(name = "node_mainnamet")
	private WebElement nameBox;

	@FindBy(name = "node_mainhostt")
	private WebElement hostNameBox;
	
	@FindBy(name = "node_maindescriptiont")
	private WebElement descriptionBox;

	@FindBy(name = "node_maindefault_file_folder_idct")
	private WebElement fileFolderBox;

	@FindBy(name = "node_maindefault_image_folder_idct")
	private WebElement imageFolderBox;

	@FindBy(xpath = "//input[@name = 'node_mainutf8s[]']")
	private WebElement useUTF8CheckBox;

	@FindBy(xpath = "//input[@name = 'node_maineditorversions[]']")
	private WebElement useAlohaCheckBox;

	@FindBy(xpath = "//input[@name = 'node_maindisable_publishs[]']")
	private WebElement disablePublishsCheckBox;

	@FindBy(xpath = "//input[@name = 'node_mainpublish_fss[]']")
	private WebElement publishToFileCheckBox;

	@FindBy(xpath = "//input[@name = 'node_mainpublish_contentmaps[]']")
	private WebElement publishToContentRepositoryCheckBox;

	@FindBy(name = "btnnodeok")
	private WebElement confirmButton;

	@FindBy(name = "btnnodecancel")
	private WebElement cancelButton;

	/**
	 * The minibrowser button is found from its input: up two levels, then the image link in a
	 * sibling cell.
	 */
	@FindBy(xpath = "//input[@name= 'node_maindefault_file_folder_idct']/../../td/a/img[@alt='Minibrowser']")
	private WebElement fileFolderButton;

	@FindBy(xpath = "//input[@name= 'node_maindefault_image_folder_idct']/../../td/a/img[@alt='Minibrowser']")
	private WebElement imageFolderButton;

	/**
	 * Instantiates a new page
	 * @param driver WebDriver instance
	 * @param navigation Navigation helper
     * @param bundle Resource bundle with the UI texts
	 */
	public NodePage(WebDriver driver, Navigation navigation, ResourceBundle bundle) {
		super(driver, navigation, bundle);
	}

	/**
	 * Creates a node with the given values
	 * @param itemName Name of the node
	 * @param hostName Hostname of the node
	 */
	public void createNode(String itemName, String hostName) {
		// Nodes are created from the Content.Node connector list, not from inside a node.
		navigation.switchToNodeConnector();
		navigation.clickTopmenu(bundle.getString("new"), bundle.getString("node"));
		nameBox.clear();
		nameBox.sendKeys(itemName);
		hostNameBox.clear();
		hostNameBox.sendKeys(hostName);
		confirmButton.click();
	}

	/**
	 * Deletes a node from the node list
	 * @param itemName name of the node
	 */
	public void deleteNode(String itemName) {
		navigation.switchToNodeConnector();
		// The name is placed inside double quotes in the XPath, so it must not contain a double
		// quote.
		navigation.clickListContextmenu(By.xpath("//a[text()=\"" + itemName + "\"]"), bundle.getString("delete"), null);
		// Accepting the confirm dialog completes the delete.
		Alert alert = driver.switchTo().alert();  
		alert.accept();
	}

	/**
	 * Tests whether setting the given name results in
	 * an error message to be shown
	 * @param name the node name
	 * @return true for success, false for failure
	 */
	public boolean setNameExpectingError(String name) {
		// The error element's id embeds the field name.
		return testInputFieldError(nameBox, name, confirmButton, By.id("gtxform3_field_node_mainnamet"));
	}

	/**
	 * Tests whether setting the given host name results in
	 * an error message to be shown
	 * @param hostName the host name
	 * @return true for success, false for failure
	 */
	public boolean setHostNameExpectingError(String hostName) {
		return testInputFieldError(hostNameBox, hostName, confirmButton, By.id("gtxform3_field_node_mainhostt"));
	}

	/**
	 * Tests whether selecting just Aloha without UTF-8 for editor
	 * versions results in an error message to be shown
	 * @return true for success, false for failure
	 */
	public boolean setEditorExpectingError() {
		// Clears UTF-8 before checking Aloha, so the form is submitted with Aloha alone regardless
		// of the starting state.
		navigation.disableCheckBox(useUTF8CheckBox);
		navigation.enableCheckBox(useAlohaCheckBox);
		confirmButton.click();
		// A missing error element throws NoSuchElementException here rather than returning false.
		WebElement editorVersionError = driver.findElement(By.id("gtxform3_field_node_maineditorversions"));
		if (editorVersionError.isDisplayed()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Sets properties according to the given HashMap
	 * @param itemName name of the node
	 * @param toSet properties to set
	 * @param confirm true to confirm, false to cancel
	 * @throws Exception
	 */
	public void setProperties(String itemName, HashMap<String, String> toSet, boolean confirm) throws Exception{
		// Flag values check the box only for exactly "true"; any other string unchecks it. A
		// present key with a null value throws NullPointerException.
		openProperties(itemName);
		if (toSet.containsKey("name")) {
			nameBox.clear();
			nameBox.sendKeys(toSet.get("name"));
		}
		if (toSet.containsKey("hostname")) {
			hostNameBox.clear();
			hostNameBox.sendKeys(toSet.get("hostname"));
		}
		if (toSet.containsKey("description")) {
			descriptionBox.clear();
			descriptionBox.sendKeys(toSet.get("description"));
		}
		if (toSet.containsKey("utf8")) {
			if (toSet.get("utf8").equals("true")) {
				navigation.enableCheckBox(useUTF8CheckBox);
			} else {
				navigation.disableCheckBox(useUTF8CheckBox);
			}
		}
		if (toSet.containsKey("aloha")) {
			if (toSet.get("aloha").equals("true")) {
				navigation.enableCheckBox(useAlohaCheckBox);
			} else {
				navigation.disableCheckBox(useAlohaCheckBox);
			}
		}
		if (toSet.containsKey("disablepublishs")) {
			if(toSet.get("disablepublishs").equals("true")){
				navigation.enableCheckBox(disablePublishsCheckBox);
			}else {
				navigation.disableCheckBox(disablePublishsCheckBox);
			}
		}
		if (toSet.containsKey("publishfile")) {
			if(toSet.get("publishfile").equals("true")){
				navigation.enableCheckBox(publishToFileCheckBox);
			}else {
				navigation.disableCheckBox(publishToFileCheckBox);
			}
		}
		if (toSet.containsKey("publishrepository")) {
			if(toSet.get("publishrepository").equals("true")){
				navigation.enableCheckBox(publishToContentRepositoryCheckBox);
			}else {
				navigation.disableCheckBox(publishToContentRepositoryCheckBox);
			}
		}
		if (toSet.containsKey("filefolder")) {
			// Keeps the main window handle so the driver can return from the minibrowser popup.
			String mainWindow = driver.getWindowHandle();
			fileFolderButton.click();
			// Only InternetExplorerDriver waits a fixed 2 s for the popup; other drivers switch at
			// once.
			if (driver.getClass().getName().contains("InternetExplorerDriver")){
				Thread.sleep(2000);
			}
			// The popup is addressed by its window name "Auswahl".
			driver.switchTo().window("Auswahl");
			// The folder name sits inside single quotes in the XPath, so it must not contain one.
			driver.findElement(By.xpath("//a[text()='"+toSet.get("filefolder")+"']")).click();
			// Back in the main window the frame context is reset, so main/list is selected again
			// before more fields or the buttons are used.
			driver.switchTo().window(mainWindow);
			navigation.switchToFrame("main", true);
			navigation.switchToFrame("list", false);
		}
		if (toSet.containsKey("imagefolder")) {
			String  mainWindow = driver.getWindowHandle();
			imageFolderButton.click();
			if (driver.getClass().getName().contains("InternetExplorerDriver")){
				Thread.sleep(2000);
			}
			driver.switchTo().window("Auswahl");
			driver.findElement(By.xpath("//a[text()='"+toSet.get("imagefolder")+"']")).click();
			driver.switchTo().window(mainWindow);
			navigation.switchToFrame("main", true);
			navigation.switchToFrame("list", false);
		}
		// Without a confirm, cancel discards every change made above.
		if (confirm) {
			confirmButton.click();
		} else {
			cancelButton.click();
		}
	}
	
	/**
	 * Gets the properties of the given node
	 * @param nodeName name of the node
	 * @return HashMap of properties
	 */
	public HashMap<String, String> getProperties(String nodeName) {
		HashMap<String, String> properties = new HashMap<String, String>();
		openProperties(nodeName);
		// write the properties into the HashMap
		properties.put("name", nameBox.getAttribute("value"));
		properties.put("hostname", hostNameBox.getAttribute("value"));
		properties.put("description", descriptionBox.getAttribute("value").replaceAll("\r", ""));
		// Flags are stored as "true" or "false", the form setProperties expects, so a returned map
		// can be passed back in.
		properties.put("utf8", new Boolean(useUTF8CheckBox.isSelected()).toString());
		properties.put("aloha", new Boolean(useAlohaCheckBox.isSelected()).toString());
		properties.put("disablepublishs", new Boolean(disablePublishsCheckBox.isSelected()).toString());
		properties.put("publishfile", new Boolean(publishToFileCheckBox.isSelected()).toString());
		properties.put("publishrepository", new Boolean(publishToContentRepositoryCheckBox.isSelected()).toString());
		properties.put("filefolder", fileFolderBox.getAttribute("value"));
		properties.put("imagefolder", imageFolderBox.getAttribute("value"));
		return properties;
	}

	/**
	 * Go To Node List
	 */
	public void goToList() {
		navigation.switchToNodeConnector();
	}
	
	/**
	 * Opens the properties of the given node
	 * @param itemName node name
	 */
	public void openProperties(String itemName) {
		// switchToNodeConnector ends in the list frame, where the node link is clicked and the
		// properties form then appears.
		navigation.blink();
		navigation.switchToNodeConnector();
		navigation.click(By.xpath("//a[text()=\"" + itemName + "\"]"));
	}

}
