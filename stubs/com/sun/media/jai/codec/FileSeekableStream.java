/*
 * Stand-in for Java Advanced Imaging (JAI, not served by any Maven registry): the members the
 * portal calls, doing the work with the JDK's imaging (javax.imageio, java.awt.image).
 */
package com.sun.media.jai.codec;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Stream over a file.
 */
public class FileSeekableStream extends InputStream {
	private RandomAccessFile file;

	public FileSeekableStream(String name) throws IOException {
		this(new File(name));
	}

	public FileSeekableStream(File file) throws IOException {
		this.file = new RandomAccessFile(file, "r");
	}

	public int read() throws IOException {
		return file.read();
	}

	public int read(byte[] b, int off, int len) throws IOException {
		return file.read(b, off, len);
	}

	public void seek(long pos) throws IOException {
		file.seek(pos);
	}

	public void close() throws IOException {
		file.close();
	}
}
