package com.elbedor.contentnode.tests.selenium.pages;

import java.util.ResourceBundle;

import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.PageFactory;

/**
 * Class containing basic/common methods of Data pages
 *
 */
public abstract class AbstractDataPage {

	/**
	 * WebDriver instance
	 */
	protected WebDriver driver;
	/**
	 * Navigation helper
	 */
	protected Navigation navigation;

	/**
	 * Resource bundle with the UI texts
	 */
	protected ResourceBundle bundle;

	/**
	 * Instantiate a new page
	 * @param driver WebDriver to use
	 * @param navigation Navigation helper
     * @param bundle Resource bundle with the UI texts
	 */
	public AbstractDataPage(WebDriver driver, Navigation navigation, ResourceBundle bundle) {
		this.driver = driver;
		this.navigation = navigation;
        this.bundle = bundle;
		// initElements fills this subclass's @FindBy fields with lazy proxies. Each element is
		// looked up in whatever frame is current when it is used, not when the page is built.
		PageFactory.initElements(driver, this);
	}
	
	/**
	 * Tests whether setting the given data on the given inputField
	 * results in an error message to be shown after clicking the okButton
	 * @param inputField The element to insert data into
	 * @param data The data to enter to the inputField
	 * @param okButton the confirm button to click
	 * @param byError object to find the error message
	 * @return true for success, false for failure
	 */
	protected boolean testInputFieldError(WebElement inputField, String data, WebElement okButton, By byError) {
		inputField.clear();
		inputField.sendKeys(data);
		okButton.click();
		// Any exception counts as "no error shown", including a missing error element or a failed
		// lookup, so this never throws after the click.
		try {
			WebElement error = driver.findElement(byError);
			if (!error.isDisplayed()) {
				return false;
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Tests whether the given element is present in the page
	 * @param by object to find the element
	 * @return true for existing element, false for other
	 */
	public boolean isElementPresent(By by) {
		// Only NoSuchElementException means absent; any other driver exception reaches the caller.
		try {
		    driver.findElement(by);
		} catch (NoSuchElementException e) {
		    return false;
		}
		return true;
	}
	
}
