package com.elbedor.contentnode.tests.selenium.pages;

import java.util.ResourceBundle;

import org.openqa.selenium.Alert;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.FindBy;

/**
 * Class to interact with object property categories pages
 *
 */
public class ObjectPropertyCategoriesPage extends AbstractDataPage {

	@FindBy(name = "objprop_category_list_edit_maincategorynamet")
	private WebElement nameBox;
	
	@FindBy(name = "btnobjprop_category_list_editsave")
	private WebElement confirmButton;
	
	/**
	 * Instantiates a new page
	 * @param driver WebDriver instance
	 * @param navigation Navigation helper
     * @param bundle Resource bundle with the UI texts
	 */
	public ObjectPropertyCategoriesPage(WebDriver driver, Navigation navigation, ResourceBundle bundle) {
		super(driver, navigation, bundle);
	}
	
	/**
	 * Creates a category with the given values
	 * @param itemName Name of the category
	 */
	public void createCategory(String itemName) {
		goToList();
		navigation.clickTopmenu(bundle.getString("new"), bundle.getString("category"));
		// The name is typed without clearing, so any prefilled text in the new form stays.
		nameBox.sendKeys(itemName);
		confirmButton.click();
	}
	
	/**
	 * Deletes a category from the category list
	 * @param itemName name of the category
	 */
	public void deleteCategory(String itemName) {
		goToList();
		// The name sits inside single quotes in the XPath, so it must not contain one.
		navigation.clickListContextmenu(By.xpath("//a[text()='" + itemName + "']"), bundle.getString("delete"), null);
		Alert alert = driver.switchTo().alert();  
		alert.accept();
	}
	
	/**
	 * Go to Category List
	 */
	public void goToList() {
		navigation.blink();
		navigation.switchToFrame("tree", true);
		// Administration must be expanded first; Content.Admin only exists once it is open.
		navigation.openTree("Administration", false, true);
		navigation.openTree("Content.Admin", false, false);
		// The link text comes from the bundle, so it follows the UI language.
		navigation.click(By.xpath("//*[text()= '" + bundle.getString("object property categories") + "']"));
		navigation.switchToFrame("main", true);
		// Ends in the list frame, where the category list and its forms are found.
		navigation.switchToFrame("list", false);
	}
	
}
