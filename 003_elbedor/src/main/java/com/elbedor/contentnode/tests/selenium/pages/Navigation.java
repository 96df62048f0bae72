package com.elbedor.contentnode.tests.selenium.pages;

import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.PageFactory;
import org.openqa.selenium.support.ui.Select;

/**
 * Class to interact with navigation elements
 *
 */
public class Navigation{
	
	/**
	 * WebDriver instance
	 */
	private WebDriver driver;
	
	/**
	 * Instaniate a new object
	 * @param driver WebDriver instance
	 */
	public Navigation(WebDriver driver){
		this.driver = driver;
		PageFactory.initElements(driver, this);
	}
	
	/**
	 * Clicks the given menu entry and sub menu entry
	 * @param topmenuEntry Name of topmenu Element
	 * @param submenuEntry Name of submenu Element
	 */
	public void clickTopmenu(String topmenuEntry, String submenuEntry) {
		// The top menu is in the "menu" frame, but the submenu is in "list", nested inside "main".
		// The method always ends in the list frame.
		switchToFrame("menu", true);
		click(By.xpath("//*[@id=\"menu\"]//a/span[text()=\"" + topmenuEntry + "\"]"));
		switchToFrame("main", true);
		switchToFrame("list", false);
		click(By.xpath("//*[@id=\"nodesubmenu1\"]//a/span[text()=\"" + submenuEntry + "\"]"));
	}

	/**
	 * Switch to the given frame
	 * @param frame frame to switch to
	 * @param switchToDefault true to switch back to the default content before, false otherwise
	 */
	public void switchToFrame(String frame, boolean switchToDefault) {
		if (switchToDefault) {
			// Frame names resolve relative to the current frame, so a nested frame like "list" is
			// reached with false right after switching to "main".
			this.driver.switchTo().defaultContent();
		}
		this.driver.switchTo().frame(this.driver.findElement(By.name(frame)));
	}

	/**
	 * Switch to Selenium Test Node
	 */
	public void switchToSeleniumNode() {
		switchToNode(By.xpath("//a[text()=\"SeleniumTests\"]"));
	}
	
	/**
	 * Switch to the node found by the given locator in the tree
	 * @param locator object to find the node link
	 */
	public void switchToNode(By locator){
		switchToFrame("tree", true);
		// Content.Node is both a link and bold, so both extra parent steps apply; expanding it
		// makes the node links exist.
		openTree("Content.Node", true, true);
		WebElement nodeToSwitchTo = driver.findElement(locator);
		// The click can fail while the tree redraws. It is retried once after 100 ms with a fresh
		// lookup; a second failure is rethrown and no frame switch happens.
		try {
			nodeToSwitchTo.click();
		} catch (Exception e) {
			try {
				Thread.sleep(100);
				nodeToSwitchTo = driver.findElement(locator);
				nodeToSwitchTo.click();
			} catch (Exception e1) {
				throw new WebDriverException(e1);
			}
		}
		switchToFrame("main", true);
		switchToFrame("list", false);
	}
	
	/**
	 * Switch to ContentNode Connector Node
	 */
	public void switchToNodeConnector() {
		switchToFrame("tree", true);
		driver.findElement(By.xpath("//b[text()=\"Content.Node\"]/../../a")).click();
		switchToFrame("main", true);
		switchToFrame("list", false);
	}

	/**
	 * Open the given tree element
	 * @param treeElement name of the element to open
	 * @param isLink Whether this is a link (true means ../td instead of just td)
	 * @param isBold Whether it is bold
	 */
	public void openTree(String treeElement, boolean isLink, boolean isBold) {
		switchToFrame("tree", true);
		String extraStep = isLink ? "../" : "";
		extraStep += isBold ? "../" : "";
		
		String xpathToImg = "//*[text()=\"" + treeElement + "\"]/../" + extraStep + "td/a/img";
		
		WebElement plus = driver.findElement(By.xpath(xpathToImg));
		try {
			// Clicks only when the icon shows "plus", so an already expanded element is left as is
			// and repeated calls do not collapse it.
			if (plus.getAttribute("src").contains("plus")) {
				plus.click();
			}
		} catch (StaleElementReferenceException e) {
			try {
				Thread.sleep(100);
				plus = driver.findElement(By.xpath(xpathToImg));
				if (plus.getAttribute("src").contains("plus")) {
					plus.click();
				}
			} catch (Exception e1) {
				throw new WebDriverException(e1);
			}
		}
	}

	/**
	 * Clicks the given element
	 * @param locator object to find the element
	 */
	public void click(By locator){
		WebDriverException driverException = null;
		// Up to 8 attempts, re-finding the element each time, with 250 ms pauses (about 2 s in
		// all). After the last failure the exception is rethrown.
		for (int i = 0; i < 8 ; i++) {
			try {
				driver.findElement(locator).click();
				return;
			} catch (WebDriverException e) {
				driverException = e;
			}
			try {
				driverException.printStackTrace();
				Thread.sleep(250);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		throw driverException;
	}

	/**
	 * Clicks the given context menu item of the given list elemt
	 * @param listitem inserted context item
	 * @param menuItem (inserted context menu item)
	 * @param submenuItem sub menu item (optional)
	 */
	public void clickListContextmenu(By listitem, String menuItem, String submenuItem) {
		rClick(listitem);
		// Menu entries are matched by exact cell text after capitalizing the first letter.
		click(getContextMenuEntry(menuItem));
		if (submenuItem != null) {
			click(getContextMenuEntry(submenuItem));
		}
	}

	/**
	 * Right Click on an Element
	 * @param by object to find the element
	 */
	public void rClick(By by) {
		WebElement element = driver.findElement(by);
		Actions action = new Actions(driver);
		action.contextClick(element).perform();
	}

	/**
	 * Gets the given Contextitem
	 * @param entry context item entry
	 * @return By object to get the context menu item
	 */
	protected static By getContextMenuEntry(String entry) { 
		// Example: "delete" becomes "Delete". An empty entry throws
		// StringIndexOutOfBoundsException.
		entry = Character.toUpperCase(entry.charAt(0)) + entry.substring(1);
		return By.xpath("//td[text()=\"" + entry + "\"]");
	}
	
	/**
	 * Selects the given option
	 * @param by object to find the element
	 * @param optionName option to select
	 */
	protected void select(By by, String optionName) {
		Select select = new Select(driver.findElement(by));
		select.selectByVisibleText(optionName);
	}
	
	/**
	 * Click a radio button
	 * @param name name of the radio button
	 * @param value value of the radio button
	 */
	public void clickRadioButton(String name, String value) {
		// Name and value sit inside single quotes in the XPath, so neither may contain one.
		driver.findElement(By.xpath("//input[@name='"+ name +"' and @value='"+value+"']")).click();
	}
	
	/**
	 * Tests whether setting the given data on the given inputField
	 * results in an error message to be shown after clicking the okButton
	 * @param inputField The element to insert data into
	 * @param data The data to enter to the inputField
	 * @param okButton the ok button to click
	 * @param byError the error message element
	 * @return true for success, false for failure
	 */
	protected boolean testInputFieldError(WebElement inputField, String data, WebElement okButton, WebElement byError) {
		inputField.clear();
		inputField.sendKeys(data);
		okButton.click();
		// Exceptions are not caught here, unlike the By-based version in AbstractDataPage.
		if (byError.isDisplayed()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Tests whether the given element is present in the page
	 * @param by object to find the element
	 * @return true for existing element, false for other
	 */
	public boolean isElementPresent(By by) {
		try {
		    driver.findElement(by);
		} catch (NoSuchElementException e) {
		    return false;
		}
		return true;
	}
	
	/**
	 * Select an unselected Checkbox
	 * @param box checkbox to select
	 */
	public void enableCheckBox(WebElement box) {
		// Clicks only on a state change, so calling this repeatedly leaves the box checked.
		if (!box.isSelected()) {
			box.click();
		}
	}
	
	/**
	 * Deselect a selected checkbox
	 * @param box checkbox to deselect
	 */
	public void disableCheckBox(WebElement box) {
		if (box.isSelected()) {
			box.click();
		}
	}
	
	/**
	 * Waits a short moment
	 */
	public void blink() {
		try {
			// A fixed 20 ms pause with no condition.
			Thread.sleep(20);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
}
