/*
 * Encrypts and decrypts data with AES in CBC mode with PKCS5 padding, using a key and IV both
 * derived from the fixed PASSWORD and salt plus a caller-supplied hmac string. The String methods
 * wrap the byte[] methods, turning ciphertext into uppercase hex and back. A value encrypted with
 * one hmac decrypts only with the same hmac.
 */
package ixririx.denpacho;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class HmacMD5 {

    private static final String PASSWORD = "PASSWORD_PLACEHOLDER";
    private static final String salt = "SALT_PLACEHOLDER";

    private static final String aesEncryptionAlgorithm = "AES";
    private static final String cipherTransformation = "AES/CBC/PKCS5Padding";
    private static final String characterEncoding = "UTF-8";

    public static String EncryptString( String plainString, String hmac )throws Exception {
        // Cipher text gonna be converted to hex string
        byte[] cryptoText = EncryptString(plainString.getBytes(), hmac);
        // Each byte becomes two uppercase hex digits, for example bytes 0x0A and 0xFF give "0AFF",
        // so the text is twice as long as the ciphertext.
        StringBuilder hexString = new StringBuilder(2 * cryptoText.length);
        for (byte b : cryptoText) {
            hexString.append(String.format("%02X", b));
        }
        return hexString.toString();
    }

    public static String DecryptString( String encryptedString, String hmac ) throws Exception {
        // Hex string gonna be converted to byte array
        byte[] bytes = new byte[encryptedString.length() / 2];
        // Parses two hex digits per byte; with an odd-length input the last digit is ignored, and
        // a pair that is not hex throws NumberFormatException.
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (Integer.parseInt(encryptedString.substring(2 * i, 2 * i + 2), 16));
        }
        byte[] decryptedText = DecryptString(bytes, hmac);
        // Decodes with the platform default charset, the same one plainString.getBytes() uses in
        // EncryptString.
        return new String(decryptedText);
    }

    public static byte[] EncryptString( byte[] plainBytes, String hmac ) throws Exception {

        // PBKDF2 with HMAC-SHA1, 1000 iterations and 384 bits gives 48 bytes: bytes 0 to 31 become
        // the AES-256 key and bytes 32 to 47 the IV, so a given password, salt and hmac always
        // give the same key and IV.
        PBEKeySpec pbKeySpec = new PBEKeySpec((PASSWORD + hmac).toCharArray(), salt.getBytes(), 1000, 384);
        SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        Key secretKey = secretKeyFactory.generateSecret(pbKeySpec);
        byte[] key = new byte[32], iv = new byte[16];
        System.arraycopy(secretKey.getEncoded(), 0, key, 0, 32);
        System.arraycopy(secretKey.getEncoded(), 32, iv, 0, 16);
        Cipher cipher = Cipher.getInstance(cipherTransformation);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, aesEncryptionAlgorithm),
                new IvParameterSpec(iv));
        return cipher.doFinal(plainBytes);
    }

    public static byte[] DecryptString( byte[] encryptedBytes, String hmac ) throws Exception {

        // Must derive exactly as EncryptString does; a change to the iterations, the length or the
        // split would stop existing ciphertext from decrypting.
        PBEKeySpec pbKeySpec = new PBEKeySpec((PASSWORD + hmac).toCharArray(), salt.getBytes(), 1000, 384);
        SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        Key secretKey = secretKeyFactory.generateSecret(pbKeySpec);
        byte[] key = new byte[32], iv = new byte[16];
        System.arraycopy(secretKey.getEncoded(), 0, key, 0, 32);
        System.arraycopy(secretKey.getEncoded(), 32, iv, 0, 16);
        Cipher cipher = Cipher.getInstance(cipherTransformation);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, aesEncryptionAlgorithm),
                new IvParameterSpec(iv));
        // A wrong hmac usually fails the padding check here and throws BadPaddingException.
        return cipher.doFinal(encryptedBytes);
    }
}
