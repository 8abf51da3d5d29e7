// Stand-in for the two helpers of Evernote's Android client library that evernote-api (on Maven
// Central) lacks: the MD5 body hash of a resource and the ENML <en-media> tag that points at it.
package com.evernote.clients;

import com.evernote.edam.type.Resource;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class EvernoteUtil {

	public static byte[] hash(InputStream in) throws IOException, NoSuchAlgorithmException {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;) {
			md5.update(buffer, 0, n);
		}
		return md5.digest();
	}

	public static String createEnMediaTag(Resource resource) {
		StringBuilder hex = new StringBuilder();
		for (byte b : resource.getData().getBodyHash()) {
			hex.append(String.format("%02x", b));
		}
		return "<en-media type=\"" + resource.getMime() + "\" hash=\"" + hex + "\"/>";
	}
}
