package ir.evrario.ui.sale;

/** Navigation context for the sale detail screen. */
public enum SaleDetailEntrySource {
    /** Opened after creating a sale; offers the new-sale action. */
    NEW_SALE("new_sale", false, false, true),
    /** Entered from customer history; back returns to the customer. */
    CUSTOMER_HISTORY("customer_history", true, true, false),
    /** Entered from the global sales history. */
    GLOBAL_HISTORY("global_history", true, false, false);

    public final String value;
    public final boolean historicalDetail;
    public final boolean backReturnsToCustomer;
    public final boolean showNewSaleAction;

    SaleDetailEntrySource(String value, boolean historicalDetail, boolean backReturnsToCustomer,
                          boolean showNewSaleAction) {
        this.value = value;
        this.historicalDetail = historicalDetail;
        this.backReturnsToCustomer = backReturnsToCustomer;
        this.showNewSaleAction = showNewSaleAction;
    }

    /**
     * The constants are on the left of equals, so a null value is accepted. Changing a value
     * string makes previously passed strings fall back to NEW_SALE.
     */
    public static SaleDetailEntrySource fromValue(String value) {
        if (CUSTOMER_HISTORY.value.equals(value)) return CUSTOMER_HISTORY;
        if (GLOBAL_HISTORY.value.equals(value)) return GLOBAL_HISTORY;
        // A missing or unknown source is never treated as history.
        return NEW_SALE;
    }
}
