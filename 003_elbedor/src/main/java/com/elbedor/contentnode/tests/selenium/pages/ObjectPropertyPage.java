package com.elbedor.contentnode.tests.selenium.pages;

import java.util.ResourceBundle;

import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.FindBy;
import org.openqa.selenium.support.ui.Select;

/**
 * Represents a ContentNode Object Property
 */
public class ObjectPropertyPage extends AbstractDataPage {

	@FindBy(name="f_name") WebElement nameBox;

	@FindBy(name="f_readablename") WebElement readableNameBox;

	@FindBy(name="f_cid") WebElement tagTypeSelect;

	@FindBy(name="f_category") WebElement categorySelect;

	@FindBy(xpath="//input[@alt=\"Minibrowser\"]") private WebElement miniBrowser;

	@FindBy(name="factionok") private WebElement confirmButton;

	@FindBy(name="factioncancel") private WebElement cancelButton;

	public ObjectPropertyPage(WebDriver driver, Navigation navigation, ResourceBundle bundle) {
		super(driver, navigation, bundle);
	}


	/**
	 * Creates a new Object Property
	 * 
	 * @param propertyName
	 * @param objectName
	 * @param tagTypeName
	 */
	public void createProperty(String propertyName, String objectName, String tagTypeName) {
		// goToList leaves the driver in the nested "list" frame, so the object link below is
		// looked up there.
		goToList();
		// The object is matched by its exact link text inside a double-quoted XPath literal, so
		// objectName must not contain a double quote.
		navigation.click(By.xpath("//a[text()=\""+objectName+"\"]"));
		// The new property form opens for the object selected in the previous step, so this must
		// follow that click.
		navigation.clickTopmenu(bundle.getString("new"), bundle.getString("919.property"));
		nameBox.clear();
		nameBox.sendKeys(propertyName);
		new Select(tagTypeSelect).selectByVisibleText(tagTypeName);
		confirmButton.click();
	}


	/**
	 * Deletes an existing ObjectPropety
	 * 
	 * @param propertyName The name of the property to be deleted
	 * @param objectName The object to which the property belongs
	 */
	public void deleteProperty(String propertyName, String objectName) {
		goToList();
		navigation.click(By.xpath("//a[text()=\""+objectName+"\"]"));
		// Properties are listed with an "object." prefix; for propertyName "color" the row text is
		// "object.color".
		navigation.clickListContextmenu(By.xpath("//*[text()=\"object."+propertyName+"\"]"), bundle.getString("delete"), null);
		// Delete raises a browser confirmation, and further driver commands are blocked until it
		// is answered.
		driver.switchTo().alert().accept();
	}


	/**
	 * To be used in OBJECT > PROPS
	 * Sets a input field to a given value
	 * 
	 * @param inputField The By-selector
	 * @param input text input
	 * @param commit true if you would like the changes to be saved
	 * 
	 */
	public void setProperty(By inputField, String input, boolean commit) {
		// sendKeys appends to whatever the field already holds, because the field is not cleared
		// first.
		driver.findElement(inputField).sendKeys(input);
		if(commit) {
			confirmButton.click();
		} else {
			cancelButton.click();
		}
	}


	/**
	 * To be used in OBJECT > PROPS
	 * Uses the MiniBrowser to select a new file for a selected file property
	 *
	 * @param folder The parent Folder for the file
	 * @param file The to be selected file
	 */
	public void setPropertyWithMiniBrowser (String folder, String file) {
		miniBrowser.click();
		// The folder is matched by partial link text, so the first folder whose name contains this
		// string is opened.
		navigation.click(By.xpath("//a[contains(text(),\""+folder+"\")]"));
		navigation.click(By.xpath("//*[text()=\""+file+"\"]"));
		confirmButton.click();
	}


	/**
	 * Opens the properties page for a given object property
	 * 
	 * @param propertyName The name of the object property
	 */
	public void showProperty(String propertyName) {
		navigation.click(By.xpath("//*[text()=\"object."+propertyName+"\"]"));
	}


	/**
	 * Navigates to the List of all Object Properties
	 */
	public void goToList() {
		// The object properties entry is reached through the tree frame. The list frame sits
		// inside main, so main has to be selected before list.
		navigation.switchToFrame("tree", true);
		navigation.openTree("Administration", false, true);
		navigation.openTree("Content.Admin", false, false);
		navigation.click(By.xpath("//*[text()= \""+bundle.getString("object properties")+"\"]"));
		navigation.switchToFrame("main", true);
		navigation.switchToFrame("list", false);
	}

}
