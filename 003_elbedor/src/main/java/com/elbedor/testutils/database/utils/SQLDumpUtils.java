package com.elbedor.testutils.database.utils;

import com.elbedor.testutils.database.SQLUtilException;
import com.elbedor.testutils.database.SQLUtils;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Runs SQL dump files (statements separated by semicolons at line ends, comments with -- or #, DELIMITER lines skipped)
 * on a test database
 */
public class SQLDumpUtils {

	/**
	 * Utils of the database
	 */
	protected SQLUtils sqlUtils;

	/**
	 * Create an instance
	 * @param sqlUtils utils of the database
	 */
	public SQLDumpUtils(SQLUtils sqlUtils) {
		this.sqlUtils = sqlUtils;
	}

	/**
	 * Run the statements of the file
	 * @param file SQL file
	 * @return number of statements run
	 * @throws SQLUtilException
	 */
	public int evaluateSQLFile(File file) throws SQLUtilException {
		try {
			return evaluateSQL(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new SQLUtilException("Could not read " + file, e);
		}
	}

	/**
	 * Run the statements read from the reader
	 * @param reader reader
	 * @return number of statements run
	 * @throws SQLUtilException
	 */
	public int evaluateSQLReader(Reader reader) throws SQLUtilException {
		StringBuilder sql = new StringBuilder();
		char[] buf = new char[8192];
		try (Reader in = reader) {
			int read;
			while ((read = in.read(buf)) >= 0) {
				sql.append(buf, 0, read);
			}
		} catch (IOException e) {
			throw new SQLUtilException("Could not read the SQL", e);
		}
		return evaluateSQL(sql.toString());
	}

	/**
	 * Run the statements of the dump
	 * @param dump dump
	 * @return number of statements run
	 * @throws SQLUtilException
	 */
	protected int evaluateSQL(String dump) throws SQLUtilException {
		int count = 0;
		StringBuilder statement = new StringBuilder();
		for (String line : dump.split("\r?\n")) {
			String trimmed = line.trim();
			if (statement.length() == 0 && (trimmed.isEmpty() || trimmed.startsWith("--") || trimmed.startsWith("#") || trimmed.startsWith("DELIMITER"))) {
				continue;
			}
			statement.append(line).append('\n');
			if (trimmed.endsWith(";")) {
				String sql = statement.toString().trim();
				sqlUtils.executeQueryManipulation(sql.replaceAll(";+$", ""));
				statement.setLength(0);
				count++;
			}
		}
		if (statement.toString().trim().length() > 0) {
			sqlUtils.executeQueryManipulation(statement.toString());
			count++;
		}
		return count;
	}
}
