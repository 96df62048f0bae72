package com.elbedor.contentnode.tests.selenium.pages;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.FindBy;
import org.openqa.selenium.support.PageFactory;

/**
 * Class to interact with login page
 *
 */
public class LoginPage {

	@FindBy(name = "f_login")
	private WebElement nameBox;
	
	@FindBy(name = "f_password")
	private WebElement passwordBox;
	
	@FindBy(name = "factionok")
	private WebElement loginButton;
	
	/**
	 * WebDriver instance
	 */
	protected WebDriver driver;
	
	/**
	 * Navigation helper
	 */
	protected Navigation navigation;
	
	/**
	 * Instaniate a new object
	 * @param driver WebDriver instance
	 * @param navigation Navigation helper
	 */
	public LoginPage(WebDriver driver, Navigation navigation) {
		this.driver = driver;
		this.navigation = navigation;
		// The fields are located lazily, so the driver must be showing the login form when loginAs
		// runs. That method types without clearing the fields first.
		PageFactory.initElements(driver, this);
	}
	/**
	 * Logs a user in.
	 * @param username login info
	 * @param password login info
	 */
	public void loginAs(String username, String password){
		//name
		nameBox.sendKeys(username);
		
		//password
		passwordBox.sendKeys(password);
		
		//login
		loginButton.click();
	}
}
