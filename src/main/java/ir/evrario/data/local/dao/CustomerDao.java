/*
 * Room data access for customers: inserts, lookups by id or code, name-ordered listing and search,
 * and transactional default methods that validate input before writing. Contact edits are
 * optimistic: the stored row is compared with the caller's last-seen copy, and the UPDATE is
 * guarded by code and updated_at. Imports reuse a row with the same code only when its values
 * agree. Full updates refuse to change the opening balance fields.
 */
package ir.evrario.data.local.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Transaction;
import androidx.room.Update;

import ir.evrario.data.local.entity.CustomerEntity;
import ir.evrario.domain.customer.CustomerCreation;
import ir.evrario.domain.customer.CustomerEditException;
import ir.evrario.domain.customer.OpeningBalance;

@Dao
public interface CustomerDao {
    @Insert
    long insert(CustomerEntity customer);

    @Query("SELECT * FROM customers ORDER BY name COLLATE NOCASE ASC")
    java.util.List<CustomerEntity> listCustomers();

    /**
     * Returns null when no row has this code; LIMIT 1 returns at most one row.
     */
    @Query("SELECT * FROM customers WHERE customer_code = :customerCode LIMIT 1")
    CustomerEntity getByCode(String customerCode);
    @Query("SELECT * FROM customers WHERE id = :id LIMIT 1")
    CustomerEntity getById(long id);
    @Update
    int updateMetadataRow(CustomerEntity customer);
    // Optimistic update: only touches the row while its code and last update time still match.
    @Query("UPDATE customers SET name=:name, phone=:phone, address=:address, note=:note, updated_at=:updatedAt WHERE id=:id AND customer_code=:customerCode AND updated_at=:expectedUpdatedAt")
    int updateContactFields(long id, String customerCode, long expectedUpdatedAt, String name, String phone, String address, String note, long updatedAt);
    /**
     * Inputs are normalized before any lookup, so an invalid name throws before reading. If the
     * normalized values already equal the stored row, the id is returned without writing, even
     * when the caller's copy is stale. Otherwise any stored difference from expected raises
     * CHANGED, as does a guarded UPDATE that touches other than one row.
     */
    @Transaction
    default long editContactMetadata(CustomerEntity expected, String name, String phone, String address, String note, long now) {
        if (expected==null || expected.id<=0 || now<=0) throw new IllegalArgumentException("Customer edit identity/time required");
        String newName=CustomerCreation.requiredName(name), newPhone=CustomerCreation.optional(phone), newAddress=CustomerCreation.optional(address), newNote=CustomerCreation.optional(note); CustomerEntity stored=getById(expected.id);
        if(stored==null||!java.util.Objects.equals(stored.customerCode,expected.customerCode)||stored.createdAt!=expected.createdAt) throw new CustomerEditException(CustomerEditException.Reason.NOT_FOUND);
        if(java.util.Objects.equals(stored.name,newName)&&java.util.Objects.equals(stored.phone,newPhone)&&java.util.Objects.equals(stored.address,newAddress)&&java.util.Objects.equals(stored.note,newNote)) return stored.id;
        if(stored.updatedAt!=expected.updatedAt||!java.util.Objects.equals(stored.name,expected.name)||!java.util.Objects.equals(stored.phone,expected.phone)||!java.util.Objects.equals(stored.address,expected.address)||!java.util.Objects.equals(stored.note,expected.note)) throw new CustomerEditException(CustomerEditException.Reason.CHANGED);
        // The new timestamp always exceeds the stored one: stored 1000 with now 900 gives 1001,
        // and with now 1500 gives 1500. addExact throws on overflow instead of wrapping.
        long newUpdatedAt=Math.max(now, Math.addExact(stored.updatedAt,1)); if(updateContactFields(stored.id,stored.customerCode,stored.updatedAt,newName,newPhone,newAddress,newNote,newUpdatedAt)!=1) throw new CustomerEditException(CustomerEditException.Reason.CHANGED); return stored.id;
    }
    /**
     * Overwrites the passed entity's name with its normalized form. Re-importing a code whose
     * name, phone, address, note and opening balance all match returns the existing id, so repeat
     * imports add no rows; openingRecordedAt is not compared.
     */
    @Transaction default long createImportedCustomer(CustomerEntity customer){customer.name=CustomerCreation.requiredName(customer.name);OpeningBalance.validate(customer.openingBalanceRial,customer.openingRecordedAt);if(customer.customerCode==null||customer.customerCode.trim().isEmpty())throw new IllegalArgumentException("Customer code required");CustomerEntity existing=getByCode(customer.customerCode);if(existing!=null){if(!java.util.Objects.equals(existing.name,customer.name)||!java.util.Objects.equals(existing.phone,customer.phone)||!java.util.Objects.equals(existing.address,customer.address)||!java.util.Objects.equals(existing.note,customer.note)||existing.openingBalanceRial!=customer.openingBalanceRial)throw new IllegalArgumentException("Customer import identity already has different values");return existing.id;}return insert(customer);}
    /**
     * Substring match over name, phone, address and note, not customer code; SQLite LIKE ignores
     * case for ASCII letters.
     */
    @Query("SELECT * FROM customers WHERE name LIKE '%' || :query || '%' OR phone LIKE '%' || :query || '%' OR address LIKE '%' || :query || '%' OR note LIKE '%' || :query || '%' ORDER BY name COLLATE NOCASE ASC")
    java.util.List<CustomerEntity> search(String query);

    /**
     * Returns 0 for an unknown id. Otherwise it writes the whole row through updateMetadataRow, so
     * every column, updatedAt included, takes the caller's values.
     */
    @Transaction default int update(CustomerEntity customer){CustomerEntity old=getById(customer.id);if(old==null)return 0;if(old.openingBalanceRial!=customer.openingBalanceRial||!java.util.Objects.equals(old.openingRecordedAt,customer.openingRecordedAt))throw new IllegalArgumentException("Original paper carry-in is immutable; post a reviewed correction instead");return updateMetadataRow(customer);}
}
