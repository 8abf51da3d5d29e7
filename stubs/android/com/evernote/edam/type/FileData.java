// Stand-in for the FileData class of Evernote's Android client library, which evernote-api (on Maven
// Central) lacks: a resource Data whose body is the bytes of a file.
package com.evernote.edam.type;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FileData extends Data {

	public FileData(byte[] bodyHash, File file) throws IOException {
		byte[] body = Files.readAllBytes(file.toPath());
		setBodyHash(bodyHash);
		setSize(body.length);
		setBody(body);
	}
}
