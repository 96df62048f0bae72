package com.elbedor.contentnode.tests.selenium.pages;

import java.util.HashMap;
import java.util.ResourceBundle;

import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.FindBy;
import org.openqa.selenium.support.ui.Select;

/**
 * Represents a ContentNode Template
 */
public class TemplatePage extends AbstractDataPage {

	@FindBy(name="f_name") private WebElement nameBox;

	@FindBy(name="f_desc") private WebElement descriptionBox;

	@FindBy(name="f_ml") private WebElement typeSelect;

	@FindBy(name="factionok") private WebElement confirmButton;

	@FindBy(name="factionnext") private WebElement nextButton;

	@FindBy(name="factioncancel") private WebElement cancelButton;

	public TemplatePage(WebDriver driver, Navigation navigation, ResourceBundle bundle) {
		super(driver, navigation, bundle);
	}


	/**
	 * Creates a new template
	 *
	 * @param templateName The name of the template
	 */
	public void createTemplate(String templateName) {
		goToList();
		navigation.clickTopmenu(bundle.getString("new"), bundle.getString("template"));
		// The first wizard page asks how to create the template; "newo" is the radio value chosen
		// for a new one.
		navigation.clickRadioButton("f_cmd", "newo");
		nextButton.click();
		nameBox.clear();
		nameBox.sendKeys(templateName);
		// The remaining wizard pages are passed with their defaults. The number of clicks has to
		// match the number of wizard steps after the name page.
		nextButton.click();
		nextButton.click();
		nextButton.click();
	}


	/**
	 * Deletes a template
	 *
	 * @param templateName The name of the template
	 */
	public void deleteTemplate(String templateName) {
		goToList();
		navigation.clickListContextmenu(By.xpath("//a[text()=\""+templateName+"\"]"),
										bundle.getString("delete"), null);
		driver.switchTo().alert().accept();
	}


	/**
	 * To be used in TEMPLATE > PROPS
	 * Attempt to set a new value for the TemplateNameBox
	 *
	 * @param templateName The invalid template name which should cause an error
	 * @return true if an error occur, false otherwise
	 */
	public boolean setTemplateNameExpectingError(String templateName) {
		return testInputFieldError(nameBox, templateName, confirmButton,
									By.id("gtx_form_error_template_new_name"));
	}


	/**
	 * To be used in TEMPLATE > PROPS
	 * Attempt to set a new value for the TemplateTypeSelect
	 *
	 * @param typeId The invalid type Id (does not exist)
	 * @return true if an error occurs, false otherwise
	 */
	public boolean setTemplateTypeExpectingError(String typeId) {
		// typeId is compared with the option's value attribute, not its label, so an option with
		// that value has to exist in the list.
		typeSelect.click();
		new Select(typeSelect).selectByValue(typeId);
		confirmButton.click();
		// findElement waits for the implicit timeout and throws if the element is absent. False
		// comes back only when the error element exists but is hidden.
		WebElement error = driver.findElement(By.id("gtx_form_error_template_new_ml"));
		if(error.isDisplayed()) {
			return true;
		} else {
			return false;
		}
	}


	/**
	 * To be used in TEMPLATE > PROPS
	 * Sets the properties of a template to a new value sets
	 * The supported keys are 'name', 'description', and 'type'
	 *
	 * @param name The name of the template
	 * @param map The HashMap containing the new properties
	 * @param confirm true if you would like the changes to be saved (else 'Cancel' is pressed)
	 */
	public void setProperties(String name, HashMap<String, String> map, boolean confirm) {
		openProperties(name);
		if(map.containsKey("name")) {
			nameBox.clear();
			nameBox.sendKeys(map.get("name"));
		}
		if(map.containsKey("description")) {
			descriptionBox.clear();
			descriptionBox.sendKeys(map.get("description"));
		}
		if(map.containsKey("type")) {
			new Select(typeSelect).selectByVisibleText(map.get("type"));
		}
		if(confirm) {
			confirmButton.click();
		} else {
			cancelButton.click();
		}
	}


	/**
	 * To be used in TEMPLATE > PROPS
	 * Retrieves a HashMap containing all properties of a template as Strings
	 * The Keys for the fields are 'name', 'description', and 'type'
	 *
	 * @param name The name of the template
	 * @return The HashMap containing the properties
	 */
	public HashMap<String, String> getProperties(String name){
		openProperties(name);
		HashMap<String, String> returnMap = new HashMap<String, String>();
		returnMap.put("name", nameBox.getAttribute("value"));
		// Carriage returns are removed, so "a\r\nb" is returned as "a\nb".
		returnMap.put("description", descriptionBox.getAttribute("value").replaceAll("\r", ""));
		returnMap.put("type", new Select(typeSelect).getFirstSelectedOption().getText());
		return returnMap;
	}


	/**
	 * Navigates to a list of all templates
	 */
	public void goToList() {
		navigation.switchToSeleniumNode();
		navigation.clickTopmenu(bundle.getString("view"), bundle.getString("templates"));
	}


	/**
	 * Opens the properties of a specific Template
	 *
	 * @param name The template name
	 */
	public void openProperties(String name) {
		goToList();
		// The template has to be selected by its link before the template menu offers "props".
		navigation.click(By.xpath("//a[text()=\""+name+"\"]"));
		navigation.clickTopmenu(bundle.getString("template"), bundle.getString("props"));
	}
}
