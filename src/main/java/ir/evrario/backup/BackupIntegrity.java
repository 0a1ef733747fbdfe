package ir.evrario.backup;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** SHA-256 digest and lowercase hex text used for a backup's payload checksum. */
public final class BackupIntegrity {
    private BackupIntegrity() {
    }

    public static MessageDigest newSha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            // SHA-256 is a required MessageDigest algorithm, so this is not expected in practice.
            throw new IllegalStateException(error);
        }
    }

    /** Two lowercase hex digits per byte, the form BackupValidator.validateIntegrity accepts. */
    public static String hex(byte[] digest) {
        char[] digits = "0123456789abcdef".toCharArray();
        StringBuilder hex = new StringBuilder(digest.length * 2);
        for (byte value : digest) {
            hex.append(digits[(value >> 4) & 0xf]).append(digits[value & 0xf]);
        }
        return hex.toString();
    }
}
