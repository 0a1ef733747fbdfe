/*
 * Holds the display-ready text and flags for one transaction row, built through a fluent builder
 * that fixes the id and the sale-or-payment type up front and takes every other field in any
 * order. Building copies the builder's values into public final fields, turning each null string
 * into an empty one and trimming the rest, so readers need no null checks on text.
 */
package ir.evrario.ui.components;

/**
 * Instances have no setters, so a changed row means building a new model.
 */
public final class TransactionRowUiModel {
    public enum Type { SALE, PAYMENT }
    public enum BalanceTone { NEUTRAL, DEBT }

    public final Type type;
    public final BalanceTone balanceTone;
    public final long stableId;
    public final String typeLabel;
    public final String dateText;
    public final String amountText;
    public final String customerText;
    public final String referenceText;
    public final String noteText;
    public final String balanceText;
    public final String balanceLabel;
    public final String balanceAmount;
    public final boolean cancelled;
    public final boolean actionable;
    public final String actionContentDescription;

    /**
     * The builder is read only here, so later changes to the same builder do not reach this
     * instance but can build another.
     */
    private TransactionRowUiModel(Builder builder) {
        balanceTone = builder.balanceTone;
        stableId = builder.stableId;
        type = builder.type;
        typeLabel = clean(builder.typeLabel);
        dateText = clean(builder.dateText);
        amountText = clean(builder.amountText);
        customerText = clean(builder.customerText);
        referenceText = clean(builder.referenceText);
        noteText = clean(builder.noteText);
        balanceText = clean(builder.balanceText);
        balanceLabel = clean(builder.balanceLabel);
        balanceAmount = clean(builder.balanceAmount);
        cancelled = builder.cancelled;
        actionable = builder.actionable;
        actionContentDescription = clean(builder.actionContentDescription);
    }

    public static Builder builder(long stableId, Type type) { return new Builder(stableId, type); }

    /**
     * For example, null gives "", "  12,000 " gives "12,000", and a value of only spaces also
     * gives "".
     */
    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    public static final class Builder {
        private final Type type;
        private final long stableId;
        /**
         * Defaults to NEUTRAL when the setter is never called, but passing null to the setter
         * replaces it and is stored as is.
         */
        private BalanceTone balanceTone = BalanceTone.NEUTRAL;
        private String typeLabel, dateText, amountText, customerText, referenceText, noteText;
        private String balanceText, balanceLabel, balanceAmount, actionContentDescription;
        private boolean cancelled, actionable;

        private Builder(long stableId, Type type) {
            // Type is the only checked argument; any stableId, including zero or negative, is
            // accepted.
            if (type == null) throw new IllegalArgumentException("type is required");
            this.stableId = stableId;
            this.type = type;
        }

        public Builder balanceTone(BalanceTone value) { balanceTone = value; return this; }
        public Builder typeLabel(String value) { typeLabel = value; return this; }
        public Builder dateText(String value) { dateText = value; return this; }
        public Builder amountText(String value) { amountText = value; return this; }
        public Builder customerText(String value) { customerText = value; return this; }
        public Builder referenceText(String value) { referenceText = value; return this; }
        public Builder noteText(String value) { noteText = value; return this; }
        public Builder balanceText(String value) { balanceText = value; return this; }
        public Builder balanceLabel(String value) { balanceLabel = value; return this; }
        public Builder balanceAmount(String value) { balanceAmount = value; return this; }
        public Builder cancelled(boolean value) { cancelled = value; return this; }
        public Builder actionable(boolean value) { actionable = value; return this; }
        public Builder actionContentDescription(String value) { actionContentDescription = value; return this; }
        /**
         * Each call creates a separate instance from the builder's current values, so one builder
         * can produce several models.
         */
        public TransactionRowUiModel build() { return new TransactionRowUiModel(this); }
    }
}
