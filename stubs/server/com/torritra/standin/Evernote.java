/*
 * Stand-in for Evernote (www.evernote.com, and sandbox.evernote.com; one instance each) with one account:
 *   POST /oauth                      OAuth 1.0a request token, and with oauth_verifier the access token, whose
 *                                    answer names the NoteStore URL (edam_noteStoreUrl) as Evernote's does
 *   GET  /OAuth.action?oauth_token=  the authorize page; grants at once and redirects to the callback
 *   POST /shard/s1/notestore         the NoteStore over Thrift binary (decoded and encoded with evernote-api's
 *                                    own generated classes): listNotebooks, createNotebook, createNote; kept
 */
package com.torritra.standin;

import com.evernote.edam.error.EDAMErrorCode;
import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Resource;
import com.evernote.thrift.TBase;
import com.evernote.thrift.protocol.TBinaryProtocol;
import com.evernote.thrift.protocol.TMessage;
import com.evernote.thrift.protocol.TMessageType;
import com.evernote.thrift.transport.TTransport;
import com.evernote.thrift.transport.TTransportException;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class Evernote implements StandInServer.Handler {

	private static final String NOTE_STORE = "/shard/s1/notestore";
	private static final int USER_ID = 1001;

	/** Thrift over a request's bytes in and the answer's bytes out. */
	private static final class Transport extends TTransport {
		final ByteArrayInputStream in;
		final ByteArrayOutputStream out = new ByteArrayOutputStream();

		Transport(byte[] request) {
			in = new ByteArrayInputStream(request);
		}

		@Override
		public boolean isOpen() {
			return true;
		}

		@Override
		public void open() {
		}

		@Override
		public void close() {
		}

		@Override
		public int read(byte[] buf, int off, int len) throws TTransportException {
			int n = in.read(buf, off, len);
			if (n < 0) {
				throw new TTransportException("end of request");
			}
			return n;
		}

		@Override
		public void write(byte[] buf, int off, int len) {
			out.write(buf, off, len);
		}
	}

	private final String mBaseUrl;
	private final OAuth1 mOAuth = new OAuth1();
	private final List<Notebook> mNotebooks = new ArrayList<>();
	private final List<Note> mNotes = new ArrayList<>();
	/** The access token that each note was made with, by the note's guid. */
	private final Map<String, String> mNoteTokens = new HashMap<>();
	private int mUpdateCount;

	Evernote(String baseUrl) {
		mBaseUrl = baseUrl;
		Notebook first = new Notebook();
		first.setGuid(UUID.randomUUID().toString());
		first.setName("First Notebook");
		first.setDefaultNotebook(true);
		first.setUpdateSequenceNum(++mUpdateCount);
		mNotebooks.add(first);
	}

	@Override
	public StandInServer.Response handle(StandInServer.Request r) throws Exception {
		if (r.method.equals("POST") && r.path.equals("/oauth")) {
			if (!r.oauth().containsKey("oauth_verifier")) {
				return mOAuth.requestToken(r);
			}
			OAuth1.Grant g = mOAuth.accessToken(r, "");
			return g == null ? StandInServer.Response.form(401, "oauth_problem", "token_rejected")
					: StandInServer.Response.form(200, "oauth_token", g.token, "oauth_token_secret", g.secret, "edam_shard", "s1", "edam_userId",
							String.valueOf(USER_ID), "edam_expires", String.valueOf(System.currentTimeMillis() + 365L * 24 * 3600 * 1000),
							"edam_noteStoreUrl", mBaseUrl + NOTE_STORE, "edam_webApiUrlPrefix", mBaseUrl + "/shard/s1/");
		} else if (r.method.equals("GET") && r.path.equals("/OAuth.action")) {
			return mOAuth.authorize(r);
		} else if (r.method.equals("POST") && r.path.equals(NOTE_STORE)) {
			return noteStore(r.body);
		}
		return null;
	}

	private StandInServer.Response noteStore(byte[] request) throws Exception {
		Transport transport = new Transport(request);
		TBinaryProtocol protocol = new TBinaryProtocol(transport);
		TMessage call = protocol.readMessageBegin();
		TBase<?> args;
		TBase<?> result;
		try {
			args = (TBase<?>) create("com.evernote.edam.notestore.NoteStore$" + call.name + "_args");
			result = (TBase<?>) create("com.evernote.edam.notestore.NoteStore$" + call.name + "_result");
		} catch (ClassNotFoundException e) {
			return null;
		}
		args.read(protocol);
		protocol.readMessageEnd();
		if (!mOAuth.isAccessToken((String) field(args, "authenticationToken").get(args))) {
			EDAMUserException refused = new EDAMUserException(EDAMErrorCode.AUTH_EXPIRED);
			refused.setParameter("authenticationToken");
			field(result, "userException").set(result, refused);
		} else if (call.name.equals("listNotebooks")) {
			field(result, "success").set(result, new ArrayList<>(mNotebooks));
		} else if (call.name.equals("createNotebook")) {
			Notebook notebook = (Notebook) field(args, "notebook").get(args);
			// Names are compared case-sensitively here, whereas Evernote refuses a notebook whose
			// name matches an existing one when case is ignored.
			if (notebook(null, notebook.getName()) != null) {
				EDAMUserException taken = new EDAMUserException(EDAMErrorCode.DATA_CONFLICT);
				taken.setParameter("Notebook.name");
				field(result, "userException").set(result, taken);
			} else {
				notebook.setGuid(UUID.randomUUID().toString());
				notebook.setDefaultNotebook(false);
				notebook.setUpdateSequenceNum(++mUpdateCount);
				notebook.setServiceCreated(System.currentTimeMillis());
				mNotebooks.add(notebook);
				field(result, "success").set(result, notebook);
			}
		} else if (call.name.equals("createNote")) {
			// The note's title and ENML content are stored without any check, whereas Evernote
			// rejects a note whose content is not valid ENML.
			Note note = (Note) field(args, "note").get(args);
			String guid = note.getNotebookGuid();
			if (guid != null && notebook(guid, null) == null) {
				EDAMNotFoundException missing = new EDAMNotFoundException();
				missing.setIdentifier("Note.notebookGuid");
				missing.setKey(guid);
				field(result, "notFoundException").set(result, missing);
			} else {
				note.setNotebookGuid(guid != null ? guid : mNotebooks.get(0).getGuid());
				note.setGuid(UUID.randomUUID().toString());
				note.setCreated(System.currentTimeMillis());
				note.setUpdateSequenceNum(++mUpdateCount);
				mNotes.add(note);
				mNoteTokens.put(note.getGuid(), (String) field(args, "authenticationToken").get(args));
				field(result, "success").set(result, note);
			}
		} else {
			return null;
		}
		protocol.writeMessageBegin(new TMessage(call.name, TMessageType.REPLY, call.seqid));
		result.write(protocol);
		protocol.writeMessageEnd();
		return new StandInServer.Response(200, "application/x-thrift", transport.out.toByteArray());
	}

	private Notebook notebook(String guid, String name) {
		for (Notebook n : mNotebooks) {
			if (n.getGuid().equals(guid) || n.getName().equals(name)) {
				return n;
			}
		}
		return null;
	}

	/** The NoteStore's argument and result classes are package-private: made and read by reflection. */
	private static Object create(String className) throws Exception {
		Constructor<?> c = Class.forName(className).getDeclaredConstructor();
		c.setAccessible(true);
		return c.newInstance();
	}

	private static Field field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	@Override
	public JsonElement state() {
		JsonObject state = new JsonObject();
		state.addProperty("access_tokens", mOAuth.accessTokenCount());
		JsonArray notebooks = new JsonArray();
		for (Notebook n : mNotebooks) {
			JsonObject o = new JsonObject();
			o.addProperty("guid", n.getGuid());
			o.addProperty("name", n.getName());
			o.addProperty("default", n.isDefaultNotebook());
			notebooks.add(o);
		}
		state.add("notebooks", notebooks);
		JsonArray notes = new JsonArray();
		for (Note n : mNotes) {
			JsonObject o = new JsonObject();
			o.addProperty("guid", n.getGuid());
			o.addProperty("notebook_guid", n.getNotebookGuid());
			o.addProperty("authentication_token", mNoteTokens.get(n.getGuid()));
			o.addProperty("title", n.getTitle());
			o.addProperty("content", n.getContent());
			o.addProperty("source_url", n.getAttributes() == null ? null : n.getAttributes().getSourceURL());
			JsonArray tags = new JsonArray();
			(n.getTagNames() == null ? new ArrayList<String>() : n.getTagNames()).forEach(tags::add);
			o.add("tag_names", tags);
			JsonArray resources = new JsonArray();
			for (Resource res : n.getResources() == null ? new ArrayList<Resource>() : n.getResources()) {
				JsonObject ro = new JsonObject();
				ro.addProperty("mime", res.getMime());
				ro.addProperty("size", res.getData().getSize());
				ro.addProperty("body_hash", HexFormat.of().formatHex(res.getData().getBodyHash()));
				resources.add(ro);
			}
			o.add("resources", resources);
			notes.add(o);
		}
		state.add("notes", notes);
		return state;
	}
}
