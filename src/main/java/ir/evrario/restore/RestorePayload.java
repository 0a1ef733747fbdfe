package ir.evrario.restore;

import ir.evrario.data.local.entity.CustomerEntity;
import ir.evrario.data.local.entity.PaymentEntity;
import ir.evrario.data.local.entity.SaleEntity;
import ir.evrario.data.local.entity.SaleItemEntity;
import ir.evrario.settings.BusinessSettings;

import java.util.List;

/** The rows and seller settings that replace the current ledger. */
public final class RestorePayload {
    public final List<CustomerEntity> customers;
    public final List<SaleEntity> sales;
    public final List<SaleItemEntity> saleItems;
    public final List<PaymentEntity> payments;
    public final BusinessSettings sellerSettings;

    RestorePayload(
            List<CustomerEntity> customers,
            List<SaleEntity> sales,
            List<SaleItemEntity> saleItems,
            List<PaymentEntity> payments,
            BusinessSettings sellerSettings) {
        this.customers = customers;
        this.sales = sales;
        this.saleItems = saleItems;
        this.payments = payments;
        this.sellerSettings = sellerSettings;
    }
}
