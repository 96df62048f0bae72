package com.elbedor.contentnode.tests.selenium.pages;

import java.util.HashMap;
import java.util.ResourceBundle;

import org.openqa.selenium.Alert;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.FindBy;

/**
 * Class to interact with folder pages
 *
 */
public class FolderPage extends AbstractDataPage {

	@FindBy(name = "oedfolder_fnamet")
	private WebElement nameBox;

	@FindBy(name = "oedfolder_fpub_dirt")
	private WebElement pathBox;
	
	@FindBy(name = "oedfolder_fdescriptiont")
	private WebElement descriptionBox;

	@FindBy(name = "btnoedfoldercancel")
	private WebElement cancelButton;

	@FindBy(name = "btnoedfolderok")
	private WebElement confirmButton;

	/**
	 * Instantiates a new page
	 * @param driver WebDriver instance
	 * @param navigation Navigation helper
     * @param bundle Resource bundle with the UI texts
	 */
	public FolderPage(WebDriver driver, Navigation navigation, ResourceBundle bundle) {
		super(driver, navigation, bundle);
	}

	/**
	 * Creates a folder with the given values
	 * @param itemName Name of the New Folder
	 * @param path Published Path
	 */
	public void createFolder(String itemName, String path) {
		// goToList leaves the driver in the SeleniumTests node's main/list frame, which
		// clickTopmenu expects.
		goToList();
		navigation.clickTopmenu(bundle.getString("new"), bundle.getString("folder"));
		nameBox.clear();
		nameBox.sendKeys(itemName);
		// A null path leaves the path field as the form fills it.
		if (path != null) {
			pathBox.clear();
			pathBox.sendKeys(path);
		}
		confirmButton.click();
	}

	/**
	 * Deletes a folder from the list
	 * @param itemName the name of the folder to delete
	 */
	public void deleteFolder(String itemName) {
		goToList();
		// The name is placed inside double quotes in the XPath, so it must not contain a double
		// quote.
		navigation.clickListContextmenu(By.xpath("//td[text()=\"" + itemName + "\"]"), bundle.getString("delete"), null);
		// Deleting raises a browser confirm dialog; accepting it completes the delete, and the
		// page stays blocked until it is handled.
		Alert alert = driver.switchTo().alert();  
		alert.accept();
	}

	/**
	 * Tests whether setting the given folder name results
	 * in an error message to be shown
	 * @param folderName the folder name
	 * @return true for success, false for failure
	 */
	public boolean setFolderNameExpectingError(String folderName) {
		// The error element's id embeds the field name, so renaming the field means changing this
		// id too.
		return testInputFieldError(nameBox, folderName, confirmButton, By.id("gtxform3_field_oedfolder_fnamet"));
	}

	/**
	 * Tests whether setting the given folder path results
	 * in an error message to be shown
	 * @param folderPath the folder path
	 * @return true for success, false for failure
	 */
	public boolean setFolderPathExpectingError(String folderPath) {
		return testInputFieldError(pathBox, folderPath, confirmButton, By.id("gtxform3_field_oedfolder_fpub_dirt"));
	}
	
	/**
	 * Sets properties according to the given HashMap
	 * @param itemName name of the item to open properties of
	 * @param toSet properties to set
	 * @param confirm true to confirm, false to cancel
	 */
	public void setProperties(String itemName, HashMap<String, String> toSet, boolean confirm) {
		openProperties(itemName);
		// Only the keys "name", "path" and "description" are read. Other keys are ignored, and
		// absent keys leave their fields untouched.
		if (toSet.containsKey("name")) {
			nameBox.clear();
			nameBox.sendKeys(toSet.get("name"));
		}
		if (toSet.containsKey("path")) {
			pathBox.clear();
			pathBox.sendKeys(toSet.get("path"));
		}
		if (toSet.containsKey("description")) {
			descriptionBox.clear();
			descriptionBox.sendKeys(toSet.get("description"));
		}
		if (confirm) {
			confirmButton.click();
		} else {
			cancelButton.click();
		}
	}
	
	/**
	 * Gets the properties of the given folder
	 * @param folderName name of the folder
	 * @return HashMap of properties
	 */
	public HashMap<String, String> getProperties(String folderName) {
		// openProperties ends in the list frame, where these fields are looked up.
		openProperties(folderName);
		HashMap<String, String> properties = new HashMap<String, String>();
		properties.put("name", nameBox.getAttribute("value"));
		properties.put("path", pathBox.getAttribute("value"));
		// Carriage returns are stripped so text read back compares equal to what was typed, e.g.
		// "a\r\nb" becomes "a\nb".
		properties.put("description", descriptionBox.getAttribute("value").replaceAll("\r", ""));
		return properties;
	}
	
	/**
	 * Go To Folders list
	 */
	public void goToList() {
		navigation.switchToSeleniumNode();
		navigation.clickTopmenu(bundle.getString("view"), bundle.getString("folders"));
	}
	
	/**
	 * Opens the properties of the given folder
	 * @param itemName folder name
	 */
	public void openProperties(String itemName) {
		// Pauses briefly before switching to the tree frame.
		navigation.blink();
		navigation.switchToFrame("tree", true);
		// Expands SeleniumTests first, because the folder link exists only in the expanded tree.
		navigation.openTree("SeleniumTests", true, false);
		navigation.click(By.xpath("//a[text()=\"" + itemName + "\"]"));
		navigation.clickTopmenu(bundle.getString("folder"), bundle.getString("props"));
		navigation.switchToFrame("main", true);
		// Ends in the list frame, where the properties form fields are looked up.
		navigation.switchToFrame("list", false);
	}

}
