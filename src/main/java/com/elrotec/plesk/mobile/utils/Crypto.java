/*
 * Encrypts and decrypts byte arrays with one AES key per app install, kept base64-encoded in a
 * private SharedPreferences file and loaded by a lazily created singleton. The first getInstance
 * creates the key if none is stored. If creating, saving or decoding it fails, the key stays null
 * and both encrypt and decrypt return their input unchanged. Other crypto errors are logged and
 * answered with badResult.
 */
package com.elrotec.plesk.mobile.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {
	static final String PREFERENCES_CRYPTO = "xxx";
	static final String PREFERENCE_CRYPTO_KEY = PREFERENCES_CRYPTO + ".key";

	/**
	 * A single shared empty array returned on failure, so callers can tell it apart from real
	 * output by identity.
	 */
	public static final byte[] badResult = new byte[0];
	private byte[] theKey;
	private static final byte mask[] = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * encrypt writes AES-GCM under a fresh IV of this length, put before the cipher text. Data
	 * stored before that used "AES" (ECB); decrypt still reads it.
	 */
	private static final int IV_LENGTH = 12;
	private static Crypto instance = null;

	private Crypto(Context context) {
		// retrieve the key (base64 since SharedPreferences needs ASCII strings)
		final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_CRYPTO, Context.MODE_PRIVATE);
		final String base64 = preferences.getString(PREFERENCE_CRYPTO_KEY, null);

		if (null == base64) {
			// generate the key and save it
			theKey = generateKey();
			if (null == theKey) {
				return;
			}
			String base64key = Base64.encodeBytes(theKey);
			final SharedPreferences.Editor editor = preferences.edit();
			editor.putString(PREFERENCE_CRYPTO_KEY, base64key);
			// commit() writes synchronously and reports success. If the key could not be saved it
			// is dropped, so nothing is encrypted under a key that would be gone on the next
			// start.
			if (!editor.commit()) {
				DLog.e(Crypto.class.getName(), "editor.commit() failed!!!");
				theKey = null;
				return;
			}
		} else {
			try {
				theKey = Base64.decode(base64);
			} catch (IOException e) {
				DLog.e(Crypto.class.getName(), e.getMessage(), e);
				theKey = null;
				return;
			}
		}

		// xor the stored key with a mask to get the key actually used
		int count = Math.min(theKey.length, mask.length);
		for (int i = 0; i < count; ++i) {
			theKey[i] ^= mask[i];
		}
	}

	public static Crypto getInstance(Context context) {
		if (null == instance) {
			instance = new Crypto(context);
		}
		return instance;
	}

	/**
	 * Clearing the instance makes the next getInstance read the key from preferences again, using
	 * the context it is given.
	 */
	public static void deleteInstance() {
		instance = null;
	}

	/**
	 * Returns the 16 raw bytes of a new 128-bit AES key, or null if the platform lacks AES or
	 * SHA1PRNG, which leaves the instance without a key.
	 */
	private static byte[] generateKey() {
		try {
			KeyGenerator keygen = KeyGenerator.getInstance("AES");
			SecureRandom rand = SecureRandom.getInstance("SHA1PRNG");
			keygen.init(128, rand);
			return keygen.generateKey().getEncoded();
		} catch (NoSuchAlgorithmException e) {
			DLog.e(Crypto.class.getName(), e.getMessage(), e);
			return null;
		}
	}

	public byte[] encrypt(byte[] data) {
		DLog.d(Crypto.class.getName(), "Encrypting: " + new String(data));
		if (null == theKey) {
			return data;
		}
		try {
			SecretKeySpec skeySpec = new SecretKeySpec(theKey, "AES");
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new GCMParameterSpec(128, iv));
			byte[] sealed = cipher.doFinal(data);

			// The output is the IV followed by the cipher text with the 16-byte GCM tag appended.
			// For example, 5 input bytes give 12 + 5 + 16 = 33 bytes. decrypt relies on this
			// layout.
			return ByteBuffer.allocate(IV_LENGTH + sealed.length).put(iv).put(sealed).array();
		} catch (InvalidAlgorithmParameterException e) {
			DLog.e(Crypto.class.getName(), e.getMessage(), e);
		} catch (NoSuchAlgorithmException e) {
			DLog.e(Crypto.class.getName(), e.getMessage(), e);
		} catch (NoSuchPaddingException e) {
			DLog.e(Crypto.class.getName(), e.getMessage(), e);
		} catch (InvalidKeyException e) {
			DLog.e(Crypto.class.getName(), e.getMessage(), e);
		} catch (BadPaddingException e) {
			DLog.e(Crypto.class.getName(), e.getMessage(), e);
		} catch (IllegalBlockSizeException e) {
			DLog.e(Crypto.class.getName(), e.getMessage(), e);
		}
		return badResult;
	}

	public byte[] decrypt(byte[] data) {
		if (null == theKey) {
			return data;
		}
		try {
			SecretKeySpec skeySpec = new SecretKeySpec(theKey, "AES");
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			byte[] rawData;
			try {
				// The IV is read back from the first IV_LENGTH bytes. Input too short to hold it,
				// or whose tag does not verify, throws here and drops to the older form below.
				cipher.init(Cipher.DECRYPT_MODE, skeySpec, new GCMParameterSpec(128, data, 0, IV_LENGTH));
				rawData = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
			} catch (GeneralSecurityException | IllegalArgumentException e) {
				// stored before GCM, in the "AES" (ECB) form
				cipher = Cipher.getInstance("AES");
				cipher.init(Cipher.DECRYPT_MODE, skeySpec);
				// Errors from this fallback reach the outer catches and yield badResult.
				rawData = cipher.doFinal(data);
			}

			DLog.d(Crypto.class.getName(), "Decrypted:  " + new String(rawData));

			return rawData;
		} catch (IllegalBlockSizeException e) {
			DLog.e(Crypto.class.getName(), e.getMessage(), e);
		} catch (BadPaddingException e) {
			DLog.e(Crypto.class.getName(), e.getMessage(), e);
		} catch (InvalidKeyException e) {
			DLog.e(Crypto.class.getName(), e.getMessage(), e);
		} catch (NoSuchAlgorithmException e) {
			DLog.e(Crypto.class.getName(), e.getMessage(), e);
		} catch (NoSuchPaddingException e) {
			DLog.e(Crypto.class.getName(), e.getMessage(), e);
		}
		return badResult;
	}
}
