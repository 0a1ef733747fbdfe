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

    /**
     * Steps 4 to 9 add the columns in the versions where backups first carry them. New NOT NULL
     * columns start at 0, as older backups of those versions do.
     */
    static final String[] MIGRATION_4_5_SQL = {
            "ALTER TABLE `sales` ADD COLUMN `cancelled_at` INTEGER"
    };

    /**
     * The marker table is rebuilt with the seller address and nullable text columns, keeping a
     * pending marker.
     */
    static final String[] MIGRATION_5_6_SQL = {
            "ALTER TABLE `payments` ADD COLUMN `payment_method` TEXT",
            "CREATE TABLE `restore_finalization_new` (`id` INTEGER NOT NULL, " +
                    "`operation_id` TEXT, `seller_name` TEXT, `seller_phone` TEXT, " +
                    "`seller_address` TEXT, PRIMARY KEY(`id`))",
            "INSERT INTO `restore_finalization_new` (`id`, `operation_id`, `seller_name`, " +
                    "`seller_phone`) SELECT `id`, `operation_id`, `seller_name`, `seller_phone` " +
                    "FROM `restore_finalization`",
            "DROP TABLE `restore_finalization`",
            "ALTER TABLE `restore_finalization_new` RENAME TO `restore_finalization`"
    };

    static final String[] MIGRATION_6_7_SQL = {
            "ALTER TABLE `sales` ADD COLUMN `cancellation_reason` TEXT"
    };

    static final String[] MIGRATION_7_8_SQL = {
            "ALTER TABLE `customers` ADD COLUMN `address` TEXT",
            "ALTER TABLE `customers` ADD COLUMN `opening_balance_rial` INTEGER NOT NULL DEFAULT 0",
            "ALTER TABLE `customers` ADD COLUMN `opening_recorded_at` INTEGER"
    };

    /**
     * The two tables and the two sale-item indexes carry no version of their own, so IF NOT EXISTS
     * keeps them harmless wherever they already exist.
     */
    static final String[] MIGRATION_8_9_SQL = {
            "ALTER TABLE `sales` ADD COLUMN `invoice_discount_rial` INTEGER NOT NULL DEFAULT 0",
            "CREATE TABLE IF NOT EXISTS `ledger_revision` (`id` INTEGER NOT NULL, " +
                    "`revision` TEXT, PRIMARY KEY(`id`))",
            "CREATE TABLE IF NOT EXISTS `sale_submissions` (`request_id` TEXT NOT NULL, " +
                    "`sale_id` INTEGER, PRIMARY KEY(`request_id`))",
            "CREATE INDEX IF NOT EXISTS `index_sale_items_description` ON `sale_items` (`description`)",
            "CREATE INDEX IF NOT EXISTS `index_sale_items_unit_price_rial` " +
                    "ON `sale_items` (`unit_price_rial`)"
    };
}
