package com.elbedor.portalnode.user;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.resolving.JSONResolvable;
import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.portalnode.auth.AuthenticatedUser;
import com.elbedor.portalnode.auth.AuthenticationSystem;
import com.elbedor.portalnode.auth.manager.GCNAuthenticationManager;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import org.json.JSONObject;

/**
 * A user logged in at the content server's back end; its data (sid, login, sessionSecret,
 * sessionToken, user) comes from the back end's login answer.
 */
public class GCNUser implements AuthenticatedUser, Resolvable, Serializable {
	private static final long serialVersionUID = 1L;

	private transient JSONResolvable data;

	private transient GCNAuthenticationManager manager;

	private long lastSessionRefresh = System.currentTimeMillis();

	/**
	 * @param data data of the login answer
	 * @param manager authentication manager
	 */
	public GCNUser(JSONResolvable data, GCNAuthenticationManager manager) {
		this.data = data;
		this.manager = manager;
	}

	/**
	 * @return the login of the user (its id)
	 */
	public String getId() {
		Object userId = get("user.id");
		return ObjectTransformer.getString(userId != null ? userId : get("login"), null);
	}

	public Object get(String key) {
		if (key.indexOf('.') > 0) {
			Object base = data.get(key.substring(0, key.indexOf('.')));
			return base instanceof Resolvable ? ((Resolvable) base).get(key.substring(key.indexOf('.') + 1)) : null;
		}
		return data.get(key);
	}

	public Object getProperty(String key) {
		return get(key);
	}

	public boolean canResolve() {
		return true;
	}

	public boolean isLoggedIn() {
		return true;
	}

	public boolean isAnonymous() {
		return false;
	}

	public AuthenticationSystem getAuthenticationSystem() {
		return manager;
	}

	/**
	 * @return time (ms) the back end session was last refreshed
	 */
	public long getLastSessionRefresh() {
		return lastSessionRefresh;
	}

	/**
	 * Remember that the back end session was refreshed now
	 */
	public void setLastSessionRefresh() {
		lastSessionRefresh = System.currentTimeMillis();
	}

	public String toString() {
		return "GCNUser {" + get("login") + "}";
	}

	/**
	 * The data of the login answer is written as its JSON text (a session holding the user may be
	 * stored or replicated); the manager is not written.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		out.writeObject(data.toString());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		data = new JSONResolvable(new JSONObject((String) in.readObject()));
	}
}
