/*
 * Converts backup documents to and from JSON text and protects them with a SHA-256 digest. Writing
 * validates the document, builds a payload object with a fixed key order, hashes its compact
 * canonical form, then attaches an integrity object holding that digest and emits pretty-printed
 * JSON with a trailing newline. Reading parses the JSON strictly into a BackupDocument and runs
 * the validator. It then rebuilds the payload from the parsed data and hands that digest to
 * BackupValidator.validateIntegrity, so the digest never covers the integrity object or layout
 * whitespace. On both paths, databaseVersion decides which optional columns appear. Malformed or
 * inconsistent input is reported as BackupValidationException.
 */
package ir.evrario.backup;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public final class BackupSerializer {
    /**
     * Compact form whose UTF-8 bytes are hashed. HTML escaping is off, so characters such as < or
     * & are hashed literally. Nulls are kept, so nullable fields stay present as explicit null
     * members, which the parser requires.
     */
    private static final Gson CANONICAL_GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    /**
     * Same settings plus indentation, used only for the written file. The extra whitespace does
     * not affect verification, because the digest is recomputed from parsed data rather than from
     * the file bytes.
     */
    private static final Gson OUTPUT_GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls()
            .setPrettyPrinting().create();
    /**
     * Exact integer literal: an optional minus sign and no leading zeros, fraction or exponent. So
     * 42 and -7 pass, while 42.0, 4.2e1 and 007 are rejected.
     */
    private static final String INTEGER_PATTERN = "-?(0|[1-9][0-9]*)";

    /**
     * The digest is computed before the integrity member is added, so it covers only the payload
     * fields. The returned text ends with a newline.
     */
    public String serialize(BackupDocument document) {
        BackupValidator.validate(document);
        JsonObject payload = buildPayload(document);
        addIntegrity(payload);
        return OUTPUT_GSON.toJson(payload) + "\n";
    }

    /**
     * Streams the same output as serialize into the caller's stream and returns the hex digest
     * that was embedded.
     */
    String writeUtf8(BackupDocument document, OutputStream output) throws IOException {
        BackupValidator.validate(document);
        JsonObject payload = buildPayload(document);
        String digest = addIntegrity(payload);
        // The writer is flushed but never closed, so the caller keeps ownership of the stream and
        // must close it.
        OutputStreamWriter writer = new OutputStreamWriter(output, StandardCharsets.UTF_8);
        try {
            OUTPUT_GSON.toJson(payload, writer);
            writer.write('\n');
            writer.flush();
            return digest;
        } catch (JsonIOException exception) {
            // Gson wraps writer failures in JsonIOException. The underlying IOException is
            // rethrown so callers see the checked I/O error this method declares.
            if (exception.getCause() instanceof IOException) {
                throw (IOException) exception.getCause();
            }
            throw exception;
        }
    }

    /**
     * UTF-8 bytes of serialize's text, including the trailing newline.
     */
    public byte[] serializeUtf8(BackupDocument document) {
        return serialize(document).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Bytes are decoded as UTF-8. Invalid sequences become replacement characters rather than
     * raising an error.
     */
    public BackupDocument parseAndValidate(byte[] utf8BackupBytes) {
        if (utf8BackupBytes == null) {
            throw new BackupValidationException("Backup bytes are missing.");
        }
        return parseAndValidate(new String(utf8BackupBytes, StandardCharsets.UTF_8));
    }

    /**
     * Order matters: the structure is parsed first, then validated, then the integrity check
     * recomputes the digest from the parsed document, which is validated once more before hashing.
     */
    public BackupDocument parseAndValidate(String json) {
        try {
            JsonElement rootElement = JsonParser.parseString(json);
            if (!rootElement.isJsonObject()) {
                throw new BackupValidationException("Backup root must be a JSON object.");
            }
            BackupDocument document = parseDocument(rootElement.getAsJsonObject());
            BackupValidator.validate(document);
            // The digest comes from the re-serialized payload, so the check holds only if parsing
            // and buildPayload agree field for field for the document's databaseVersion.
            BackupValidator.validateIntegrity(document, calculatePayloadSha256(document));
            return document;
        } catch (BackupValidationException exception) {
            throw exception;
        } catch (JsonParseException | NumberFormatException exception) {
            throw new BackupValidationException(BackupValidationException.Reason.MALFORMED_JSON,
                    "Backup JSON is malformed.", exception);
        }
    }

    /**
     * Digest of the payload without the integrity member, equal to what serialize embeds for the
     * same document.
     */
    public String calculatePayloadSha256(BackupDocument document) {
        BackupValidator.validate(document);
        return checksum(buildPayload(document));
    }

    /**
     * Same digest, but computed as if the document had been exported at the given time. The
     * document itself is not changed.
     */
    public String calculatePayloadSha256At(BackupDocument document, long exportedAtEpochMillis) {
        BackupValidator.validate(document);
        JsonObject payload = buildPayload(document);
        // addProperty on an existing key replaces the value taken from the document; every other
        // member stays as built.
        payload.addProperty("exportedAtEpochMillis", exportedAtEpochMillis);
        return checksum(payload);
    }

    /**
     * Mutates the payload. The digest is taken first and the integrity member is appended
     * afterwards, so the checksum never includes itself.
     */
    private String addIntegrity(JsonObject payload) {
        String digest = checksum(payload);
        payload.add("integrity", integrityJson(new BackupDocument.Integrity(
                "SHA-256", digest)));
        return digest;
    }

    // Streams the canonical JSON straight into the digest instead of building a byte array.
    private String checksum(JsonObject payload) {
        MessageDigest digest = BackupIntegrity.newSha256();
        // Adapter that feeds every written byte into the digest. Both write overloads forward to
        // update, since the encoder may hand over single bytes or whole chunks.
        OutputStream digestStream = new OutputStream() {
            @Override public void write(int value) { digest.update((byte) value); }
            @Override public void write(byte[] bytes, int offset, int length) { digest.update(bytes, offset, length); }
        };
        OutputStreamWriter writer = new OutputStreamWriter(digestStream, StandardCharsets.UTF_8);
        CANONICAL_GSON.toJson(payload, writer);
        try {
            // Flushing forces the encoder to push its buffered bytes into the digest; without it
            // the hash would miss the tail of the JSON. The adapter never throws, but the writer
            // declares IOException.
            writer.flush();
        } catch (IOException exception) {
            throw new IllegalStateException("Could not calculate backup checksum.", exception);
        }
        return BackupIntegrity.hex(digest.digest());
    }

    /**
     * Exposes the exact bytes that the digest covers, without the integrity member.
     */
    public byte[] canonicalPayloadUtf8(BackupDocument document) {
        BackupValidator.validate(document);
        return canonicalPayloadUtf8(buildPayload(document));
    }

    private byte[] canonicalPayloadUtf8(JsonObject payload) {
        return CANONICAL_GSON.toJson(payload).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Key order here fixes the canonical byte sequence and therefore the digest. Reordering or
     * renaming any property changes every checksum, so previously written files would no longer
     * match on verification.
     */
    private JsonObject buildPayload(BackupDocument document) {
        JsonObject json = new JsonObject();
        json.addProperty("format", document.format);
        json.addProperty("formatVersion", document.formatVersion);
        json.addProperty("appVersion", document.appVersion);
        json.addProperty("databaseVersion", document.databaseVersion);
        json.addProperty("exportedAtEpochMillis", document.exportedAtEpochMillis);
        json.addProperty("currency", document.currency);
        json.add("counts", countsJson(document.counts));
        // Version-gated sections receive databaseVersion, so each column is emitted only from the
        // version at which the matching parser reads it.
        json.add("sellerSettings", sellerSettingsJson(document.sellerSettings, document.databaseVersion));
        json.add("customers", customersJson(document.customers, document.databaseVersion));
        json.add("sales", salesJson(document.sales, document.databaseVersion));
        json.add("saleItems", saleItemsJson(document.saleItems));
        json.add("payments", paymentsJson(document.payments, document.databaseVersion));
        return json;
    }

    private JsonObject countsJson(BackupDocument.Counts counts) {
        JsonObject json = new JsonObject();
        json.addProperty("customers", counts.customers);
        json.addProperty("sales", counts.sales);
        json.addProperty("saleItems", counts.saleItems);
        json.addProperty("payments", counts.payments);
        return json;
    }

    private JsonObject sellerSettingsJson(BackupDocument.SellerSettings settings, int databaseVersion) {
        JsonObject json = new JsonObject();
        json.addProperty("sellerName", settings.sellerName);
        json.addProperty("sellerPhone", settings.sellerPhone);
        // Below version 6 the address key is omitted entirely, and the parser fills it with an
        // empty string.
        if (databaseVersion >= 6) json.addProperty("sellerAddress", settings.sellerAddress);
        return json;
    }

    private JsonArray customersJson(List<BackupDocument.Customer> values, int databaseVersion) {
        JsonArray array = new JsonArray();
        for (BackupDocument.Customer value : values) {
            JsonObject json = new JsonObject();
            json.addProperty("id", value.id);
            json.addProperty("customerCode", value.customerCode);
            json.addProperty("name", value.name);
            addNullableString(json, "phone", value.phone);
            addNullableString(json, "note", value.note);
            json.addProperty("createdAt", value.createdAt);
            json.addProperty("updatedAt", value.updatedAt);
            // Carry-in fields start at version 8. For example, a version 7 document writes no
            // address, opening balance or opening date, and parseCustomers rejects them if
            // present.
            if (databaseVersion >= 8) {
                addNullableString(json, "address", value.address);
                json.addProperty("openingBalanceRial", value.openingBalanceRial);
                addNullableLong(json, "openingRecordedAt", value.openingRecordedAt);
            }
            array.add(json);
        }
        return array;
    }

    private JsonArray salesJson(List<BackupDocument.Sale> values, int databaseVersion) {
        JsonArray array = new JsonArray();
        for (BackupDocument.Sale value : values) {
            JsonObject json = new JsonObject();
            json.addProperty("id", value.id);
            json.addProperty("customerId", value.customerId);
            json.addProperty("invoiceNumber", value.invoiceNumber);
            json.addProperty("saleDate", value.saleDate);
            json.addProperty("totalAmountRial", value.totalAmountRial);
            addNullableLong(json, "previousBalanceRial", value.previousBalanceRial);
            addNullableLong(json, "balanceAfterSaleRial", value.balanceAfterSaleRial);
            // Gates by version: cancelledAt from 5, cancellationReason from 7, invoiceDiscountRial
            // from 9. A version 6 sale therefore carries cancelledAt but neither of the later two.
            if (databaseVersion >= 5) {
                addNullableLong(json, "cancelledAt", value.cancelledAt);
            }
            addNullableString(json, "note", value.note);
            json.addProperty("createdAt", value.createdAt);
            json.addProperty("updatedAt", value.updatedAt);
            if (databaseVersion >= 7) {
                addNullableString(json, "cancellationReason", value.cancellationReason);
            }
            if (databaseVersion >= 9) json.addProperty("invoiceDiscountRial", value.invoiceDiscountRial);
            array.add(json);
        }
        return array;
    }

    private JsonArray saleItemsJson(List<BackupDocument.SaleItem> values) {
        JsonArray array = new JsonArray();
        for (BackupDocument.SaleItem value : values) {
            JsonObject json = new JsonObject();
            json.addProperty("id", value.id);
            json.addProperty("saleId", value.saleId);
            json.addProperty("description", value.description);
            json.addProperty("quantity", value.quantity);
            json.addProperty("unitPriceRial", value.unitPriceRial);
            json.addProperty("amountRial", value.amountRial);
            json.addProperty("createdAt", value.createdAt);
            json.addProperty("updatedAt", value.updatedAt);
            array.add(json);
        }
        return array;
    }

    private JsonArray paymentsJson(List<BackupDocument.Payment> values, int databaseVersion) {
        JsonArray array = new JsonArray();
        for (BackupDocument.Payment value : values) {
            JsonObject json = new JsonObject();
            json.addProperty("id", value.id);
            json.addProperty("customerId", value.customerId);
            addNullableLong(json, "saleId", value.saleId);
            json.addProperty("amountRial", value.amountRial);
            json.addProperty("paymentDate", value.paymentDate);
            addNullableString(json, "note", value.note);
            json.addProperty("createdAt", value.createdAt);
            json.addProperty("updatedAt", value.updatedAt);
            // paymentMethod starts at version 6, matching the check in parsePayments.
            if (databaseVersion >= 6) {
                addNullableString(json, "paymentMethod", value.paymentMethod);
            }
            array.add(json);
        }
        return array;
    }

    private JsonObject integrityJson(BackupDocument.Integrity integrity) {
        JsonObject json = new JsonObject();
        json.addProperty("algorithm", integrity.algorithm);
        json.addProperty("payloadSha256", integrity.payloadSha256);
        return json;
    }

    /**
     * Writes an explicit JSON null instead of omitting the key, because nullableLong requires the
     * key to exist.
     */
    private void addNullableLong(JsonObject json, String name, Long value) {
        if (value == null) {
            json.add(name, JsonNull.INSTANCE);
        } else {
            json.addProperty(name, value);
        }
    }

    /**
     * Same rule as addNullableLong: the key is always present, holding either null or the string.
     */
    private void addNullableString(JsonObject json, String name, String value) {
        if (value == null) {
            json.add(name, JsonNull.INSTANCE);
        } else {
            json.addProperty(name, value);
        }
    }

    /**
     * Reads counts and databaseVersion before anything version-dependent, since the seller,
     * customer, sale and payment readers all branch on that version. Keys not named here are
     * ignored.
     */
    private BackupDocument parseDocument(JsonObject root) {
        JsonObject countsObject = requiredObject(root, "counts");
        BackupDocument.Counts counts = new BackupDocument.Counts(
                requiredInt(countsObject, "customers"),
                requiredInt(countsObject, "sales"),
                requiredInt(countsObject, "saleItems"),
                requiredInt(countsObject, "payments"));
        int databaseVersion = requiredInt(root, "databaseVersion");
        JsonObject sellerObject = requiredObject(root, "sellerSettings");
        // A field the serializer never writes for this version is rejected rather than dropped.
        // For versions below 6 the address becomes an empty string.
        if (databaseVersion < 6 && sellerObject.has("sellerAddress")) {
            throw new BackupValidationException("Address metadata requires database6");
        }
        BackupDocument.SellerSettings seller = new BackupDocument.SellerSettings(
                requiredString(sellerObject, "sellerName"),
                requiredString(sellerObject, "sellerPhone"),
                databaseVersion >= 6 ? requiredString(sellerObject, "sellerAddress") : "");
        return new BackupDocument(
                requiredString(root, "format"),
                requiredInt(root, "formatVersion"),
                requiredString(root, "appVersion"),
                databaseVersion,
                requiredLong(root, "exportedAtEpochMillis"),
                requiredString(root, "currency"),
                counts,
                seller,
                parseCustomers(requiredArray(root, "customers"), databaseVersion),
                parseSales(requiredArray(root, "sales"), databaseVersion),
                parseSaleItems(requiredArray(root, "saleItems")),
                parsePayments(requiredArray(root, "payments"), databaseVersion),
                parseIntegrity(requiredObject(root, "integrity")));
    }

    private List<BackupDocument.Customer> parseCustomers(JsonArray values, int databaseVersion) {
        List<BackupDocument.Customer> result = new ArrayList<>();
        for (JsonElement value : values) {
            JsonObject json = requireArrayObject(value, "customers");
            // Any carry-in key in a file below version 8 is an error.
            if (databaseVersion < 8 && (json.has("address") || json.has("openingBalanceRial")
                    || json.has("openingRecordedAt"))) {
                throw new BackupValidationException("Customer carry-in metadata requires database8");
            }
            // From version 8 the address and opening date may be null, but the opening balance
            // must be an integer. Older files get null, 0 and null.
            result.add(new BackupDocument.Customer(
                    requiredLong(json, "id"),
                    requiredString(json, "customerCode"),
                    requiredString(json, "name"),
                    nullableString(json, "phone"),
                    nullableString(json, "note"),
                    requiredLong(json, "createdAt"),
                    requiredLong(json, "updatedAt"),
                    databaseVersion >= 8 ? nullableString(json, "address") : null,
                    databaseVersion >= 8 ? requiredLong(json, "openingBalanceRial") : 0L,
                    databaseVersion >= 8 ? nullableLong(json, "openingRecordedAt") : null));
        }
        return result;
    }

    private List<BackupDocument.Sale> parseSales(JsonArray values, int databaseVersion) {
        List<BackupDocument.Sale> result = new ArrayList<>();
        for (JsonElement value : values) {
            JsonObject json = requireArrayObject(value, "sales");
            // cancellationReason needs version 7 and invoiceDiscountRial needs version 9. A
            // cancelledAt key below version 5 is not rejected but is never read, so the sale gets
            // null.
            if (databaseVersion < 7 && json.has("cancellationReason")) {
                throw new BackupValidationException("Cancellation reason requires database7");
            }
            if (databaseVersion < 9 && json.has("invoiceDiscountRial")) {
                throw new BackupValidationException("Invoice discounts require database version 9.");
            }
            result.add(new BackupDocument.Sale(
                    requiredLong(json, "id"),
                    requiredLong(json, "customerId"),
                    requiredString(json, "invoiceNumber"),
                    requiredLong(json, "saleDate"),
                    requiredLong(json, "totalAmountRial"),
                    nullableLong(json, "previousBalanceRial"),
                    nullableLong(json, "balanceAfterSaleRial"),
                    databaseVersion >= 5 ? nullableLong(json, "cancelledAt") : null,
                    nullableString(json, "note"),
                    requiredLong(json, "createdAt"),
                    requiredLong(json, "updatedAt"),
                    databaseVersion >= 7 ? nullableString(json, "cancellationReason") : null,
                    databaseVersion >= 9 ? requiredLong(json, "invoiceDiscountRial") : 0L));
        }
        return result;
    }

    private List<BackupDocument.SaleItem> parseSaleItems(JsonArray values) {
        List<BackupDocument.SaleItem> result = new ArrayList<>();
        for (JsonElement value : values) {
            JsonObject json = requireArrayObject(value, "saleItems");
            result.add(new BackupDocument.SaleItem(
                    requiredLong(json, "id"),
                    requiredLong(json, "saleId"),
                    requiredString(json, "description"),
                    requiredLong(json, "quantity"),
                    requiredLong(json, "unitPriceRial"),
                    requiredLong(json, "amountRial"),
                    requiredLong(json, "createdAt"),
                    requiredLong(json, "updatedAt")));
        }
        return result;
    }

    private List<BackupDocument.Payment> parsePayments(JsonArray values, int databaseVersion) {
        List<BackupDocument.Payment> result = new ArrayList<>();
        for (JsonElement value : values) {
            JsonObject json = requireArrayObject(value, "payments");
            // Below version 6 paymentMethod must be absent, and the payment gets null.
            if (databaseVersion < 6 && json.has("paymentMethod")) {
                throw new BackupValidationException("Method metadata requires database6");
            }
            result.add(new BackupDocument.Payment(
                    requiredLong(json, "id"),
                    requiredLong(json, "customerId"),
                    nullableLong(json, "saleId"),
                    requiredLong(json, "amountRial"),
                    requiredLong(json, "paymentDate"),
                    nullableString(json, "note"),
                    requiredLong(json, "createdAt"),
                    requiredLong(json, "updatedAt"),
                    databaseVersion >= 6 ? nullableString(json, "paymentMethod") : null));
        }
        return result;
    }

    /**
     * Only the stored algorithm name and digest text are read here. They travel in the document to
     * BackupValidator.validateIntegrity.
     */
    private BackupDocument.Integrity parseIntegrity(JsonObject json) {
        return new BackupDocument.Integrity(
                requiredString(json, "algorithm"),
                requiredString(json, "payloadSha256"));
    }

    private JsonObject requiredObject(JsonObject parent, String name) {
        JsonElement element = requiredElement(parent, name);
        if (!element.isJsonObject()) {
            throw new BackupValidationException(name + " must be an object.");
        }
        return element.getAsJsonObject();
    }

    private JsonArray requiredArray(JsonObject parent, String name) {
        JsonElement element = requiredElement(parent, name);
        if (!element.isJsonArray()) {
            throw new BackupValidationException(name + " must be an array.");
        }
        return element.getAsJsonArray();
    }

    /**
     * Every array element must be a JSON object. A null element or a bare number fails, with the
     * array's name in the message.
     */
    private JsonObject requireArrayObject(JsonElement element, String arrayName) {
        if (element == null || !element.isJsonObject()) {
            throw new BackupValidationException(arrayName + " must contain objects.");
        }
        return element.getAsJsonObject();
    }

    private String requiredString(JsonObject parent, String name) {
        JsonElement element = requiredElement(parent, name);
        // Only real JSON strings are accepted. Numbers or booleans, which getAsString would
        // convert, are rejected, and so is an explicit null.
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            throw new BackupValidationException(name + " must be a string.");
        }
        return element.getAsString();
    }

    private String nullableString(JsonObject parent, String name) {
        JsonElement element = requiredElement(parent, name);
        // The key must still be present. Only an explicit null yields null, while an absent key
        // fails as missing.
        if (element.isJsonNull()) return null;
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            throw new BackupValidationException(name + " must be a string or null.");
        }
        return element.getAsString();
    }

    private int requiredInt(JsonObject parent, String name) {
        long value = requiredLong(parent, name);
        // The range is checked on the long value. For example, 3000000000 parses as a long but
        // fails here instead of wrapping to a negative int.
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw new BackupValidationException(name + " is outside the integer range.");
        }
        return (int) value;
    }

    private long requiredLong(JsonObject parent, String name) {
        JsonElement element = requiredElement(parent, name);
        if (!element.isJsonPrimitive()) {
            throw new BackupValidationException(name + " must be an integer.");
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        // getAsString returns the number's text as written, so the pattern sees 1.0 or 1e3 and
        // rejects them instead of converting them silently.
        if (!primitive.isNumber() || !primitive.getAsString().matches(INTEGER_PATTERN)) {
            throw new BackupValidationException(name + " must be an exact integer.");
        }
        return Long.parseLong(primitive.getAsString());
    }

    private Long nullableLong(JsonObject parent, String name) {
        JsonElement element = requiredElement(parent, name);
        if (element.isJsonNull()) return null;
        // Non-null values go through the full integer checks of requiredLong, which looks the key
        // up again.
        return requiredLong(parent, name);
    }

    private JsonElement requiredElement(JsonObject parent, String name) {
        // has is true for a key whose value is JSON null, so each caller decides separately
        // whether null is allowed.
        if (!parent.has(name)) {
            throw new BackupValidationException(name + " is missing.");
        }
        return parent.get(name);
    }
}
