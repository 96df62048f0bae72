package com.elbedor.testutils.ssh;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.File;

/**
 * Copies local files and directories to a remote host over ssh (JSch)
 */
public class ScpTransfer {

	/**
	 * ssh port
	 */
	protected final static int PORT = 22;

	/**
	 * Connect timeout in ms
	 */
	protected final static int TIMEOUT = 30000;

	/**
	 * Remote user
	 */
	protected String user;

	/**
	 * Remote host
	 */
	protected String host;

	/**
	 * Password (null to authenticate by key only)
	 */
	protected String password;

	/**
	 * True to check the host key against the known hosts
	 */
	protected boolean strictHostKeyChecking = true;

	/**
	 * Create an instance
	 * @param user remote user
	 * @param host remote host
	 */
	public ScpTransfer(String user, String host) {
		this.user = user;
		this.host = host;
	}

	/**
	 * Set the password
	 * @param password password
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Do not check the host key of the remote host
	 */
	public void disableStrictHostKeyChecking() {
		strictHostKeyChecking = false;
	}

	/**
	 * Copy a file or a directory (recursively) into the remote directory
	 * @param source local file or directory
	 * @param remoteDir remote target directory
	 * @throws JSchException
	 */
	public void transfer(File source, String remoteDir) throws JSchException {
		Session session = connect();
		try {
			ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
			sftp.connect(TIMEOUT);
			try {
				copy(sftp, source, remoteDir);
			} catch (SftpException e) {
				throw new JSchException("Could not copy " + source + " to " + host + ":" + remoteDir, e);
			} finally {
				sftp.disconnect();
			}
		} finally {
			session.disconnect();
		}
	}

	/**
	 * Copy a single file into the remote directory
	 * @param file local file
	 * @param remoteDir remote target directory
	 * @throws JSchException
	 */
	public void transferFile(File file, String remoteDir) throws JSchException {
		if (!file.isFile()) {
			throw new JSchException(file + " is no file");
		}
		transfer(file, remoteDir);
	}

	/**
	 * Open the ssh session
	 * @return connected session
	 * @throws JSchException
	 */
	protected Session connect() throws JSchException {
		JSch jsch = new JSch();
		String knownHosts = System.getProperty("user.home") + "/.ssh/known_hosts";
		if (new File(knownHosts).isFile()) {
			jsch.setKnownHosts(knownHosts);
		}
		Session session = jsch.getSession(user, host, PORT);
		if (password != null) {
			session.setPassword(password);
		}
		session.setConfig("StrictHostKeyChecking", strictHostKeyChecking ? "yes" : "no");
		session.connect(TIMEOUT);
		return session;
	}

	/**
	 * Copy recursively
	 * @param sftp sftp channel
	 * @param source local file or directory
	 * @param remoteDir remote directory
	 * @throws SftpException
	 */
	protected void copy(ChannelSftp sftp, File source, String remoteDir) throws SftpException {
		if (source.isDirectory()) {
			String target = remoteDir + "/" + source.getName();
			try {
				sftp.stat(target);
			} catch (SftpException e) {
				sftp.mkdir(target);
			}
			File[] children = source.listFiles();
			if (children != null) {
				for (File child : children) {
					copy(sftp, child, target);
				}
			}
		} else {
			sftp.put(source.getAbsolutePath(), remoteDir + "/" + source.getName());
		}
	}
}
