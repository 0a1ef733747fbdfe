/*
 * Holds one set of customer, sale, sale item and payment entities as four read-only lists. The
 * constructor copies each argument, so later changes to the caller's lists don't show here, and a
 * null argument becomes an empty list.
 */
package ir.evrario.data.local.relation;

import ir.evrario.data.local.entity.CustomerEntity;
import ir.evrario.data.local.entity.PaymentEntity;
import ir.evrario.data.local.entity.SaleEntity;
import ir.evrario.data.local.entity.SaleItemEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BackupSnapshot {
    public final List<CustomerEntity> customers;
    public final List<SaleEntity> sales;
    public final List<SaleItemEntity> saleItems;
    public final List<PaymentEntity> payments;

    public BackupSnapshot(List<CustomerEntity> customers, List<SaleEntity> sales,
                          List<SaleItemEntity> saleItems, List<PaymentEntity> payments) {
        this.customers = immutableCopy(customers);
        this.sales = immutableCopy(sales);
        this.saleItems = immutableCopy(saleItems);
        this.payments = immutableCopy(payments);
    }

    /**
     * The copy is shallow: the list is new, but the entity objects are shared with the caller.
     */
    private static <T> List<T> immutableCopy(List<T> values) {
        if (values == null) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(new ArrayList<>(values));
    }
}
