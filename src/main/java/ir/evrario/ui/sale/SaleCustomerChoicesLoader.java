/*
 * Loads customers matching a search text, each paired with a balance computed from that customer's
 * sales and payments. Every public call holds a lease from the ledger operation gate and runs
 * inside one database transaction, so the balances are read together. A query containing non-ASCII
 * digits or phone formatting is also searched in its normalized form, and the extra matches are
 * merged in by id.
 */
package ir.evrario.ui.sale;

import ir.evrario.SabtItApplication;
import ir.evrario.data.local.AppDatabase;
import ir.evrario.data.local.entity.CustomerEntity;
import ir.evrario.data.local.entity.PaymentEntity;
import ir.evrario.data.local.entity.SaleEntity;
import ir.evrario.operation.LedgerOperationGate;
import ir.evrario.ui.customer.CustomerHistoryRow;
import ir.evrario.ui.customer.CustomerStatement;

import java.util.ArrayList;
import java.util.List;

/** Loads searchable customers with balances inside one transaction. */
public final class SaleCustomerChoicesLoader {
    /**
     * Pairs a customer with the balance that CustomerStatement derived at load time.
     */
    public static final class Choice {
        public final CustomerEntity customer;
        public final long balanceRial;
        Choice(CustomerEntity customer, long balanceRial) {
            this.customer = customer; this.balanceRial = balanceRial;
        }
    }

    private final AppDatabase database;
    private final LedgerOperationGate gate;

    public SaleCustomerChoicesLoader(AppDatabase database, SabtItApplication application) {
        this.database = database; this.gate = application.getLedgerOperationGate();
    }

    /**
     * An empty query lists every customer, and any other query goes to the DAO search first.
     */
    public List<Choice> load(String query) {
        try (LedgerOperationGate.Lease ignored = gate.acquire()) {
        return database.runInTransaction(() -> {
            List<CustomerEntity> customers = query.isEmpty() ? database.customerDao().listCustomers()
                    : database.customerDao().search(query);
            String digitsQuery = normalizedDigits(query);
            // Only text made entirely of digits, plus signs, spaces, parentheses and hyphens is
            // treated as a phone number and canonicalized.
            if (digitsQuery.matches("[0-9+ ()-]+")) {
                digitsQuery = SaleNewCustomerDialog.canonical(digitsQuery);
            }
            // The second search runs only when normalizing changed the text. Its results are
            // appended only if their id is not already in the list.
            if (!digitsQuery.equals(query)) {
                for (CustomerEntity customer : database.customerDao().search(digitsQuery)) {
                    boolean found = false;
                    for (CustomerEntity current : customers) found |= current.id == customer.id;
                    if (!found) customers.add(customer);
                }
            }
            List<Choice> choices = new ArrayList<>();
            for (CustomerEntity customer : customers) choices.add(choice(customer));
            return choices;
        });
        }
    }

    /**
     * Returns null when no customer has the given id.
     */
    public Choice loadOne(long id) {
        try (LedgerOperationGate.Lease ignored = gate.acquire()) {
        return database.runInTransaction(() -> {
            CustomerEntity customer = database.customerDao().getById(id);
            return customer == null ? null : choice(customer);
        });
        }
    }

    /**
     * Character.digit with radix 10 accepts any Unicode decimal digit, so for example "۰۹۱۲"
     * becomes "0912". All other characters pass through unchanged.
     */
    static String normalizedDigits(String text) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char character = text.charAt(i);
            int value = Character.digit(character, 10);
            result.append(value >= 0 ? (char) ('0' + value) : character);
        }
        return result.toString();
    }

    /**
     * Builds history rows from every sale and payment of the customer, with empty label strings
     * and a cancelled flag set when cancelledAt is present. The balance is then folded over those
     * rows, starting from the customer's opening balance.
     */
    private Choice choice(CustomerEntity customer) {
        List<CustomerHistoryRow> history = new ArrayList<>();
        for (SaleEntity sale : database.saleDao().getByCustomerId(customer.id)) {
            history.add(CustomerHistoryRow.forSale(sale.id, "", sale.saleDate, sale.totalAmountRial,
                    "", sale.cancelledAt != null));
        }
        for (PaymentEntity payment : database.paymentDao().getByCustomerId(customer.id)) {
            history.add(CustomerHistoryRow.forPayment(payment.id, "", payment.paymentDate,
                    payment.amountRial, ""));
        }
        return new Choice(customer,
                CustomerStatement.from(history, customer.openingBalanceRial).balanceRial);
    }
}
