/*
 * Unit tests for the plain rules under the customer screens: checking and deriving an opening
 * balance, cleaning up input at creation, totals and sign filters for the customer list, and the
 * running statement. Each test calls static helpers directly with chosen values, often at the
 * limits of a long, so that overflow must come out as ArithmeticException or a null total and
 * never wrap around. The tests share no state.
 */
package ir.evrario.ui.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import ir.evrario.domain.customer.CustomerCreation;
import ir.evrario.domain.customer.CustomerListSummary;
import ir.evrario.domain.customer.CustomerListSummary.Filter;
import ir.evrario.domain.customer.OpeningBalance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The rules the customer screens rest on: opening balance, creation, list summary, statement. */
public class CustomerRulesTest {

    @Test
    public void openingBalanceGoesWithItsTimeAndNeverOverflows() {
        // Both accepted cases pair a zero amount with no time and a nonzero amount with a time;
        // the refused cases below show the pairing is enforced both ways.
        OpeningBalance.validate(0L, null);
        OpeningBalance.validate(-500L, 1L);
        assertThrows(IllegalArgumentException.class, () -> OpeningBalance.validate(0L, 1L));
        assertThrows(IllegalArgumentException.class, () -> OpeningBalance.validate(500L, null));
        // A zero time is refused like a null one.
        assertThrows(IllegalArgumentException.class, () -> OpeningBalance.validate(500L, 0L));
        // The most negative long must be refused with ArithmeticException, not taken as a valid
        // opening.
        assertThrows(ArithmeticException.class, () -> OpeningBalance.validate(Long.MIN_VALUE, 1L));

        // Worked as first plus second minus third: 100 + 500 - 200 = 400.
        assertEquals(400L, OpeningBalance.balance(100L, 500L, 200L));
        // Adding first would overflow at MAX_VALUE + 1, yet the true result 1 fits, so the sum
        // must be formed in an order that stays in range.
        assertEquals(1L, OpeningBalance.balance(Long.MAX_VALUE, 1L, Long.MAX_VALUE));
        // Here the true result, MAX_VALUE + 1, does not fit in a long, so it must throw.
        assertThrows(ArithmeticException.class, () -> OpeningBalance.balance(Long.MAX_VALUE, 1L, 0L));
        assertThrows(IllegalArgumentException.class, () -> OpeningBalance.balance(0L, -1L, 0L));

        // Same instant: the sale counts before the receipt, so no prefix dips below the range.
        assertEquals(Long.MIN_VALUE + 1, OpeningBalance.validateLedger(Long.MIN_VALUE + 1, Arrays.asList(
                new OpeningBalance.Entry(5L, false, 1L, 10L, false),
                new OpeningBalance.Entry(5L, true, 2L, 10L, false),
                new OpeningBalance.Entry(1L, true, 3L, 99L, true))));
        // A single entry carrying -1 in its fourth argument makes the whole ledger invalid.
        assertThrows(IllegalArgumentException.class, () -> OpeningBalance.validateLedger(0L,
                List.of(new OpeningBalance.Entry(1L, true, 1L, -1L, true))));
    }

    @Test
    public void creationTrimsTheNameAndSignsTheOpening() {
        // Leading and trailing spaces are trimmed; blank and null names are both refused.
        assertEquals("Sara", CustomerCreation.requiredName("  Sara "));
        assertThrows(IllegalArgumentException.class, () -> CustomerCreation.requiredName(" "));
        assertThrows(IllegalArgumentException.class, () -> CustomerCreation.requiredName(null));
        // Optional fields turn all-blank input into null and trim everything else.
        assertNull(CustomerCreation.optional("   "));
        assertEquals("Tabriz", CustomerCreation.optional(" Tabriz "));
        // The flag alone sets the sign: true gives -500 and false keeps 500.
        assertEquals(-500L, CustomerCreation.signedOpening(500L, true));
        assertEquals(500L, CustomerCreation.signedOpening(500L, false));
        // The amount passed in must not be negative, because the sign comes only from the flag.
        assertThrows(IllegalArgumentException.class, () -> CustomerCreation.signedOpening(-500L, true));
    }

    @Test
    public void listSummaryCountsDebtorsAndFiltersBySign() {
        // Only positive balances count: 300 + 200 = 500 receivable from 2 debtors, and -100 and 0
        // are left out.
        CustomerListSummary summary = CustomerListSummary.from(Arrays.asList(300L, -100L, 0L, 200L));
        assertEquals(Long.valueOf(500L), summary.receivable);
        assertEquals(2, summary.debtors);
        // MAX_VALUE + 1 overflows, so the total becomes null rather than wrapping, while both
        // debtors are still counted.
        CustomerListSummary overflow = CustomerListSummary.from(Arrays.asList(Long.MAX_VALUE, 1L));
        assertNull(overflow.receivable);
        assertEquals(2, overflow.debtors);

        // ALL accepts any balance; DEBT needs a balance above zero, CREDIT one below zero, and
        // SETTLED exactly zero.
        assertTrue(CustomerListSummary.matches(Filter.ALL, -1L));
        assertTrue(CustomerListSummary.matches(Filter.DEBT, 1L));
        assertFalse(CustomerListSummary.matches(Filter.DEBT, 0L));
        assertTrue(CustomerListSummary.matches(Filter.CREDIT, -1L));
        assertFalse(CustomerListSummary.matches(Filter.CREDIT, 0L));
        assertTrue(CustomerListSummary.matches(Filter.SETTLED, 0L));
        assertFalse(CustomerListSummary.matches(Filter.SETTLED, 1L));
    }

    @Test
    public void statementRunsTheBalanceInDateOrderAndSkipsCancelledSales() {
        // Rows are given out of date order, and the last flag marks the date-30 sale as cancelled.
        // Oldest first from an opening of 1,000: sale 500 gives 1,500; at date 20 the sale comes
        // before the payment, giving 1,600 and then 1,400; the cancelled sale leaves 1,400.
        List<CustomerHistoryRow> rows = new ArrayList<>(Arrays.asList(
                CustomerHistoryRow.forPayment(7L, "", 20L, 200L, ""),
                CustomerHistoryRow.forSale(9L, "", 30L, 900L, "", true),
                CustomerHistoryRow.forSale(5L, "", 10L, 500L, ""),
                CustomerHistoryRow.forSale(6L, "", 20L, 100L, "")));
        CustomerStatement statement = CustomerStatement.from(rows, 1_000L);

        assertEquals(1_400L, statement.balanceRial);
        // Entries run newest first, and the cancelled sale stays in the list with an unchanged
        // balance.
        assertEquals(Arrays.asList(1_400L, 1_400L, 1_600L, 1_500L), balances(statement.entries));
        // With the sales filter and oldest first, the cancelled sale still shows, carrying 1,400.
        assertEquals(Arrays.asList(1_500L, 1_600L, 1_400L),
                balances(statement.filter(CustomerHistoryRow.Type.SALE,
                        CustomerStatement.Order.OLDEST_FIRST)));
        assertEquals(Arrays.asList(1_400L),
                balances(statement.filter(CustomerHistoryRow.Type.PAYMENT)));
        // A payment with no sales drives the balance below zero: 0 - 300.
        assertEquals(-300L, CustomerStatement.from(
                List.of(CustomerHistoryRow.forPayment(1L, "", 1L, 300L, "")), 0L).balanceRial);
        // A negative payment amount is refused.
        assertThrows(IllegalArgumentException.class, () -> CustomerStatement.from(
                List.of(CustomerHistoryRow.forPayment(1L, "", 1L, -1L, "")), 0L));
        // An opening of MAX_VALUE plus a sale of 1 overflows.
        assertThrows(ArithmeticException.class, () -> CustomerStatement.from(
                List.of(CustomerHistoryRow.forSale(1L, "", 1L, 1L, "")), Long.MAX_VALUE));
    }

    /**
     * Keeps each entry's running balance in list order, so the assertions check the order as well
     * as the values.
     */
    private static List<Long> balances(List<CustomerStatement.Entry> entries) {
        List<Long> balances = new ArrayList<>();
        for (CustomerStatement.Entry entry : entries) balances.add(entry.balanceAfterRial);
        return balances;
    }
}
