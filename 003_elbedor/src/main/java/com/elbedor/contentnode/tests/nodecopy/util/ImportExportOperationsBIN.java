/*
 * Reads a serialized export file from the shared export directory into a list of ExportObject
 * instances, then lets tests look them up by position or by global id and prefix. deserialize must
 * succeed before getSize, getObject or getObjects return anything, since it alone sets the list
 * and its count. compare is a separate byte-by-byte stream check.
 */
package com.elbedor.contentnode.tests.nodecopy.util;

import com.elbedor.contentnode.nodecopy.ExportObject;
import com.elbedor.lib.log.NodeLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class ImportExportOperationsBIN {

	/**
	 * Logger
	 */
	public Logger logger = NodeLogger.getLogger(this.getClass());

	/**
	 * Stays null until the first successful deserialize call, and is replaced as a whole on each
	 * later one.
	 */
	private ArrayList binObjects;

	ImportExportTestUtils utils;

	private int size = 0;


	public ImportExportOperationsBIN(ImportExportTestUtils utils) {
		this.utils = utils;
	}

	public ArrayList getObjects() {
		return binObjects;
	}

	/**
	 * Returns the object with the given globalid and the given globalprefix
	 *
	 * @param globalprefix
	 * @param globalid
	 * @return
	 */
	public ExportObject getObject(String tablename, String globalprefix, int globalid) {

		// Linear scan that returns the first match; the prefix is compared ignoring case, so "ab"
		// matches "AB".
		for (int i = 0; i < getSize(); i++) {
			ExportObject exp = getObject(i);

			if (exp.getGlobalId().getGlobalId().intValue() == globalid && exp.getGlobalId().getGlobalPrefix().equalsIgnoreCase(globalprefix)) {
				return exp;
			}
		}

		return null;
	}

	public ExportObject getObject(int n) {
		return (ExportObject) binObjects.get(n);
	}

	public int getSize() {
		return size;
	}

	public boolean compareBinaryContentWithDB = true;

	public boolean compare(InputStream in1, InputStream in2) throws IOException {
		BufferedInputStream bin1 = new BufferedInputStream(in1);
		BufferedInputStream bin2 = new BufferedInputStream(in2);

		// Reads one byte from each stream per pass, so streams of different length differ at the
		// first position where one returns -1 and the other does not.
		while (true) {
			int i1 = bin1.read();
			int i2 = bin2.read();

			if (i1 != i2) {
				return false;
			}

			// Only reached when both bytes are equal, so -1 here means both streams ended
			// together.
			if (i1 == -1) {
				return true;
			}
		}
	}

	/*
	 * ########################################################################
	 * import
	 */

	public boolean deserialize() {
		return deserialize("serializedjava.bin");
	}

	public boolean deserialize(String filename) {
		ArrayList exps = new ArrayList();

		try {
			// The file is looked up under utils.file.path, the shared temporary export directory.
			FileInputStream file = new FileInputStream(new File(utils.file.path, filename));
			ObjectInputStream o;
			try {
				o = new ObjectInputStream(file);
			} catch (IOException e) {
				file.close();
				throw e;
			}
			ExportObject exp = null;

			try {
				// The loop has no exit condition; any exception from readObject, including the end
				// of the stream, ends it and keeps the objects read so far.
				for (;;) {
					exp = (ExportObject) o.readObject();
					exps.add(exp);
				}
			} catch (Exception e) {
				o.close();
			}
		} catch (Exception e) {
			logger.error("deserialize()", e);
			return false;
		}

		binObjects = exps;
		size = exps.size();
		return true;
	}
}
