package com.elbedor.contentnode.tests.selenium.pages;

import java.util.HashMap;
import java.util.ResourceBundle;

import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.FindBy;
import org.openqa.selenium.support.ui.Select;

/**
 * Represents a ContentNode Page
 */
public class PagePage extends AbstractDataPage {

	@FindBy(name = "f_name") private WebElement nameBox;

	@FindBy(name = "f_filename") private WebElement fileNameBox;

	@FindBy(name = "f_desc") private WebElement descriptionBox;

	@FindBy(name = "f_priority") private WebElement prioritySelect;

	@FindBy(name = "f_template") private WebElement templateSelect;

	@FindBy(name = "factionok") private WebElement confirmButton;

	@FindBy(name = "factioncancel") private WebElement cancelButton;

	public PagePage(WebDriver driver, Navigation navigation, ResourceBundle bundle) {
		super(driver, navigation, bundle);
	}


	/**
	 * Creates a new page
	 *
	 * @param pageName The title of the page
	 * @param templateName The Template to be used (case-sensitive). null if none should be selected.
	 */
	public void createPage(String pageName, String templateName) throws Exception {
		goToList();
		navigation.clickTopmenu(bundle.getString("new"), bundle.getString("page"));
		nameBox.clear();
		nameBox.sendKeys(pageName);
		// With a null templateName the form keeps its preselected template.
		if(templateName != null) {
			templateSelect.click();
			new Select(templateSelect).selectByVisibleText(templateName);
		}
		confirmButton.click();
	}


	/**
	 * Deletes a page
	 *
	 * @param pageName The page Name
	 */
	public void deletePage(String pageName) {
		goToList();
		// Deletion goes through the "advanced" submenu, and removes every language variant of the
		// page.
		navigation.clickListContextmenu(By.xpath("//a[text()=\"" + pageName + "\"]"),
										bundle.getString("advanced"), bundle.getString("delete (all languages)"));
		// The browser confirmation must be accepted, or the page is not deleted and later commands
		// are blocked.
		driver.switchTo().alert().accept();
	}


	/**
	 * To be used in PAGE > PROPS
	 * Attempts a new value for FileNameBox and verifies that an error occurs
	 *
	 * @param fileName The value which should be set, resulting in an error
	 * @return true if an error occur, false otherwise
	 */
	public boolean setFileNameExpectingError(String fileName) {
		return testInputFieldError(fileNameBox, fileName, confirmButton,
									By.id("gtx_form_error_page_filename"));
	}


	/**
	 * To be used in PAGE > PROPS
	 * Sets the properties of a page to a new value sets
	 * The supported keys are 'name', 'description', 'priority', 'filename' and 'template'
	 *
	 * @param pageName The name of the page
	 * @param map The HashMap containing the new properties
	 * @param confirm true if you would like the changes to be saved (else 'Cancel' is pressed)
	 */
	public void setProperties(String pageName, HashMap<String, String> map, boolean confirm) {
		// Keys missing from the map leave their fields untouched, and unknown keys are ignored.
		// Priority and template are chosen by visible label, so the label has to match exactly;
		// otherwise Select throws NoSuchElementException.
		openProperties(pageName);
		if(map.containsKey("name")) {
			nameBox.clear();
			nameBox.sendKeys(map.get("name"));
		}
		if(map.containsKey("description")) {
			descriptionBox.clear();
			descriptionBox.sendKeys(map.get("description"));
		}
		if(map.containsKey("priority")) {
			new Select(prioritySelect).selectByVisibleText(map.get("priority"));
		}
		if(map.containsKey("filename")) {
			fileNameBox.clear();
			fileNameBox.sendKeys(map.get("filename"));
		}
		if(map.containsKey("template")) {
			new Select(templateSelect).selectByVisibleText(map.get("template"));
		}
		// Cancel discards every change made above, including the fields that were filled in.
		if(confirm) {
			confirmButton.click();
		} else {
			cancelButton.click();
		}
	}


	/**
	 * To be used in PAGE > PROPS
	 * Retrieves a HashMap containing all properties of the page as Strings
	 *
	 * @param pageName The name of the page
	 * @return The HashMap of the page properties
	 */
	public HashMap<String, String> getProperties(String pageName){
		openProperties(pageName);
		HashMap<String, String> returnMap = new HashMap<String, String>();
		returnMap.put("name", nameBox.getAttribute("value"));
		// Carriage returns are stripped so that a textarea value such as "a\r\nb" reads back as
		// "a\nb" and compares equal to the text that was typed.
		returnMap.put("description", descriptionBox.getAttribute("value").replaceAll("\r", ""));
		// Selects are reported by visible label, the same form setProperties accepts, so a
		// returned map can be passed back unchanged.
		returnMap.put("priority", new Select(prioritySelect).getFirstSelectedOption().getText());
		returnMap.put("filename", fileNameBox.getAttribute("value"));
		returnMap.put("template", new Select(templateSelect).getFirstSelectedOption().getText());
		return returnMap;
	}


	/**
	 * Navigates to the list of all pages
	 */
	public void goToList() {
		navigation.switchToSeleniumNode();
		navigation.clickTopmenu(bundle.getString("view"), bundle.getString("pages"));
	}


	/**
	 * Opens the properties page for a specific page
	 *
	 * @param pageName The page name
	 */
	public void openProperties(String pageName) {
		// Pages are opened through the list context menu, while templates are opened by clicking
		// their link.
		goToList();
		navigation.clickListContextmenu(By.xpath("//a[text()=\"" + pageName + "\"]"),
										bundle.getString("props"), null);
	}


	/**
	 * Opens the object properties for a specific page
	 *
	 * @param pageName The page Name
	 */
	public void openObjectProperties(String pageName) {
		goToList();
		navigation.clickListContextmenu(By.xpath("//a[text()=\"" + pageName + "\"]"),
										bundle.getString("object properties"), null);
	}
}
