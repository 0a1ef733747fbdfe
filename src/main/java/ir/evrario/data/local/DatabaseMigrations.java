package ir.evrario.data.local;

import androidx.sqlite.db.SupportSQLiteDatabase;

public final class DatabaseMigrations {
    private DatabaseMigrations() {
    }

    static void migrate2To3(SupportSQLiteDatabase connection) {
        for (String statement : MIGRATION_2_3_SQL) connection.execSQL(statement);
    }

    static void migrate3To4(SupportSQLiteDatabase connection) {
        for (String statement : MIGRATION_3_4_SQL) connection.execSQL(statement);
    }

    /**
     * Existing items become quantity 1 at a unit price equal to their amount, so quantity × unit
     * price still matches amount_rial. The UPDATE must follow the ADD COLUMN it fills. The balance
     * columns are nullable, so older sales keep no balance snapshot.
     */
    static final String[] MIGRATION_2_3_SQL = {
            "ALTER TABLE `sale_items` ADD COLUMN `quantity` INTEGER NOT NULL DEFAULT 1",
            "ALTER TABLE `sale_items` ADD COLUMN `unit_price_rial` INTEGER NOT NULL DEFAULT 0",
            "UPDATE `sale_items` SET `unit_price_rial` = `amount_rial`",
            "ALTER TABLE `sales` ADD COLUMN `previous_balance_rial` INTEGER",
            "ALTER TABLE `sales` ADD COLUMN `balance_after_sale_rial` INTEGER"
    };

    /**
     * IF NOT EXISTS keeps this step harmless when the table already exists.
     */
    static final String[] MIGRATION_3_4_SQL = {
            "CREATE TABLE IF NOT EXISTS `restore_finalization` (" +
                    "`id` INTEGER NOT NULL, `operation_id` TEXT NOT NULL, " +
                    "`seller_name` TEXT NOT NULL, `seller_phone` TEXT NOT NULL, " +
                    "PRIMARY KEY(`id`))"
    };
}
