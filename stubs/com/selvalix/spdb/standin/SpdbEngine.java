/*
 * Stand-in for the vault database engine inside the native library "spdb-wrapper", which can't be
 * had. ShadowSPDBInterfaceImpl hands each SPDB_ native of SPDBInterfaceImpl on to the methods here.
 * Each vault lives in the one file at the path it is given: a clear header (format, crypto provider,
 * users) and the records, AES-256-CBC encrypted with a random data key and closed by an HMAC. Each
 * user's master password wraps the data key through PBKDF2; the password itself is never stored.
 * Return codes are those the callers test: 0 done, 6 no such file, 7 wrong user or password,
 * 23 not a vault of this format; besides these 3 bad handle, 4 not found, 5 exists, 8 bad argument,
 * 9 I/O or crypto error.
 */
package com.selvalix.spdb.standin;

import com.selvalix.spdb.iface.data.WData;
import com.selvalix.spdb.iface.data.WHandle;
import com.selvalix.spdb.iface.data.WLong;
import com.selvalix.spdb.iface.data.WString;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class SpdbEngine {

	public static final int OK = 0, ERR = 1, BAD_HANDLE = 3, NOT_FOUND = 4, EXISTS = 5, NO_FILE = 6,
			AUTH = 7, BAD_ARG = 8, IO = 9, INCOMPATIBLE = 23;

	/** Record kinds of the shared group and account tables. */
	public static final String APP = "app", WEB = "web", BOOKMARK = "bm", MEMO = "memo";

	private static final String MAGIC = "SPDBJ";
	private static final int VERSION = 1;
	private static final int ITERATIONS = 10000;
	private static final long EPOCH_DIFF_MS = 11644473600000L;

	/** Every table; a record field that names another table's record is listed in refTable. */
	static final String[] TABLES = { "icon", "grp", "acc", "login", "link", "afield", "bm", "memo", "ident",
			"ival", "ba", "baval", "cc", "ccval", "ext" };

	static class Rec {
		long id;
		String guid;
		long created, modified, deleted;
		TreeMap<String, Object> f = new TreeMap<String, Object>();

		long l(String k) {
			Object o = f.get(k);
			return o instanceof Long ? (Long) o : 0;
		}

		String s(String k) {
			Object o = f.get(k);
			return o instanceof String ? (String) o : "";
		}
	}

	static class User {
		String name;
		byte[] salt, iv, wrapped, check;
	}

	static class Db {
		String path, fingerprint, provider;
		int refs;
		byte[] dek;
		long lastModified;
		List<User> users = new ArrayList<User>();
		Map<String, TreeMap<Long, Rec>> t = new HashMap<String, TreeMap<Long, Rec>>();
		Map<String, Long> next = new HashMap<String, Long>();

		Db() {
			for (String name : TABLES) {
				t.put(name, new TreeMap<Long, Rec>());
				next.put(name, 1L);
			}
		}

		void take(Db o) {
			fingerprint = o.fingerprint;
			provider = o.provider;
			dek = o.dek;
			lastModified = o.lastModified;
			users = o.users;
			t = o.t;
			next = o.next;
		}
	}

	static class Hnd {
		String path, user, password;
	}

	private static final Map<String, Db> stores = new HashMap<String, Db>();
	private static final Map<Long, Hnd> handles = new HashMap<Long, Hnd>();
	private static long nextHandle = 1000;
	private static long lastTick = 0;
	private static final SecureRandom random = new SecureRandom();

	// ------------------------------------------------------------------ time, holders, callbacks

	static synchronized long now() {
		long t = (System.currentTimeMillis() + EPOCH_DIFF_MS) * 10000L;
		if (t <= lastTick)
			t = lastTick + 1;
		lastTick = t;
		return t;
	}

	/** WHandle has no setter: JNI set its private field, and so does this. */
	static void setHandle(WHandle h, long value) {
		try {
			Field f = WHandle.class.getDeclaredField("value");
			f.setAccessible(true);
			f.setLong(h, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void put(WLong out, long value) {
		if (out != null)
			out.setValue(value);
	}

	static void put(WString out, String value) {
		if (out != null)
			out.setValue(value);
	}

	static String str(WString in) {
		return in == null || in.getValue() == null ? "" : in.getValue();
	}

	static long num(WLong in) {
		return in == null ? 0 : in.getValue();
	}

	/** Calls an FN callback object the way JNI did: its package-private callback(...) by reflection. */
	static int callback(Object fn, Object... args) {
		if (fn == null)
			return 0;
		for (Class<?> c = fn.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals("callback") && m.getParameterTypes().length == args.length) {
					try {
						m.setAccessible(true);
						Object r = m.invoke(fn, args);
						return r instanceof Integer ? (Integer) r : 0;
					} catch (Exception e) {
						return ERR;
					}
				}
			}
		}
		return 0;
	}

	// ------------------------------------------------------------------ crypto

	private static byte[] randomBytes(int n) {
		byte[] b = new byte[n];
		random.nextBytes(b);
		return b;
	}

	private static byte[] kek(String password, byte[] salt) throws Exception {
		PBEKeySpec spec = new PBEKeySpec((password == null ? "" : password).toCharArray(), salt, ITERATIONS, 256);
		return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
	}

	private static byte[] aes(int mode, byte[] key, byte[] iv, byte[] data) throws Exception {
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return c.doFinal(data);
	}

	private static byte[] sha256(byte[]... parts) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		for (byte[] p : parts)
			md.update(p);
		return md.digest();
	}

	private static byte[] mac(byte[] dek, byte[] data) throws Exception {
		Mac m = Mac.getInstance("HmacSHA256");
		m.init(new SecretKeySpec(sha256("mac".getBytes(StandardCharsets.UTF_8), dek), "HmacSHA256"));
		return m.doFinal(data);
	}

	private static User newUser(String name, String password, byte[] dek) throws Exception {
		User u = new User();
		u.name = name == null ? "" : name;
		u.salt = randomBytes(32);
		u.iv = randomBytes(16);
		u.wrapped = aes(Cipher.ENCRYPT_MODE, kek(password, u.salt), u.iv, dek);
		u.check = Arrays.copyOf(sha256(dek), 16);
		return u;
	}

	/** A null or empty user name means the vault's first user. */
	private static User findUser(Db d, String name) {
		if (d.users.isEmpty())
			return null;
		if (name == null || name.length() == 0)
			return d.users.get(0);
		for (User u : d.users)
			if (u.name.equals(name))
				return u;
		return null;
	}

	/** The data key, or null for an unknown user or a wrong password. */
	private static byte[] unwrap(Db d, String user, String password) {
		User u = findUser(d, user);
		if (u == null)
			return null;
		try {
			byte[] dek = aes(Cipher.DECRYPT_MODE, kek(password, u.salt), u.iv, u.wrapped);
			return Arrays.equals(Arrays.copyOf(sha256(dek), 16), u.check) ? dek : null;
		} catch (Exception e) {
			return null;
		}
	}

	// ------------------------------------------------------------------ file

	private static String fingerprint(File f) {
		try {
			return f.length() + "/" + Files.getLastModifiedTime(f.toPath()).toInstant();
		} catch (IOException e) {
			return "missing";
		}
	}

	private static String key(String path) {
		try {
			return new File(path).getCanonicalPath();
		} catch (IOException e) {
			return new File(path).getAbsolutePath();
		}
	}

	private static void bytes(DataOutputStream o, byte[] b) throws IOException {
		o.writeInt(b.length);
		o.write(b);
	}

	private static byte[] bytes(DataInputStream in) throws IOException {
		int n = in.readInt();
		if (n < 0 || n > in.available())
			throw new IOException("damaged vault file: a length past its end");
		byte[] b = new byte[n];
		in.readFully(b);
		return b;
	}

	private static byte[] header(Db d) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bo);
		o.writeUTF(MAGIC);
		o.writeInt(VERSION);
		o.writeUTF(d.provider);
		o.writeInt(d.users.size());
		for (User u : d.users) {
			o.writeUTF(u.name);
			bytes(o, u.salt);
			bytes(o, u.iv);
			bytes(o, u.wrapped);
			bytes(o, u.check);
		}
		return bo.toByteArray();
	}

	private static byte[] payload(Db d) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bo);
		o.writeLong(d.lastModified);
		o.writeInt(TABLES.length);
		for (String name : TABLES) {
			o.writeUTF(name);
			o.writeLong(d.next.get(name));
			o.writeInt(d.t.get(name).size());
			for (Rec r : d.t.get(name).values()) {
				o.writeLong(r.id);
				o.writeUTF(r.guid);
				o.writeLong(r.created);
				o.writeLong(r.modified);
				o.writeLong(r.deleted);
				o.writeInt(r.f.size());
				for (Map.Entry<String, Object> e : r.f.entrySet()) {
					o.writeUTF(e.getKey());
					Object v = e.getValue();
					if (v instanceof Long) {
						o.writeByte('L');
						o.writeLong((Long) v);
					} else if (v instanceof String) {
						o.writeByte('S');
						bytes(o, ((String) v).getBytes(StandardCharsets.UTF_8));
					} else {
						o.writeByte('B');
						bytes(o, (byte[]) v);
					}
				}
			}
		}
		return bo.toByteArray();
	}

	private static void readPayload(Db d, byte[] p) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(p));
		d.lastModified = in.readLong();
		int tables = in.readInt();
		for (int i = 0; i < tables; i++) {
			String name = in.readUTF();
			d.next.put(name, in.readLong());
			TreeMap<Long, Rec> recs = new TreeMap<Long, Rec>();
			d.t.put(name, recs);
			int n = in.readInt();
			for (int j = 0; j < n; j++) {
				Rec r = new Rec();
				r.id = in.readLong();
				r.guid = in.readUTF();
				r.created = in.readLong();
				r.modified = in.readLong();
				r.deleted = in.readLong();
				int fields = in.readInt();
				for (int k = 0; k < fields; k++) {
					String fk = in.readUTF();
					byte type = in.readByte();
					if (type == 'L')
						r.f.put(fk, in.readLong());
					else if (type == 'S')
						r.f.put(fk, new String(bytes(in), StandardCharsets.UTF_8));
					else
						r.f.put(fk, bytes(in));
				}
				recs.put(r.id, r);
			}
		}
	}

	/** Writes the vault to a temporary file beside it, then renames that over the vault. */
	static int save(Db d) {
		try {
			byte[] iv = randomBytes(16);
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			DataOutputStream o = new DataOutputStream(bo);
			bytes(o, header(d));
			bytes(o, iv);
			bytes(o, aes(Cipher.ENCRYPT_MODE, d.dek, iv, payload(d)));
			byte[] body = bo.toByteArray();
			File target = new File(d.path);
			File tmp = new File(target.getParentFile(), target.getName() + ".tmp");
			FileOutputStream out = new FileOutputStream(tmp);
			try {
				out.write(body);
				out.write(mac(d.dek, body));
				out.getFD().sync();
			} finally {
				out.close();
			}
			Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING,
					StandardCopyOption.ATOMIC_MOVE);
			d.fingerprint = fingerprint(target);
			return OK;
		} catch (Exception e) {
			return IO;
		}
	}

	/** Reads the vault at path for user and password; rc[0] tells why on null. */
	private static Db read(String path, String user, String password, int[] rc) {
		File f = new File(path);
		if (!f.isFile()) {
			rc[0] = NO_FILE;
			return null;
		}
		Db d = new Db();
		d.path = key(path);
		byte[] encrypted, iv, body;
		try {
			d.fingerprint = fingerprint(f);
			byte[] all = Files.readAllBytes(f.toPath());
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(all));
			DataInputStream h = new DataInputStream(new ByteArrayInputStream(bytes(in)));
			if (!MAGIC.equals(h.readUTF()) || h.readInt() != VERSION) {
				rc[0] = INCOMPATIBLE;
				return null;
			}
			d.provider = h.readUTF();
			int users = h.readInt();
			for (int i = 0; i < users; i++) {
				User u = new User();
				u.name = h.readUTF();
				u.salt = bytes(h);
				u.iv = bytes(h);
				u.wrapped = bytes(h);
				u.check = bytes(h);
				d.users.add(u);
			}
			iv = bytes(in);
			encrypted = bytes(in);
			body = Arrays.copyOf(all, all.length - in.available());
			if (in.available() != 32) {
				rc[0] = IO;
				return null;
			}
			d.dek = unwrap(d, user, password);
			if (d.dek == null) {
				rc[0] = AUTH;
				return null;
			}
			if (!MessageDigest.isEqual(mac(d.dek, body), Arrays.copyOfRange(all, body.length, all.length))) {
				rc[0] = IO;
				return null;
			}
			readPayload(d, aes(Cipher.DECRYPT_MODE, d.dek, iv, encrypted));
			return d;
		} catch (Exception e) {
			rc[0] = INCOMPATIBLE;
			return null;
		}
	}

	/**
	 * The one in-memory store of the vault at path, shared by every handle on it, taking the user
	 * and password. It is read again when the file was replaced behind it (a plain file copy).
	 */
	private static Db acquire(String path, String user, String password, int[] rc) {
		if (!new File(path).isFile()) {
			rc[0] = NO_FILE;
			return null;
		}
		Db d = stores.get(key(path));
		if (d != null && d.fingerprint.equals(fingerprint(new File(path)))) {
			if (!Arrays.equals(unwrap(d, user, password), d.dek)) {
				rc[0] = AUTH;
				return null;
			}
		} else {
			Db n = read(path, user, password, rc);
			if (n == null)
				return null;
			if (d == null) {
				d = n;
				stores.put(d.path, d);
			} else {
				d.take(n);
			}
		}
		d.refs++;
		return d;
	}

	private static void release(Db d) {
		if (--d.refs <= 0)
			stores.remove(d.path);
	}

	/** The store behind an open handle, read again if its file changed; null for a bad handle. */
	static Db db(WHandle h) {
		if (h == null)
			return null;
		Hnd hd = handles.get(h.getValue());
		if (hd == null)
			return null;
		Db d = stores.get(key(hd.path));
		if (d == null)
			return null;
		if (!d.fingerprint.equals(fingerprint(new File(hd.path)))) {
			Db n = read(hd.path, hd.user, hd.password, new int[1]);
			if (n == null)
				return null;
			d.take(n);
		}
		return d;
	}

	// ------------------------------------------------------------------ database lifecycle

	public static synchronized int createDatabase(WString path, WString user, WString password, WString provider) {
		String p = path == null ? null : path.getValue();
		if (p == null || p.length() == 0)
			return BAD_ARG;
		if (new File(p).exists())
			return EXISTS;
		try {
			Db d = new Db();
			d.path = key(p);
			d.provider = str(provider);
			d.dek = randomBytes(32);
			d.users.add(newUser(user == null ? null : user.getValue(), password == null ? null : password.getValue(), d.dek));
			d.lastModified = now();
			return save(d);
		} catch (Exception e) {
			return IO;
		}
	}

	public static synchronized int openDatabase(WString path, WString user, WString password, WHandle out) {
		int[] rc = new int[1];
		String p = path == null ? null : path.getValue();
		if (p == null)
			return NO_FILE;
		Db d = acquire(p, user.getValue(), password.getValue(), rc);
		if (d == null)
			return rc[0];
		Hnd hd = new Hnd();
		hd.path = d.path;
		hd.user = user.getValue();
		hd.password = password.getValue();
		long id = nextHandle++;
		handles.put(id, hd);
		setHandle(out, id);
		return OK;
	}

	public static synchronized int closeDatabase(WHandle h) {
		Hnd hd = h == null ? null : handles.remove(h.getValue());
		if (hd == null)
			return BAD_HANDLE;
		Db d = stores.get(hd.path);
		if (d != null)
			release(d);
		return OK;
	}

	public static synchronized int isDatabaseCompatible(WString path) {
		File f = new File(str(path));
		if (!f.isFile())
			return NO_FILE;
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(f.toPath())));
			DataInputStream h = new DataInputStream(new ByteArrayInputStream(bytes(in)));
			return MAGIC.equals(h.readUTF()) && h.readInt() == VERSION ? OK : INCOMPATIBLE;
		} catch (Exception e) {
			return INCOMPATIBLE;
		}
	}

	public static synchronized int getLastModificationDate(WHandle h, WLong out) {
		Db d = db(h);
		if (d == null)
			return BAD_HANDLE;
		put(out, d.lastModified);
		return OK;
	}

	/** Wraps the data key again for the handle's user; the records stay as they are. */
	public static synchronized int changePassword(WHandle h, WString password) {
		Db d = db(h);
		if (d == null)
			return BAD_HANDLE;
		Hnd hd = handles.get(h.getValue());
		User u = findUser(d, hd.user);
		if (u == null)
			return AUTH;
		User n;
		try {
			n = newUser(u.name, password.getValue(), d.dek);
		} catch (Exception e) {
			return IO;
		}
		d.users.set(d.users.indexOf(u), n);
		for (Hnd o : handles.values())
			if (o.path.equals(hd.path) && findUser(d, o.user) == n)
				o.password = password.getValue();
		d.lastModified = now();
		return save(d);
	}

	// ------------------------------------------------------------------ records

	static TreeMap<Long, Rec> table(Db d, String t) {
		return d.t.get(t);
	}

	static Rec byId(Db d, String t, long id) {
		return table(d, t).get(id);
	}

	/** A record of the kind given (groups and accounts share a table per kind), deleted or not. */
	static Rec byId(Db d, String t, String kind, long id) {
		Rec r = byId(d, t, id);
		return r != null && (kind == null || kind.equals(r.f.get("k"))) ? r : null;
	}

	/** Live records whose fields equal the pairs given, in creation order. */
	static List<Rec> live(Db d, String t, Object... match) {
		List<Rec> out = new ArrayList<Rec>();
		for (Rec r : table(d, t).values()) {
			if (r.deleted != 0)
				continue;
			boolean ok = true;
			for (int i = 0; i < match.length; i += 2)
				if (!match[i + 1].equals(r.f.get(match[i])))
					ok = false;
			if (ok)
				out.add(r);
		}
		return out;
	}

	static Rec at(List<Rec> list, WLong index) {
		long i = num(index);
		return i >= 0 && i < list.size() ? list.get((int) i) : null;
	}

	static Rec byGuid(Db d, String t, String guid) {
		for (Rec r : table(d, t).values())
			if (r.guid.equals(guid))
				return r;
		return null;
	}

	/** Sets the fields given in pairs; a null string is kept as "". */
	static void set(Rec r, Object... kv) {
		for (int i = 0; i < kv.length; i += 2) {
			Object v = kv[i + 1];
			if (v instanceof WString)
				v = str((WString) v);
			else if (v instanceof WLong)
				v = num((WLong) v);
			else if (v == null)
				v = "";
			r.f.put((String) kv[i], v);
		}
		r.modified = now();
	}

	/** A new record; guid null gives a random one. */
	static Rec add(Db d, String t, String guid, Object... kv) {
		Rec r = new Rec();
		long id = d.next.get(t);
		d.next.put(t, id + 1);
		r.id = id;
		r.guid = guid == null ? UUID.randomUUID().toString() : guid;
		set(r, kv);
		r.created = r.modified;
		table(d, t).put(id, r);
		return r;
	}

	/** Soft delete, passed on to what hangs on the record. */
	static void delete(Db d, String t, Rec r) {
		if (r.deleted == 0) {
			r.deleted = now();
			r.modified = r.deleted;
		}
		if (t.equals("acc")) {
			for (Rec field : live(d, "afield", "acc", r.id))
				delete(d, "afield", field);
			for (Rec link : live(d, "link", "acc", r.id))
				unlink(d, link);
		} else if (t.equals("ident")) {
			for (String child : new String[] { "ival", "ba", "cc" })
				for (Rec c : live(d, child, "parent", r.id))
					delete(d, child, c);
		} else if (t.equals("ba") || t.equals("cc")) {
			for (Rec c : live(d, t + "val", "parent", r.id))
				delete(d, t + "val", c);
		}
	}

	/** Drops one login-account link; the login goes with its last link. */
	static void unlink(Db d, Rec link) {
		delete(d, "link", link);
		long login = link.l("login");
		if (live(d, "link", "login", login).isEmpty() && byId(d, "login", login) != null)
			delete(d, "login", byId(d, "login", login));
	}

	/** Records that the vault changed and writes it. */
	static int write(Db d) {
		d.lastModified = now();
		return save(d);
	}

	static void times(Rec r, WLong created, WLong modified, WLong deleted) {
		put(created, r.created);
		put(modified, r.modified);
		put(deleted, r.deleted);
	}

	// ------------------------------------------------------------------ groups

	public static synchronized int getGroupCount(String kind, WHandle h, WLong parent, WLong count) {
		Db d = db(h);
		if (d == null)
			return BAD_HANDLE;
		put(count, live(d, "grp", "k", kind, "parent", num(parent)).size());
		return OK;
	}

	public static synchronized int getGroup(String kind, WHandle h, WLong parent, WLong index, WLong id, WLong icon,
			WString name, WLong created, WLong modified) {
		Db d = db(h);
		if (d == null)
			return BAD_HANDLE;
		Rec r = at(live(d, "grp", "k", kind, "parent", num(parent)), index);
		if (r == null)
			return NOT_FOUND;
		put(id, r.id);
		put(icon, r.l("icon"));
		put(name, r.s("name"));
		times(r, created, modified, null);
		return OK;
	}

	public static synchronized int createGroup(String kind, WHandle h, WString name, WLong parent, WLong icon, WLong id) {
		Db d = db(h);
		if (d == null)
			return BAD_HANDLE;
		if (num(parent) != 0 && byId(d, "grp", kind, num(parent)) == null)
			return NOT_FOUND;
		put(id, add(d, "grp", null, "k", kind, "parent", parent, "icon", icon, "name", name).id);
		return write(d);
	}

	// ------------------------------------------------------------------ accounts

	/** The first other live account of the kind whose stored URL matches url. */
	private static long foundByUrl(Db d, String kind, String url, long self) {
		for (Rec r : live(d, "acc", "k", kind))
			if (r.id != self && compareUrls(r.s("url"), url, r.l("type")) == 0)
				return r.id;
		return 0;
	}

	public static synchronized int createAccount(String kind, WHandle h, WString name, WString url, WLong type, WLong icon,
			WString comment, WLong group, WLong id, WLong found) {
		Db d = db(h);
		if (d == null)
			return BAD_HANDLE;
		put(found, foundByUrl(d, kind, str(url), 0));
		put(id, add(d, "acc", null, "k", kind, "name", name, "url", url, "type", type, "icon", icon, "comment", comment,
				"group", group).id);
		return write(d);
	}

	public static synchronized int modifyAccount(String kind, WHandle h, WLong id, WString name, WString url, WLong type,
			WLong icon, WString comment, WLong group, WLong found) {
		Db d = db(h);
		if (d == null)
			return BAD_HANDLE;
		Rec r = byId(d, "acc", kind, num(id));
		if (r == null)
			return NOT_FOUND;
		put(found, foundByUrl(d, kind, str(url), r.id));
		set(r, "name", name, "url", url, "type", type, "icon", icon, "comment", comment, "group", group);
		return write(d);
	}

	public static synchronized int deleteAccount(String kind, WHandle h, WLong id) {
		Db d = db(h);
		if (d == null)
			return BAD_HANDLE;
		Rec r = byId(d, "acc", kind, num(id));
		if (r == null)
			return NOT_FOUND;
		delete(d, "acc", r);
		return write(d);
	}

	public static synchronized int getAccountCount(String kind, WHandle h, WLong group, WLong count) {
		Db d = db(h);
		if (d == null)
			return BAD_HANDLE;
		put(count, live(d, "acc", "k", kind, "group", num(group)).size());
		return OK;
	}

	private static void account(Rec r, WLong group, WString name, WString url, WLong type, WLong icon, WString comment) {
		put(group, r.l("group"));
		put(name, r.s("name"));
		put(url, r.s("url"));
		put(type, r.l("type"));
		put(icon, r.l("icon"));
		put(comment, r.s("comment"));
	}

	public static synchronized int getAccount(String kind, WHandle h, WLong group, WLong index, WLong id, WString name,
			WString url, WLong type, WLong icon, WString comment, WLong created, WLong modified) {
		Db d = db(h);
		if (d == null)
			return BAD_HANDLE;
		Rec r = at(live(d, "acc", "k", kind, "group", num(group)), index);
		if (r == null)
			return NOT_FOUND;
		put(id, r.id);
		account(r, null, name, url, type, icon, comment);
		times(r, created, modified, null);
		return OK;
	}

	public static synchronized int getAccountById(String kind, WHandle h, WLong id, WLong group, WString name, WString url,
			WLong type, WLong icon, WString comment, WLong created, WLong modified, WLong deleted) {
		Db d = db(h);
		if (d == null)
			return BAD_HANDLE;
		Rec r = byId(d, "acc", kind, num(id));
		if (r == null)
			return NOT_FOUND;
		account(r, group, name, url, type, icon, comment);
		times(r, created, modified, deleted);
		return OK;
	}

	/**
	 * 0 when url2 matches the stored url1 under mode: 0 same host, 1 same domain (any subdomain),
	 * 2 same host with url2's path under url1's, 3 the same URL. "www." and case don't count.
	 */
	public static int compareUrls(String url1, String url2, long mode) {
		if (url1 == null || url2 == null)
			return 1;
		if (mode == 3)
			return url1.equalsIgnoreCase(url2) ? 0 : 1;
		try {
			URI a = new URI(url1.trim()), b = new URI(url2.trim());
			String ha = host(a), hb = host(b);
			if (ha == null || hb == null)
				return 1;
			if (mode == 1)
				return domain(ha).equals(domain(hb)) ? 0 : 1;
			if (!ha.equals(hb))
				return 1;
			if (mode == 2) {
				String pa = a.getPath() == null ? "" : a.getPath(), pb = b.getPath() == null ? "" : b.getPath();
				return pb.startsWith(pa) ? 0 : 1;
			}
			return 0;
		} catch (Exception e) {
			return 1;
		}
	}

	private static String host(URI u) {
		String h = u.getHost();
		if (h == null)
			return null;
		h = h.toLowerCase();
		return h.startsWith("www.") ? h.substring(4) : h;
	}

	private static String domain(String host) {
		String[] p = host.split("\\.");
		return p.length < 2 ? host : p[p.length - 2] + "." + p[p.length - 1];
	}

	// ------------------------------------------------------------------ logins and their links

	/** The live logins linked to an account, in link order. */
	private static List<Rec> logins(Db d, long account) {
		List<Rec> out = new ArrayList<Rec>();
		for (Rec link : live(d, "link", "acc", account)) {
			Rec login = byId(d, "login", link.l("login"));
			if (login != null && login.deleted == 0)
				out.add(login);
		}
		return out;
	}

	private static Rec link(Db d, Rec login, Rec acc) {
		String guid = login.guid + "/" + acc.guid;
		Rec r = byGuid(d, "link", guid);
		if (r == null)
			return add(d, "link", guid, "login", login.id, "acc", acc.id);
		if (r.deleted != 0) {
			r.deleted = 0;
			set(r);
		}
		return r;
	}

	public static synchronized int createLogin(WHandle h, WString user, WString password, WString description,
			WLong flags, WLong expiration, WLong account, WLong id) {
		Db d = db(h);
		if (d == null)
			return BAD_HANDLE;
		Rec acc = byId(d, "acc", num(account));
		if (acc == null || acc.deleted != 0)
			return NOT_FOUND;
		Rec r = add(d, "login", null, "user", user, "password", password, "desc", description, "flags", flags,
				"exp", expiration);
		link(d, r, acc);
		put(id, r.id);
		return write(d);
	}

	public static synchronized int modifyLogin(WHandle h, WLong id, WString user, WString password, WString description,
			WLong flags, WLong expiration) {
		Db d = db(h);
		if (d == null)
			return BAD_HANDLE;
		Rec r = byId(d, "login", num(id));
		if (r == null)
			return NOT_FOUND;
		set(r, "user", user, "password", password, "desc", description, "flags", flags, "exp", expiration);
		return write(d);
	}

	public static synchronized int deleteLogin(WHandle h, WLong login, WLong account) {
		Db d = db(h);
		if (d == null)
			return BAD_HANDLE;
		List<Rec> links = live(d, "link", "login", num(login), "acc", num(account));
		if (links.isEmpty())
			return NOT_FOUND;
		unlink(d, links.get(0));
		return write(d);
	}

	public static synchronized int createLoginLink(WHandle h, WLong login, WLong account) {
		Db d = db(h);
		if (d == null)
			return BAD_HANDLE;
		Rec l = byId(d, "login", num(login)), acc = byId(d, "acc", num(account));
		if (l == null || acc == null || l.deleted != 0 || acc.deleted != 0)
			return NOT_FOUND;
		if (!live(d, "link", "login", l.id, "acc", acc.id).isEmpty())
			return OK;
		link(d, l, acc);
		return write(d);
	}

	public static synchronized int getLoginCount(WHandle h, WLong account, WLong count) {
		Db d = db(h);
		if (d == null)
			return BAD_HANDLE;
		put(count, logins(d, num(account)).size());
		return OK;
	}

	private static void login(Rec r, WString user, WString password, WString description, WLong flags, WLong expiration) {
		put(user, r.s("user"));
		put(password, r.s("password"));
		put(description, r.s("desc"));
		put(flags, r.l("flags"));
		put(expiration, r.l("exp"));
	}

	public static synchronized int getLogin(WHandle h, WLong account, WLong index, WLong id, WString user,
			WString password, WString description, WLong flags, WLong expiration, WLong created, WLong modified) {
		Db d = db(h);
		if (d == null)
			return BAD_HANDLE;
		Rec r = at(logins(d, num(account)), index);
		if (r == null)
			return NOT_FOUND;
		put(id, r.id);
		login(r, user, password, description, flags, expiration);
		times(r, created, modified, null);
		return OK;
	}

	public static synchronized int getLoginById(WHandle h, WLong id, WString user, WString password,
			WString description, WLong flags, WLong expiration, WLong created, WLong modified, WLong deleted) {
		Db d = db(h);
		if (d == null)
			return BAD_HANDLE;
		Rec r = byId(d, "login", num(id));
		if (r == null)
			return NOT_FOUND;
		login(r, user, password, description, flags, expiration);
		times(r, created, modified, deleted);
		return OK;
	}

	public static synchronized int getLoginLinksCount(WHandle h, WLong login, WLong count) {
		Db d = db(h);
		if (d == null)
			return BAD_HANDLE;
		int n = 0;
		for (Rec link : live(d, "link", "login", num(login))) {
			Rec acc = byId(d, "acc", link.l("acc"));
			if (acc != null && acc.deleted == 0)
				n++;
		}
		put(count, n);
		return OK;
	}

	// ------------------------------------------------------------------ account fields

	public static synchronized int createAccountField(WHandle h, WLong account, WLong type, WString name,
			WString value, WLong id) {
		Db d = db(h);
		if (d == null)
			return BAD_HANDLE;
		Rec acc = byId(d, "acc", num(account));
		if (acc == null || acc.deleted != 0)
			return NOT_FOUND;
		put(id, add(d, "afield", null, "acc", acc.id, "type", type, "name", name, "value", value).id);
		return write(d);
	}

	public static synchronized int modifyAccountField(WHandle h, WLong id, WLong type, WString name, WString value) {
		Db d = db(h);
		if (d == null)
			return BAD_HANDLE;
		Rec r = byId(d, "afield", num(id));
		if (r == null)
			return NOT_FOUND;
		set(r, "type", type, "name", name, "value", value);
		return write(d);
	}

	public static synchronized int getAccountFieldCount(WHandle h, WLong account, WLong count) {
		Db d = db(h);
		if (d == null)
			return BAD_HANDLE;
		put(count, live(d, "afield", "acc", num(account)).size());
		return OK;
	}

	public static synchronized int getAccountField(WHandle h, WLong account, WLong index, WLong id, WLong type,
			WString name, WString value, WLong created, WLong modified) {
		Db d = db(h);
		if (d == null)
			return BAD_HANDLE;
		Rec r = at(live(d, "afield", "acc", num(account)), index);
		if (r == null)
			return NOT_FOUND;
		put(id, r.id);
		put(type, r.l("type"));
		put(name, r.s("name"));
		put(value, r.s("value"));
		times(r, created, modified, null);
		return OK;
	}

	// ------------------------------------------------------------------ icons

	public static synchronized int createIcon(WHandle h, WData data, WLong length, WLong id) {
		Db d = db(h);
		if (d == null)
			return BAD_HANDLE;
		if (data == null || data.getValue() == null || data.getValue().length == 0)
			return BAD_ARG;
		put(id, add(d, "icon", null, "data", data.getValue().clone()).id);
		return write(d);
	}

	public static synchronized int modifyIcon(WHandle h, WLong id, WData data, WLong length) {
		Db d = db(h);
		if (d == null)
			return BAD_HANDLE;
		Rec r = byId(d, "icon", num(id));
		if (r == null)
			return NOT_FOUND;
		if (data == null || data.getValue() == null || data.getValue().length == 0)
			return BAD_ARG;
		set(r, "data", data.getValue().clone());
		return write(d);
	}

	/** Answers the size whatever buffer is offered, and the data with it (size-query protocol). */
	public static synchronized int getIcon(WHandle h, WLong id, WData data, WLong size) {
		Db d = db(h);
		if (d == null)
			return BAD_HANDLE;
		Rec r = byId(d, "icon", num(id));
		if (r == null || !(r.f.get("data") instanceof byte[]))
			return NOT_FOUND;
		byte[] b = (byte[]) r.f.get("data");
		put(size, b.length);
		if (data != null)
			data.setValue(b.clone());
		return OK;
	}

	// ------------------------------------------------------------------ bookmarks and memos

	public static synchronized int getItemCount(String t, WHandle h, WLong group, WLong count) {
		Db d = db(h);
		if (d == null)
			return BAD_HANDLE;
		put(count, live(d, t, "group", num(group)).size());
		return OK;
	}

	public static synchronized int deleteItem(String t, WHandle h, WLong id) {
		Db d = db(h);
		if (d == null)
			return BAD_HANDLE;
		Rec r = byId(d, t, num(id));
		if (r == null)
			return NOT_FOUND;
		delete(d, t, r);
		return write(d);
	}

	public static synchronized int createBookmark(WHandle h, WString name, WLong icon, WLong group, WString url, WLong id) {
		Db d = db(h);
		if (d == null)
			return BAD_HANDLE;
		put(id, add(d, "bm", null, "name", name, "icon", icon, "group", group, "url", url).id);
		return write(d);
	}

	public static synchronized int modifyBookmark(WHandle h, WLong id, WString name, WLong icon, WLong group, WString url) {
		Db d = db(h);
		if (d == null)
			return BAD_HANDLE;
		Rec r = byId(d, "bm", num(id));
		if (r == null)
			return NOT_FOUND;
		set(r, "name", name, "icon", icon, "group", group, "url", url);
		return write(d);
	}

	public static synchronized int getBookmark(WHandle h, WLong group, WLong index, WLong id, WLong icon, WString name,
			WString url, WLong created, WLong modified) {
		Db d = db(h);
		if (d == null)
			return BAD_HANDLE;
		Rec r = at(live(d, "bm", "group", num(group)), index);
		if (r == null)
			return NOT_FOUND;
		put(id, r.id);
		return item(r, "url", null, icon, name, url, created, modified, null);
	}

	public static synchronized int getBookmarkById(WHandle h, WLong id, WLong group, WLong icon, WString name,
			WString url, WLong created, WLong modified, WLong deleted) {
		Db d = db(h);
		if (d == null)
			return BAD_HANDLE;
		Rec r = byId(d, "bm", num(id));
		if (r == null)
			return NOT_FOUND;
		return item(r, "url", group, icon, name, url, created, modified, deleted);
	}

	/** Fills a bookmark's or a memo's holders; field names the url or the memo text. */
	private static int item(Rec r, String field, WLong group, WLong icon, WString name, WString text, WLong created,
			WLong modified, WLong deleted) {
		put(group, r.l("group"));
		put(icon, r.l("icon"));
		put(name, r.s("name"));
		put(text, r.s(field));
		times(r, created, modified, deleted);
		return OK;
	}

	public static synchronized int createMemo(WHandle h, WString name, WLong icon, WLong group, WString text, WLong id) {
		Db d = db(h);
		if (d == null)
			return BAD_HANDLE;
		put(id, add(d, "memo", null, "name", name, "icon", icon, "group", group, "text", text).id);
		return write(d);
	}

	public static synchronized int modifyMemo(WHandle h, WLong id, WString name, WLong icon, WLong group, WString text) {
		Db d = db(h);
		if (d == null)
			return BAD_HANDLE;
		Rec r = byId(d, "memo", num(id));
		if (r == null)
			return NOT_FOUND;
		set(r, "name", name, "icon", icon, "group", group, "text", text);
		return write(d);
	}

	/** The whole memo comes back whatever maximum the caller offers; size tells its length. */
	public static synchronized int getMemo(WHandle h, WLong group, WLong index, WLong id, WLong icon, WString name,
			WString text, WLong size, WLong created, WLong modified) {
		Db d = db(h);
		if (d == null)
			return BAD_HANDLE;
		Rec r = at(live(d, "memo", "group", num(group)), index);
		if (r == null)
			return NOT_FOUND;
		put(id, r.id);
		put(size, r.s("text").length());
		return item(r, "text", null, icon, name, text, created, modified, null);
	}

	public static synchronized int getMemoById(WHandle h, WLong id, WLong group, WLong icon, WString name,
			WString text, WLong size, WLong created, WLong modified, WLong deleted) {
		Db d = db(h);
		if (d == null)
			return BAD_HANDLE;
		Rec r = byId(d, "memo", num(id));
		if (r == null)
			return NOT_FOUND;
		put(size, r.s("text").length());
		return item(r, "text", group, icon, name, text, created, modified, deleted);
	}

	// ------------------------------------------------------------------ identities, bank accounts, cards

	/** Identities (parent null), or an identity's bank accounts ("ba") or credit cards ("cc"). */
	public static synchronized int getEntryCount(String t, WHandle h, WLong parent, WLong count) {
		Db d = db(h);
		if (d == null)
			return BAD_HANDLE;
		put(count, (parent == null ? live(d, t) : live(d, t, "parent", num(parent))).size());
		return OK;
	}

	public static synchronized int getEntry(String t, WHandle h, WLong parent, WLong index, WLong id, WString name,
			WLong created, WLong modified) {
		Db d = db(h);
		if (d == null)
			return BAD_HANDLE;
		Rec r = at(parent == null ? live(d, t) : live(d, t, "parent", num(parent)), index);
		if (r == null)
			return NOT_FOUND;
		put(id, r.id);
		put(name, r.s("name"));
		times(r, created, modified, null);
		return OK;
	}

	public static synchronized int getEntryById(String t, WHandle h, WLong id, WLong parent, WString name,
			WLong created, WLong modified, WLong deleted) {
		Db d = db(h);
		if (d == null)
			return BAD_HANDLE;
		Rec r = byId(d, t, num(id));
		if (r == null)
			return NOT_FOUND;
		put(parent, r.l("parent"));
		put(name, r.s("name"));
		times(r, created, modified, deleted);
		return OK;
	}

	public static synchronized int createEntry(String t, WHandle h, WLong parent, WString name, WLong id) {
		Db d = db(h);
		if (d == null)
			return BAD_HANDLE;
		if (parent != null) {
			Rec p = byId(d, "ident", num(parent));
			if (p == null || p.deleted != 0)
				return NOT_FOUND;
			put(id, add(d, t, null, "parent", p.id, "name", name).id);
		} else {
			put(id, add(d, t, null, "name", name).id);
		}
		return write(d);
	}

	public static synchronized int modifyEntry(String t, WHandle h, WLong id, WString name) {
		Db d = db(h);
		if (d == null)
			return BAD_HANDLE;
		Rec r = byId(d, t, num(id));
		if (r == null)
			return NOT_FOUND;
		set(r, "name", name);
		return write(d);
	}

	/** Values of an identity ("ival"), a bank account ("baval") or a card ("ccval"), by key. */
	private static String parentOf(String t) {
		return t.equals("ival") ? "ident" : t.equals("baval") ? "ba" : "cc";
	}

	private static Rec value(Db d, String t, WLong parent, WLong key) {
		Rec p = byId(d, parentOf(t), num(parent));
		return p == null ? null : byGuid(d, t, p.guid + "/" + num(key));
	}

	public static synchronized int getValueCount(String t, WHandle h, WLong parent, WLong count) {
		Db d = db(h);
		if (d == null)
			return BAD_HANDLE;
		put(count, live(d, t, "parent", num(parent)).size());
		return OK;
	}

	public static synchronized int getValue(String t, WHandle h, WLong parent, WLong index, WLong key, WString value,
			WLong created, WLong modified) {
		Db d = db(h);
		if (d == null)
			return BAD_HANDLE;
		Rec r = at(live(d, t, "parent", num(parent)), index);
		if (r == null)
			return NOT_FOUND;
		put(key, r.l("key"));
		put(value, r.s("value"));
		times(r, created, modified, null);
		return OK;
	}

	/** Also answers a deleted value, with its deletion time. */
	public static synchronized int getValueById(String t, WHandle h, WLong parent, WLong key, WString value,
			WLong created, WLong modified, WLong deleted) {
		Db d = db(h);
		if (d == null)
			return BAD_HANDLE;
		Rec r = value(d, t, parent, key);
		if (r == null)
			return NOT_FOUND;
		put(value, r.s("value"));
		times(r, created, modified, deleted);
		return OK;
	}

	/** Creating a key that was deleted brings it back with the new value. */
	public static synchronized int createValue(String t, WHandle h, WLong parent, WLong key, WString value) {
		Db d = db(h);
		if (d == null)
			return BAD_HANDLE;
		Rec p = byId(d, parentOf(t), num(parent));
		if (p == null || p.deleted != 0)
			return NOT_FOUND;
		Rec r = byGuid(d, t, p.guid + "/" + num(key));
		if (r == null) {
			add(d, t, p.guid + "/" + num(key), "parent", p.id, "key", key, "value", value);
		} else {
			if (r.deleted == 0)
				return EXISTS;
			r.deleted = 0;
			set(r, "value", value);
		}
		return write(d);
	}

	public static synchronized int modifyValue(String t, WHandle h, WLong parent, WLong key, WString value) {
		Db d = db(h);
		if (d == null)
			return BAD_HANDLE;
		Rec r = value(d, t, parent, key);
		if (r == null || r.deleted != 0)
			return NOT_FOUND;
		set(r, "value", value);
		return write(d);
	}

	public static synchronized int deleteValue(String t, WHandle h, WLong parent, WLong key) {
		Db d = db(h);
		if (d == null)
			return BAD_HANDLE;
		Rec r = value(d, t, parent, key);
		if (r == null)
			return NOT_FOUND;
		delete(d, t, r);
		return write(d);
	}

	// ------------------------------------------------------------------ global external fields

	public static synchronized int createExternalField(WHandle h, WString key, WData data, WLong length, WLong id) {
		Db d = db(h);
		if (d == null)
			return BAD_HANDLE;
		byte[] b = data == null || data.getValue() == null ? new byte[0] : data.getValue().clone();
		Rec r = byGuid(d, "ext", "ext/" + str(key));
		if (r == null) {
			r = add(d, "ext", "ext/" + str(key), "key", key, "data", b);
		} else {
			if (r.deleted == 0)
				return EXISTS;
			r.deleted = 0;
			set(r, "data", b);
		}
		put(id, r.id);
		return write(d);
	}

	public static synchronized int getExternalFieldCount(WHandle h, WLong count) {
		Db d = db(h);
		if (d == null)
			return BAD_HANDLE;
		put(count, live(d, "ext").size());
		return OK;
	}

	private static int external(Rec r, WString key, WData data, WLong size, WLong created, WLong modified, WLong deleted) {
		byte[] b = r.f.get("data") instanceof byte[] ? (byte[]) r.f.get("data") : new byte[0];
		put(key, r.s("key"));
		put(size, b.length);
		if (data != null)
			data.setValue(b.clone());
		times(r, created, modified, deleted);
		return OK;
	}

	public static synchronized int getExternalField(WHandle h, WLong index, WLong id, WString key, WData data,
			WLong size, WLong created, WLong modified) {
		Db d = db(h);
		if (d == null)
			return BAD_HANDLE;
		Rec r = at(live(d, "ext"), index);
		if (r == null)
			return NOT_FOUND;
		put(id, r.id);
		return external(r, key, data, size, created, modified, null);
	}

	public static synchronized int getExternalFieldById(WHandle h, WLong id, WString key, WData data, WLong size,
			WLong created, WLong modified, WLong deleted) {
		Db d = db(h);
		if (d == null)
			return BAD_HANDLE;
		Rec r = byId(d, "ext", num(id));
		if (r == null)
			return NOT_FOUND;
		return external(r, key, data, size, created, modified, deleted);
	}

	// ------------------------------------------------------------------ role values

	private static SimpleDateFormat iso(String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		f.setLenient(false);
		return f;
	}

	public static int timeStampToRoleValue(WLong ticks, WString out) {
		put(out, iso("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(new java.util.Date(num(ticks) / 10000L - EPOCH_DIFF_MS)));
		return OK;
	}

	/** Reads what timeStampToRoleValue writes, a bare tick count, or a plain yyyy-MM-dd date. */
	public static int roleValueToTimeStamp(WString in, WLong out) {
		String s = str(in).trim();
		if (s.length() == 0)
			return BAD_ARG;
		if (s.matches("\\d+")) {
			put(out, Long.parseLong(s));
			return OK;
		}
		for (String pattern : new String[] { "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd" }) {
			try {
				put(out, (iso(pattern).parse(s).getTime() + EPOCH_DIFF_MS) * 10000L);
				return OK;
			} catch (Exception e) {
				// try the next form
			}
		}
		return BAD_ARG;
	}

	// ------------------------------------------------------------------ synchronisation

	/** The table a record field points into, or null for a plain value. */
	static String refTable(String t, String field) {
		if (field.equals("icon"))
			return "icon";
		if (field.equals("group"))
			return "grp";
		if (field.equals("login") || field.equals("acc"))
			return field;
		if (field.equals("parent"))
			return t.equals("grp") ? "grp" : t.endsWith("val") && !t.equals("ival") ? t.substring(0, 2) : "ident";
		return null;
	}

	/**
	 * Merges two vault files both ways: records are matched by guid and the later change (a
	 * deletion is a change) wins; ids stay each file's own. Each file keeps its users and
	 * passwords. 7 when either password is wrong.
	 */
	public static synchronized int synchronizeDatabases(WString path1, WString user1, WString password1,
			WString path2, WString user2, WString password2, Object fn, Object userData) {
		int[] rc = new int[1];
		Db a = acquire(str(path1), user1.getValue(), password1.getValue(), rc);
		if (a == null)
			return rc[0];
		Db b = acquire(str(path2), user2.getValue(), password2.getValue(), rc);
		if (b == null) {
			release(a);
			return rc[0];
		}
		try {
			if (a == b)
				return OK;
			boolean[] changed = new boolean[2];
			List<Object[]> copies = new ArrayList<Object[]>();
			for (int step = 0; step < TABLES.length; step++) {
				String t = TABLES[step];
				if (callback(fn, new WLong(1), new WLong(0), new WLong(step), new WLong(TABLES.length), new WLong(0),
						userData) != 0) {
					a.fingerprint = b.fingerprint = "";
					return ERR;
				}
				Map<String, Rec> ga = guids(a, t), gb = guids(b, t);
				TreeMap<String, Boolean> all = new TreeMap<String, Boolean>();
				for (String g : ga.keySet())
					all.put(g, true);
				for (String g : gb.keySet())
					all.put(g, true);
				for (String g : all.keySet()) {
					Rec ra = ga.get(g), rb = gb.get(g);
					if (rb == null || (ra != null && ra.modified > rb.modified)) {
						copies.add(new Object[] { t, a, ra, b, rb == null ? place(b, t, ra) : rb });
						changed[1] = true;
					} else if (ra == null || rb.modified > ra.modified) {
						copies.add(new Object[] { t, b, rb, a, ra == null ? place(a, t, rb) : ra });
						changed[0] = true;
					}
				}
			}
			for (Object[] c : copies)
				copy((String) c[0], (Db) c[1], (Rec) c[2], (Db) c[3], (Rec) c[4]);
			int r = OK;
			if (changed[0]) {
				a.lastModified = now();
				r = save(a);
			}
			if (changed[1] && r == OK) {
				b.lastModified = now();
				r = save(b);
			}
			return r;
		} finally {
			release(a);
			release(b);
		}
	}

	private static Map<String, Rec> guids(Db d, String t) {
		Map<String, Rec> m = new HashMap<String, Rec>();
		for (Rec r : table(d, t).values())
			m.put(r.guid, r);
		return m;
	}

	/** A new empty record in d under the guid of src, so references to it can be mapped. */
	private static Rec place(Db d, String t, Rec src) {
		Rec r = new Rec();
		long id = d.next.get(t);
		d.next.put(t, id + 1);
		r.id = id;
		r.guid = src.guid;
		table(d, t).put(id, r);
		return r;
	}

	/** Copies src (of from) over dst (of to), mapping each reference through the guid it names. */
	private static void copy(String t, Db from, Rec src, Db to, Rec dst) {
		dst.f.clear();
		for (Map.Entry<String, Object> e : src.f.entrySet()) {
			Object v = e.getValue();
			String ref = refTable(t, e.getKey());
			if (ref != null && v instanceof Long && (Long) v != 0) {
				Rec target = byId(from, ref, (Long) v);
				Rec mapped = target == null ? null : byGuid(to, ref, target.guid);
				v = mapped == null ? 0L : mapped.id;
			}
			dst.f.put(e.getKey(), v instanceof byte[] ? ((byte[]) v).clone() : v);
		}
		dst.created = src.created;
		dst.modified = src.modified;
		dst.deleted = src.deleted;
	}

	// ------------------------------------------------------------------ logging

	public static int registerLogHandler(String path, WLong level) {
		return OK;
	}

	public static int unregisterLogHandler() {
		return OK;
	}
}
