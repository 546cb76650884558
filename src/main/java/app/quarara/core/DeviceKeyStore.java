/*
 * Keeps a device identifier in private shared preferences, encrypted with an RSA key pair that
 * lives in the Android keystore under one fixed alias. saveDeviceId encrypts with the public key
 * from the alias's certificate and stores the Base64 text, and getDeviceId decodes that text and
 * decrypts it with the private key. Both paths go through getKeyStore, which creates the pair on
 * demand, so no setup call is needed first. The preference methods report failure as null or
 * false, while createKeyPair and encryptDeviceId let exceptions escape unchecked.
 */
package app.quarara.core;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

public final class DeviceKeyStore {
  @Nullable
  public static DeviceKeyStore instance;

  /**
   * Returns null when nothing has been saved, and also when Base64 decoding, key loading or
   * decryption throws, so callers cannot tell a missing id from an unreadable one.
   */
  @Nullable
  public synchronized String getDeviceId(@NonNull Application application) {
    final SharedPreferences sharedPreferences = application
        .getSharedPreferences("co.solvonix.quarara", Context.MODE_PRIVATE);
    final String encryptedDeviceId = sharedPreferences.getString("_quarara_device_id", null);
    if (encryptedDeviceId == null) {
      return null;
    }

    try {
      final byte[] encryptedBytes = Base64.decode(encryptedDeviceId.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
      final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      // getKeyStore may first replace a missing or incomplete pair; text encrypted under the
      // earlier pair then fails to decrypt here, and the method returns null.
      cipher.init(Cipher.DECRYPT_MODE, getPrivateKey(getKeyStore(application)));
      final byte[] decryptedBytes = cipher.doFinal(encryptedBytes);
      return new String(decryptedBytes, StandardCharsets.UTF_8);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Exceptions rethrown by encryptDeviceId are caught and become false; otherwise the result is
   * that of commit, which writes synchronously and replaces any value stored earlier under the
   * same key.
   */
  public synchronized boolean saveDeviceId(@NonNull Application application, @NonNull String deviceId) {
    try {
      final String encryptedDeviceId = encryptDeviceId(application, deviceId);
      final SharedPreferences sharedPreferences = application
          .getSharedPreferences("co.solvonix.quarara", Context.MODE_PRIVATE);
      final SharedPreferences.Editor editor = sharedPreferences.edit();
      editor.putString("_quarara_device_id", encryptedDeviceId);
      return editor.commit();
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * generateKeyPair itself writes the pair into the AndroidKeyStore, so its return value is not
   * kept. The certificate is valid from now until 1000 years ahead and has serial number 1.
   * Checked exceptions leave unchecked through sneakyThrow.
   */
  public synchronized void createKeyPair(@NonNull Context context) {
    try {
      final Calendar notBefore = Calendar.getInstance();
      final Calendar notAfter = Calendar.getInstance();
      notAfter.add(Calendar.YEAR, 1000);

      final KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
          .setAlias("co.solvonix.quarara")
          .setSubject(new X500Principal("CN=acme"))
          .setSerialNumber(BigInteger.ONE)
          .setStartDate(notBefore.getTime())
          .setEndDate(notAfter.getTime())
          .build();

      final KeyPairGenerator keyPairGenerator;
      keyPairGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
      keyPairGenerator.initialize(spec);
      keyPairGenerator.generateKeyPair();
    } catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    }
  }

  public synchronized KeyStore getKeyStore(@NonNull Context context)
      throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
    final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    // An AndroidKeyStore must be loaded, with a null parameter, before its entries can be read.
    keyStore.load(null);

    boolean pairExists = keyStore.containsAlias("co.solvonix.quarara");
    // An entry lacking either half, for example a private key with no certificate, is deleted so
    // that createKeyPair can write a complete pair under the same alias.
    if (pairExists) {
      final PrivateKey privateKey = getPrivateKey(keyStore);
      final PublicKey publicKey = getPublicKey(keyStore);
      if (privateKey == null || publicKey == null) {
        keyStore.deleteEntry("co.solvonix.quarara");
        pairExists = false;
      }
    }

    if (!pairExists) {
      createKeyPair(context);
    }

    return keyStore;
  }

  @Nullable
  public synchronized PrivateKey getPrivateKey(KeyStore keyStore)
      throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
    // The key is read with a null password; a missing entry, or a key that is not a PrivateKey,
    // gives null.
    final Key key = keyStore.getKey("co.solvonix.quarara", null);
    return key instanceof PrivateKey ? ((PrivateKey) key) : null;
  }

  @Nullable
  public synchronized PublicKey getPublicKey(KeyStore keyStore) throws KeyStoreException {
    // The public key is taken from the certificate stored under the alias; with no certificate the
    // result is null.
    final Certificate certificate = keyStore.getCertificate("co.solvonix.quarara");
    return certificate != null ? certificate.getPublicKey() : null;
  }

  // Encrypts the device id with the keystore's RSA public key and returns it Base64 encoded
  public String encryptDeviceId(@NonNull Context context, @NonNull String deviceId) {
    try {
      final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      final KeyStore keyStore = getKeyStore(context);
      cipher.init(Cipher.ENCRYPT_MODE, getPublicKey(keyStore));
      byte[] encryptedData = cipher.doFinal(deviceId.getBytes(StandardCharsets.UTF_8));
      return new String(Base64.encode(encryptedData, Base64.DEFAULT));
    } catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    }
  }

  // Rethrows any exception unchanged without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
    throw (T) throwable;
  }
}
