/*
 * Loads everything the sale detail screen needs through an injected DataSource and returns either
 * a SaleDetailData or a single Error inside a Result. The checks run in a fixed order, so the
 * first one that fails decides the error and skips the data-source calls after it.
 */
package ir.evrario.ui.sale;

import ir.evrario.data.local.entity.CustomerEntity;
import ir.evrario.data.local.relation.SaleWithItems;

/** Combines the persisted sale with its customer and linked-payment sum. */
public final class SaleDetailLoader {
    public enum Error {
        INVALID_SALE_ID,
        SALE_NOT_FOUND,
        CUSTOMER_NOT_FOUND,
        ITEMS_NOT_FOUND
    }

    public interface DataSource {
        SaleWithItems getSaleWithItems(long saleId);

        CustomerEntity getCustomer(long customerId);

        long getLinkedPaymentTotal(long saleId);
    }

    /**
     * The factories set exactly one of data and error; isSuccess tests data, so error is null
     * whenever it returns true.
     */
    public static final class Result {
        public final SaleDetailData data;
        public final Error error;

        private Result(SaleDetailData data, Error error) {
            this.data = data;
            this.error = error;
        }

        public static Result success(SaleDetailData data) {
            return new Result(data, null);
        }

        public static Result failure(Error error) {
            return new Result(null, error);
        }

        public boolean isSuccess() {
            return data != null;
        }
    }

    private final DataSource dataSource;

    public SaleDetailLoader(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Any inconsistency produces a failure result instead of fabricating a customer or a
     * zero-item invoice.
     */
    public Result load(long saleId) {
        // Ids of zero or below fail here without calling the data source at all.
        if (saleId <= 0) return Result.failure(Error.INVALID_SALE_ID);
        SaleWithItems aggregate = dataSource.getSaleWithItems(saleId);
        if (aggregate == null || aggregate.sale == null) {
            return Result.failure(Error.SALE_NOT_FOUND);
        }
        CustomerEntity customer = dataSource.getCustomer(aggregate.sale.customerId);
        // The id comparison also rejects a customer row that does not carry the id the sale
        // references.
        if (customer == null || customer.id != aggregate.sale.customerId) {
            return Result.failure(Error.CUSTOMER_NOT_FOUND);
        }
        if (aggregate.items == null || aggregate.items.isEmpty()) {
            return Result.failure(Error.ITEMS_NOT_FOUND);
        }
        // The payment sum is queried only after the sale, the customer and the items have all
        // passed.
        long linkedPaymentTotal = dataSource.getLinkedPaymentTotal(saleId);
        return Result.success(SaleDetailData.create(aggregate.sale, customer, aggregate.items,
                linkedPaymentTotal));
    }
}
