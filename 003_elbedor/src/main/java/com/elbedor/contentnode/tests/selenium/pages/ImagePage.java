package com.elbedor.contentnode.tests.selenium.pages;

import java.util.HashMap;
import java.util.ResourceBundle;

import org.openqa.selenium.Alert;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.FindBy;

/**
 * Class to interact with image pages
 *
 */
public class ImagePage extends AbstractDataPage {

	// Create
	// ------
	@FindBy(name = "f_name")
	private WebElement createNameBox;
	
	@FindBy(name = "f_userfile")
	private WebElement createFileNameBox;

	// Properties
	// ----------
	@FindBy(name = "f_name")
	private WebElement editNameBox;
	
	@FindBy(name = "f_description")
	private WebElement editDescriptionBox;

	// Shared
	// ------
	
	@FindBy(name = "factionok")
	private WebElement confirmButton;
	
	@FindBy(name = "factioncancel")
	private WebElement cancelButton;

	/**
	 * Instantiates a new page
	 * @param driver WebDriver instance
	 * @param navigation Navigation helper
     * @param bundle Resource bundle with the UI texts
	 */
	public ImagePage(WebDriver driver, Navigation navigation, ResourceBundle bundle) {
		super(driver, navigation, bundle);
	}

	/**
	 * Creates an image with the given values
	 * @param itemName Name 
	 * @param fileName full Filename
	 */
	public void createImage(String itemName, String fileName) {
		goToList();
		// The submenu label joins two bundle texts with " / ", e.g. "File" and "Image" give "File
		// / Image".
		navigation.clickTopmenu(bundle.getString("new"), bundle.getString("file") + " / " + bundle.getString("image"));
		createNameBox.clear();
		createNameBox.sendKeys(itemName);
		// The file input is not cleared; sendKeys supplies the full path of the file to upload.
		createFileNameBox.sendKeys(fileName);
		confirmButton.click();
	}

	/**
	 * Deletes an image from the image list
	 * @param itemName the name of the file to delete
	 */
	public void deleteImage(String itemName) {
		goToList();
		// The name is placed inside double quotes in the XPath, so it must not contain a double
		// quote.
		navigation.clickListContextmenu(By.xpath("//a[text()=\"" + itemName + "\"]"), bundle.getString("delete"), null);
		// Accepting the confirm dialog completes the delete.
		Alert alert = driver.switchTo().alert();  
		alert.accept();
	}

	/**
	 * Tests whether setting the given file name results
	 * in an error message to be shown
	 * @param imageName the file name
	 * @return true for success, false for failure
	 */
	public boolean setNameExpectingNameError(String imageName) {
		// The properties form must already be open in the current frame; this method does not open
		// it.
		return testInputFieldError(editNameBox, imageName, confirmButton, By.id("gtx_form_error_elbedor_name"));
	}
	
	/**
	 * Sets properties according to the given HashMap
	 * @param itemName the item name
	 * @param toSet properties to set
	 * @param confirm true to confirm, false to cancel
	 */
	public void setProperties(String itemName, HashMap<String, String> toSet, boolean confirm) {
		openProperties(itemName);
		if (toSet.containsKey("name")) {
			editNameBox.clear();
			editNameBox.sendKeys(toSet.get("name"));
		}
		if (toSet.containsKey("description")) {
			editDescriptionBox.clear();
			editDescriptionBox.sendKeys(toSet.get("description"));
		}
		if (confirm) {
			confirmButton.click();
		} else {
			cancelButton.click();
		}
	}

	/**
	 * Gets the properties of the given image
	 * @param itemName name of the image
	 * @return HashMap of properties
	 */
	public HashMap<String, String> getProperties(String itemName) {
		openProperties(itemName);
		HashMap<String, String> properties = new HashMap<String, String>();
		properties.put("name", editNameBox.getAttribute("value"));
		// Carriage returns are stripped, e.g. "a\r\nb" becomes "a\nb", so read-back text matches
		// typed text.
		properties.put("description", editDescriptionBox.getAttribute("value").replaceAll("\r", ""));
		return properties;
	}

	/**
	 * Go to Image List
	 */
	public void goToList() {
		navigation.switchToSeleniumNode();
		navigation.clickTopmenu(bundle.getString("view"), bundle.getString("images"));
	}

	/**
	 * Opens the properties of the given image
	 * @param itemName Item name
	 */
	public void openProperties(String itemName) {
		// goToList puts the driver in the list frame where the image link is found; clickTopmenu
		// then ends in the list frame again.
		goToList();
		navigation.click(By.xpath("//a[text()=\"" + itemName + "\"]"));
		navigation.clickTopmenu(bundle.getString("image"), bundle.getString("props"));
	}

}
