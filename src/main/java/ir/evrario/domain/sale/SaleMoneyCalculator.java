/*
 * Computes sale money in steps: a total per line, a running gross over the lines, the gross less
 * an invoice discount, and the balance before and after the sale. Each step checks its inputs, and
 * the checks let one step's output feed the next. Failures surface as CalculationException with an
 * Error code, and ArithmeticException from exact math is wrapped as the cause.
 */
package ir.evrario.domain.sale;

import ir.evrario.domain.customer.OpeningBalance;

/**
 * Exact RIAL arithmetic for sale lines, invoice totals and balance snapshots.
 */
public final class SaleMoneyCalculator {

    private SaleMoneyCalculator() {
    }

    /**
     * Example: quantity 3 at 2500 gives 7500. If multiplyExact overflows, that becomes
     * LINE_TOTAL_OVERFLOW.
     */
    public static long calculateLineTotalRial(long quantity, long unitPriceRial) {
        if (quantity < 1L) {
            throw new CalculationException(Error.INVALID_QUANTITY);
        }
        if (unitPriceRial <= 0L) {
            throw new CalculationException(Error.INVALID_UNIT_PRICE);
        }
        try {
            long lineTotal = Math.multiplyExact(quantity, unitPriceRial);
            if (lineTotal <= 0L) {
                throw new CalculationException(Error.LINE_TOTAL_OVERFLOW);
            }
            return lineTotal;
        } catch (ArithmeticException e) {
            throw new CalculationException(Error.LINE_TOTAL_OVERFLOW, e);
        }
    }

    /**
     * Start the running total at 0 and pass each line total: 0 plus 7500 plus 1200 gives 8700. A
     * nonpositive line total is INVALID_LINE_TOTAL.
     */
    public static long addLineTotalRial(long currentTotalRial, long lineTotalRial) {
        if (currentTotalRial < 0L || lineTotalRial <= 0L) {
            throw new CalculationException(Error.INVALID_LINE_TOTAL);
        }
        try {
            return Math.addExact(currentTotalRial, lineTotalRial);
        } catch (ArithmeticException e) {
            throw new CalculationException(Error.SALE_TOTAL_OVERFLOW, e);
        }
    }

    public static long invoiceTotalRial(long grossRial,
                                        long invoiceDiscountRial) {
        // The discount must be at least 0 and strictly below gross, so the result is at least 1.
        // Gross 10000 with discount 1500 gives 8500, while discount 10000 is rejected. A positive
        // total is what calculateBalanceSnapshot requires of a sale.
        if (invoiceDiscountRial < 0L || invoiceDiscountRial >= grossRial) {
            throw new CalculationException(Error.INVALID_INVOICE_DISCOUNT);
        }
        return grossRial - invoiceDiscountRial;
    }

    public static BalanceSnapshot calculateBalanceSnapshot(long previousSalesRial,
                                                           long previousPaymentsRial,
                                                           long saleTotalRial,
                                                           long salePaymentRial) {
        // Same as the five-argument form, with no opening balance.
        return calculateBalanceSnapshot(0L, previousSalesRial,
                previousPaymentsRial, saleTotalRial, salePaymentRial);
    }

    public static BalanceSnapshot calculateBalanceSnapshot(long openingRial,
                                                           long previousSalesRial,
                                                           long previousPaymentsRial,
                                                           long saleTotalRial,
                                                           long salePaymentRial) {
        if (previousSalesRial < 0L || previousPaymentsRial < 0L) {
            throw new CalculationException(Error.INVALID_LEDGER_TOTAL);
        }
        if (saleTotalRial <= 0L) {
            throw new CalculationException(Error.INVALID_SALE_TOTAL);
        }
        if (salePaymentRial < 0L || salePaymentRial > saleTotalRial) {
            throw new CalculationException(Error.INVALID_SALE_PAYMENT);
        }
        try {
            // OpeningBalance.balance signals an overflow, including a Long.MIN_VALUE opening, with
            // ArithmeticException, which the catch below maps to BALANCE_OVERFLOW.
            long previousBalance = OpeningBalance.balance(openingRial,
                    previousSalesRial, previousPaymentsRial);
            // Example: opening 1000, previous sales 5000 and payments 4000 give a previous balance
            // of 2000. A 3000 sale with 1000 paid leaves 2000, so the balance after the sale is
            // 4000.
            long currentSaleRemaining = Math.subtractExact(saleTotalRial, salePaymentRial);
            long balanceAfterSale = Math.addExact(previousBalance, currentSaleRemaining);
            return new BalanceSnapshot(previousBalance, currentSaleRemaining, balanceAfterSale);
        } catch (ArithmeticException e) {
            throw new CalculationException(Error.BALANCE_OVERFLOW, e);
        }
    }

    public enum Error {
        INVALID_INVOICE_DISCOUNT,
        INVALID_QUANTITY,
        INVALID_UNIT_PRICE,
        INVALID_LINE_TOTAL,
        LINE_TOTAL_OVERFLOW,
        SALE_TOTAL_OVERFLOW,
        INVALID_LEDGER_TOTAL,
        INVALID_SALE_TOTAL,
        INVALID_SALE_PAYMENT,
        BALANCE_OVERFLOW
    }

    /**
     * Extends IllegalArgumentException, so handlers for that type also catch these. Its
     * constructors are package-private.
     */
    public static final class CalculationException extends IllegalArgumentException {
        public final Error error;

        CalculationException(Error error) {
            super(error.name());
            this.error = error;
        }

        CalculationException(Error error, Throwable cause) {
            super(error.name(), cause);
            this.error = error;
        }
    }

    /**
     * Result of calculateBalanceSnapshot. Previous and after balances are signed with debt
     * positive, and the remainder is never negative.
     */
    public static final class BalanceSnapshot {
        public final long previousBalanceRial;
        public final long currentSaleRemainingRial;
        public final long balanceAfterSaleRial;

        BalanceSnapshot(long previousBalanceRial,
                        long currentSaleRemainingRial,
                        long balanceAfterSaleRial) {
            this.previousBalanceRial = previousBalanceRial;
            this.currentSaleRemainingRial = currentSaleRemainingRial;
            this.balanceAfterSaleRial = balanceAfterSaleRial;
        }
    }
}
