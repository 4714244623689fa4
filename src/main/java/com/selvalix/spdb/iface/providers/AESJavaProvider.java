/*
 * Wraps AES encryption, password-based key derivation and random byte generation for callers that
 * pass values in holder objects, with results written back into those holders. Encrypt and decrypt
 * share one lazily created CBC cipher that is re-initialised on every call, which is why those
 * methods are synchronized. generateKey derives two extra keys from altered salts. One names a
 * shared-preferences entry, and the other encrypts the stored key inside that entry through the
 * ECB stream helpers, so a later call with the same password and salt reads the stored key back.
 * Instances come only from getInstance, which first deletes certain files and preference entries.
 */
package com.selvalix.spdb.iface.providers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.selvalix.spdb.iface.data.WData;
import com.selvalix.spdb.iface.data.WLong;
import com.selvalix.spdb.iface.data.WString;
import com.cyvatro.android.CyvaTroApp;
import com.cyvatro.android.misc.MiscMethods;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.jce.provider.BouncyCastleProvider;

/**
 * Every public operation returns 0 on success and reports failure by throwing, mostly a
 * RuntimeException with a numbered message that wraps the provider exception.
 */
@SuppressLint("GetInstance")
public class AESJavaProvider {

	private static final boolean DEBUG = false;

	/**
	 * Used only by getRandomData and set once in the constructor.
	 */
	private SecureRandom		random = null;
	/**
	 * Created on the first generateKey call and reused afterwards.
	 */
	private SecretKeyFactory 	factory = null;

	/**
	 * Shared by encryptData and decryptData; each call runs init before doFinal, so no state
	 * carries over between calls.
	 */
	protected Cipher cipher = null;

	static {
		// Registers the provider at the highest priority before any instance exists, so every
		// getInstance call naming "SC" can resolve.
		Security.insertProviderAt(new BouncyCastleProvider(), 1);
	}

	@SuppressLint("TrulyRandom")
	private AESJavaProvider() {
		try {
			// A failure here aborts construction, so every instance that exists has a non-null
			// generator.
			this.random =SecureRandom.getInstance("SHA1PRNG");
		}
		catch (Exception ex) {
			throw new RuntimeException("rand gen error");
		}
	}

	/**
	 * Deletes the two library files from the app-private "media" and "outdex" directories if
	 * present and drops their matching preference keys. Any exception is swallowed, so a failure
	 * never blocks getInstance.
	 */
	private static void clearOldBuilds(){
		try {
			// One editor collects both removals, and they are committed together at the end.
			SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(CyvaTroApp.getAppContext()).edit();
			ContextWrapper cw = new ContextWrapper(CyvaTroApp.getAppContext());
			{
				// getDir creates the directory if it does not exist yet, so this runs on a fresh
				// install too.
				File jarFile = new File(cw.getDir("media", Context.MODE_PRIVATE).getAbsolutePath(), "BouncyCastleLib.jar");
				if (jarFile.exists()) {
					jarFile.delete();
					edit = edit.remove("CRC_BC");
				}
			}
			{
				File dexFile = new File(cw.getDir("outdex", Context.MODE_PRIVATE).getAbsolutePath(), "BouncyCastleLib.dex");
				if (dexFile.exists()) {
					dexFile.delete();
					edit = edit.remove("CRC_BCDEX");
				}
			}
			{
				edit.commit();
			}
		} catch (Exception ex) { }
	}

	/**
	 * Returns a new instance on every call rather than a shared one, and repeats the cleanup each
	 * time.
	 */
	public static AESJavaProvider getInstance(){
		clearOldBuilds();

		return new AESJavaProvider();
	}

	public synchronized int encryptData(WData pKey, WData pPlainData, WData pInitVector, WData pEncryptedData) {

		if (pKey == null) throw new IllegalArgumentException();
		if (pKey.getValue() == null) throw new IllegalArgumentException();
		if (pKey.getValue().length == 0) throw new IllegalArgumentException();
		if (pInitVector == null) throw new IllegalArgumentException();
		if (pInitVector.getValue() == null) throw new IllegalArgumentException();
		if (pInitVector.getValue().length == 0) throw new IllegalArgumentException();
		if (pEncryptedData == null) throw new IllegalArgumentException();
		// A missing or empty plaintext gives an empty ciphertext and skips the cipher entirely, so
		// no padding block is produced.
		if (pPlainData == null || pPlainData.getValue() == null || pPlainData.getValue().length == 0) {
			pEncryptedData.setValue(new byte[0]);

			return 0;
		}

		if ( cipher == null ) {

			try {
				cipher = Cipher.getInstance( "AES/CBC/PKCS7Padding", "SC" );
			}
			catch (NoSuchAlgorithmException ex) {
				throw new RuntimeException ("Crypto error 3", ex );
			}
			catch (NoSuchPaddingException ex) {
				throw new RuntimeException ("Crypto error 4", ex);
			} catch (NoSuchProviderException e) {
				throw new RuntimeException ("Crypto error 4.1", e);
			}
		}

		// init cipher
		SecretKey secret = new SecretKeySpec( pKey.getValue(), "AES" );

		byte[] ivbytes = pInitVector.getValue();

		IvParameterSpec iv = new IvParameterSpec( ivbytes );

		byte[] plaintext = pPlainData.getValue();

		try {
			cipher.init( Cipher.ENCRYPT_MODE, secret, iv );
		}
		catch (InvalidKeyException ex) {
			throw new RuntimeException ("Crypto error 5", ex);
		}
		catch (InvalidAlgorithmParameterException ex) {
			throw new RuntimeException ("Crypto error 6", ex);
		}
		try {
			// PKCS7 padding always adds at least one byte, so 16 bytes of plaintext give 32 bytes
			// of ciphertext.
			byte[] ciphertext = cipher.doFinal( plaintext, 0, plaintext.length );
			pEncryptedData.setValue(ciphertext);
		}
		catch (BadPaddingException ex) {
			throw new RuntimeException ("Crypto error 7", ex);
		}
		catch (IllegalBlockSizeException ex) {
			throw new RuntimeException ("Crypto error 8", ex);
		}

		return 0;
	}

	public synchronized int decryptData(WData pKey, WData pEncryptedData, WData pInitVector, WData pPlainData) {

		if (pKey == null) throw new IllegalArgumentException();
		if (pKey.getValue() == null) throw new IllegalArgumentException();
		if (pKey.getValue().length == 0) throw new IllegalArgumentException();
		if (pInitVector == null) throw new IllegalArgumentException();
		if (pInitVector.getValue() == null) throw new IllegalArgumentException();
		if (pInitVector.getValue().length == 0) throw new IllegalArgumentException();
		if (pPlainData == null) throw new IllegalArgumentException();
		// An empty or missing ciphertext maps to an empty plaintext. This mirrors encryptData, so
		// an empty round trip works.
		if (pEncryptedData == null || pEncryptedData.getValue() == null || pEncryptedData.getValue().length == 0) {
			pPlainData.setValue(new byte[0]);

			return 0;
		}

		if ( cipher == null ) {

			try {
				cipher = Cipher.getInstance( "AES/CBC/PKCS7Padding", "SC" );
			}
			catch (NoSuchAlgorithmException ex) {
				throw new RuntimeException ("Crypto error 3", ex );
			}
			catch (NoSuchPaddingException ex) {
				throw new RuntimeException ("Crypto error 4", ex);
			} catch (NoSuchProviderException e) {
				throw new RuntimeException ("Crypto error 4.1", e);
			}
		}

		// init cipher
		SecretKey secret = new SecretKeySpec( pKey.getValue(), "AES" );

		byte[] ivbytes = pInitVector.getValue();

		IvParameterSpec iv = new IvParameterSpec( ivbytes );

		byte[] ciphertext = pEncryptedData.getValue();

		try {
			cipher.init( Cipher.DECRYPT_MODE, secret, iv );
		}
		catch (InvalidKeyException ex) {
			throw new RuntimeException ("Crypto error 5", ex);
		}
		catch (InvalidAlgorithmParameterException ex) {
			throw new RuntimeException ("Crypto error 6", ex);
		}
		try {
			// A wrong key, a wrong IV or damaged data usually shows up here as a padding failure
			// ("Crypto error 7"). A length that is not a multiple of 16 gives "Crypto error 8".
			byte[] plaintext = cipher.doFinal( ciphertext, 0, ciphertext.length );
			pPlainData.setValue(plaintext);
		}
		catch (BadPaddingException ex) {
			throw new RuntimeException ("Crypto error 7", ex);
		}
		catch (IllegalBlockSizeException ex) {
			throw new RuntimeException ("Crypto error 8", ex);
		}

		return 0;
	}

	/**
	 * Reads back the blocks written through getEncodedStream. With no padding, the input length
	 * must be a multiple of 16.
	 */
	private DataInputStream getDecodedStream(byte[] encodingKey, byte[] password) throws Exception {

		SecretKey key = new SecretKeySpec(encodingKey, "AES");
		Cipher c = Cipher.getInstance("AES/ECB/NoPadding", "SC");
		c.init(Cipher.DECRYPT_MODE, key);
		DataInputStream s = new DataInputStream(new CipherInputStream(new ByteArrayInputStream(password), c));
		return s;
	}

	/**
	 * Returns null if the cipher cannot be set up, because the exception is dropped. Callers must
	 * write whole 16-byte blocks, since NoPadding buffers any remainder.
	 */
	public DataOutputStream getEncodedStream(byte[] encodingKey, OutputStream os) throws IOException {

		DataOutputStream ret = null;
		try {

			SecretKey key = new SecretKeySpec(encodingKey, "AES");
			Cipher c = Cipher.getInstance("AES/ECB/NoPadding", "SC");
			c.init(Cipher.ENCRYPT_MODE, key);
			CipherOutputStream s = new CipherOutputStream(os, c);
			ret = new DataOutputStream(s);
		}
		catch (Exception ex) {
		}

		return ret;
	}

	// Generate encryption key from user's password
	public synchronized int generateKey(WString szPassword, WData pSalt, WData pKey) {

		// The factory is created before the arguments are checked, so even a call that is then
		// rejected leaves it initialised.
		if (factory == null) {

			try {

				factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1", Security.getProvider("SC"));
			}
			catch (NoSuchAlgorithmException ex) {
				throw new RuntimeException("Crypto error 1", ex);
			}
		}

		if (szPassword == null) throw new IllegalArgumentException();
		if (pSalt == null)throw new IllegalArgumentException();
		if (pKey == null) throw new IllegalArgumentException();

		if (pSalt.getValue() == null) throw new IllegalArgumentException();
		if (szPassword.getValue() == null) throw new IllegalArgumentException();
		if (szPassword.getValue().length() == 0) throw new IllegalArgumentException();
		if (pSalt.getValue().length == 0) throw new IllegalArgumentException();

		char[] password = szPassword.getChars();

		int i;
		byte[] salt = pSalt.getValue();

		byte[] saltOpen = new byte[salt.length];
		byte[] saltFind = new byte[salt.length];
		{

			int sum = 0;

			// Each byte except the last mixes with its successor. For salt {1,2,3}: saltOpen[0] =
			// 1^(2+78) = 81, saltFind[0] = 1^(2+65) = 66, and sum = 1+2 = 3, because the last byte
			// is never added.
			for (i=0; i<salt.length-1; i++) {

				saltOpen[i] = (byte) (salt[i] ^ (salt[i+1]+78));
				saltFind[i] = (byte) (salt[i] ^ (salt[i+1]+65));
				sum += Math.abs(salt[i]);
			}

			// The last position holds the sum's remainder. In the example, 3 % 98 = 3 and 3 % 104
			// = 3.
			saltOpen[salt.length-1] = (byte) (sum % 98);
			saltFind[salt.length-1] = (byte) (sum % 104);
		}

		PBEKeySpec specFind = new PBEKeySpec(password, saltFind, 10000, 256); // create key
		SecretKey keyFind;

		try {

			keyFind = factory.generateSecret(specFind);
		} catch (InvalidKeySpecException ex) {
			throw new RuntimeException("Crypto error 2", ex);
		}

		// The hex form of this key becomes the preference name, so the password and salt pick the
		// entry without being stored themselves.
		String spFind = MiscMethods.bytesToHex(keyFind.getEncoded());

		PBEKeySpec specOpen = new PBEKeySpec(password, saltOpen, 10000, 256); // create key
		SecretKey keyOpen;

		try {
			keyOpen = factory.generateSecret(specOpen);
		} catch (InvalidKeySpecException ex) {
			throw new RuntimeException("Crypto error 3", ex);
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CyvaTroApp.getAppContext());
		String spFound = prefs.getString("EPR_" + spFind, null);

		// An existing entry takes priority, and its stored bytes are returned instead of deriving
		// the key from the original salt.
		if (spFound != null) {

			try {

				DataInputStream dis = getDecodedStream(keyOpen.getEncoded(), MiscMethods.hexStringToByteArray(spFound));
				// The entry holds a 4-byte length followed by that many key bytes, which is the
				// layout written in the else branch below.
				int size = dis.readInt();
				byte[] sp10000pass = new byte[size];
				for (i = 0; i < size; i ++) {

					sp10000pass[i] = dis.readByte();
				}
				dis.close();
				pKey.setValue(sp10000pass);
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new RuntimeException("Crypto error 4", ex);
			}
		}
		else {
			// This derivation uses the unaltered salt, and its result is what callers get on the
			// first call.
			PBEKeySpec spec = new PBEKeySpec(password, salt, 10000, 256); // create key
			SecretKey tmp;

			try {
				tmp = factory.generateSecret(spec);
			} catch (InvalidKeySpecException ex) {
				throw new RuntimeException("Crypto error 5", ex);
			}
			pKey.setValue(tmp.getEncoded());

			byte[] tmpData = tmp.getEncoded();
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = getEncodedStream(keyOpen.getEncoded(), baos);
				dos.writeInt(tmpData.length);
				dos.write(tmpData, 0, tmpData.length);

				// Pads to the next multiple of 32, which also satisfies the 16-byte block size.
				// For a 32-byte key: 4 + 32 = 36 written, (36/32+1)*32 - 36 = 28 zeros, 64 bytes
				// in total. An exact multiple still gets a full extra 32 bytes.
				int added = (dos.size() / 32 + 1) * 32 - dos.size();
				for (int qq = 0; qq < added; qq++) {
					dos.writeByte(0);
				}
				// The buffer holds every encrypted block at this point because the padded length
				// is block-aligned, and the entry is committed synchronously.
				prefs.edit().putString("EPR_" + spFind, MiscMethods.bytesToHex(baos.toByteArray())).commit();
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new RuntimeException("Crypto error 6", ex);
			}
		}

		return 0;
	}

	public synchronized int getRandomData(WLong iBufferLength, WData pRandomDataBuffer){

		if (pRandomDataBuffer != null) {

			// A null length holder gives an empty buffer. A null output holder makes the call a
			// no-op. A negative length after the cast makes the allocation throw.
			byte[] buff = new byte[iBufferLength == null ? 0 : (int) iBufferLength.getValue()];
			random.nextBytes(buff);
			pRandomDataBuffer.setValue(buff);
		}

		return 0;
	}

	void logbytes(String name, byte[] values, int size) {

		int n;
		// A size of 0 means the whole array. Otherwise the output is capped at the array length,
		// so an oversize request cannot overrun it.
		if (size == 0) n = values.length;
		else n = Math.min(size, values.length);
		StringBuilder ret = new StringBuilder("[ "+ name +" ");
		for (int i = 0; i < n; i++){
			// Masking prints bytes as 0–255 instead of signed values.
			ret.append((values[i] & 0xFF) + ", ");
		}
		ret.append("]");

		Log.d("aesjavaprovider", ret.toString());
	}
}
