/*
 * Turns a customer's sales and payments into OpeningBalance.Entry rows and passes them, with the
 * opening balance, to OpeningBalance.validateLedger, which throws if the ledger is invalid.
 */
package ir.evrario.data.local.dao;

import ir.evrario.data.local.entity.PaymentEntity;
import ir.evrario.data.local.entity.SaleEntity;
import ir.evrario.domain.customer.OpeningBalance;

import java.util.ArrayList;
import java.util.List;

final class OpeningBalanceLedger {
    private OpeningBalanceLedger() {
    }

    static void validate(long opening, List<SaleEntity> sales, List<PaymentEntity> payments) {
        List<OpeningBalance.Entry> entries = new ArrayList<>();
        for (SaleEntity sale : sales) {
            // Sale entries carry true and their cancelled state.
            entries.add(new OpeningBalance.Entry(sale.saleDate, true, sale.id,
                    sale.totalAmountRial, sale.cancelledAt != null));
        }
        for (PaymentEntity payment : payments) {
            // Payment entries carry false and are never marked as cancelled.
            entries.add(new OpeningBalance.Entry(payment.paymentDate, false, payment.id, payment.amountRial, false));
        }
        OpeningBalance.validateLedger(opening, entries);
    }
}
