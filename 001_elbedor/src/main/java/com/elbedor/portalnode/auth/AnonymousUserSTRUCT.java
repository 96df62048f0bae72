package com.elbedor.portalnode.auth;

import java.util.List;
import java.util.Vector;

/**
 * Anonymous users of one domain pattern (Host header, '*' as wildcard).
 */
public class AnonymousUserSTRUCT {

	/**
	 * domain pattern
	 */
	public String Domain;

	private List<AnonymousDefinitionSTRUCT> anonymousUsers = new Vector<AnonymousDefinitionSTRUCT>();

	/**
	 * Add a definition
	 * @param definition definition
	 */
	public void addAnonymousUser(AnonymousDefinitionSTRUCT definition) {
		anonymousUsers.add(definition);
	}

	/**
	 * @return the definitions
	 */
	public AnonymousDefinitionSTRUCT[] getAnonymousUsers() {
		return anonymousUsers.toArray(new AnonymousDefinitionSTRUCT[anonymousUsers.size()]);
	}
}
