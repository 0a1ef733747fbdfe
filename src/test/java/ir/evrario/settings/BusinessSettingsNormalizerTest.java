/*
 * Feeds raw store details to BusinessSettingsNormalizer.normalize. It checks both the values it
 * returns and the ValidationError carried by the exception it throws. The cases pin the limits at
 * 80 characters for the name, 300 for the address and 20 digits for the phone.
 */
package ir.evrario.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import ir.evrario.settings.BusinessSettingsNormalizer.ValidationError;
import ir.evrario.settings.BusinessSettingsNormalizer.ValidationException;

import org.junit.Test;

/** The checks the store editor's details pass before they are saved. */
public class BusinessSettingsNormalizerTest {
    @Test
    public void trimsAndKeepsOnlyThePhonesDigitsAndLeadingPlus() {
        // Surrounding spaces are trimmed before the length check, so 3 + 300 + 1 characters still
        // pass at the 300 limit.
        String address = " ".repeat(3) + "a".repeat(300) + " ";
        BusinessSettings settings = BusinessSettingsNormalizer.normalize(
                "  " + "n".repeat(80) + " ", "+98 (912) 123-4567", address);
        assertEquals("n".repeat(80), settings.businessName);
        assertEquals("+989121234567", settings.sellerPhone);
        assertEquals("a".repeat(300), settings.sellerAddress);
        assertEquals("09121234567",
                BusinessSettingsNormalizer.normalize("", "۰۹۱۲ ۱۲۳ ٤٥٦٧", null).sellerPhone);
        // A plus that follows a parenthesis still counts as leading and is kept.
        assertEquals("+1", BusinessSettingsNormalizer.normalize("", "(+1", "").sellerPhone);
        BusinessSettings blank = BusinessSettingsNormalizer.normalize(null, "   ", "");
        assertEquals("", blank.businessName);
        assertEquals("", blank.sellerPhone);
        // Separators do not count toward the limit: 20 digits pass here, while 21 are rejected
        // below.
        assertEquals("1".repeat(20),
                BusinessSettingsNormalizer.normalize("", "11111-11111 11111-11111", "").sellerPhone);
    }

    @Test
    public void rejectsLongFieldsAndMalformedPhones() {
        // With both the name and the address too long, the address error is the one reported.
        assertRejected(ValidationError.ADDRESS_TOO_LONG, "n".repeat(81), "", "a".repeat(301));
        assertRejected(ValidationError.BUSINESS_NAME_TOO_LONG, "n".repeat(81), "", "");
        assertRejected(ValidationError.INVALID_PHONE, "", "0912abc", "");
        assertRejected(ValidationError.INVALID_PHONE, "", "1+2", "");
        // A blank phone becomes empty, but separators with no digit, or a lone plus, are rejected.
        assertRejected(ValidationError.INVALID_PHONE, "", "- ( )", "");
        assertRejected(ValidationError.INVALID_PHONE, "", "+", "");
        assertRejected(ValidationError.PHONE_TOO_LONG, "", "1".repeat(21), "");
    }

    private static void assertRejected(ValidationError expected, String name, String phone,
            String address) {
        try {
            BusinessSettingsNormalizer.normalize(name, phone, address);
            fail("Accepted " + phone);
        } catch (ValidationException rejected) {
            assertEquals(expected, rejected.error);
        }
    }
}
