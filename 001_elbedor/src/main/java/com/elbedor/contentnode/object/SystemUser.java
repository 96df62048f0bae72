package com.elbedor.contentnode.object;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A user of the content server.
 */
public class SystemUser extends AbstractContentObject {

	/**
	 * T_TYPE of users
	 */
	public final static int TYPE_SYSTEMUSER = 10;

	private String firstname;

	private String lastname;

	private String login;

	private String email;

	/**
	 * Create the user from its row
	 * @param rs result set
	 * @throws SQLException
	 */
	public SystemUser(ResultSet rs) throws SQLException {
		super(rs);
		firstname = rs.getString("firstname");
		lastname = rs.getString("lastname");
		login = rs.getString("login");
		email = rs.getString("email");
	}

	@Override
	protected String getTableName() {
		return "systemuser";
	}

	public String getFirstname() {
		return firstname;
	}

	public String getLastname() {
		return lastname;
	}

	public String getLogin() {
		return login;
	}

	public String getEmail() {
		return email;
	}

	@Override
	public Object getProperty(String key) {
		switch (key) {
		case "firstname":
			return firstname;
		case "lastname":
			return lastname;
		case "login":
			return login;
		case "email":
			return email;
		default:
			return super.getProperty(key);
		}
	}

	@Override
	public String toString() {
		return firstname + " " + lastname;
	}
}
