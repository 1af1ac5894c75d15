// Stand-in for the EBICS client library de.businesslogics (served by no registry): called members only, handing on to the JDK.
package de.businesslogics.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FileContentFactory {
	private final File file;

	public FileContentFactory(File file) {
		this.file = file;
	}

	public byte[] getContent() throws IOException {
		return Files.readAllBytes(file.toPath());
	}
}
