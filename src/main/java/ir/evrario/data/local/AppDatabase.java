package ir.evrario.data.local;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import ir.evrario.data.local.dao.BackupDao;
import ir.evrario.data.local.dao.CustomerDao;
import ir.evrario.data.local.dao.LedgerCorrectionDao;
import ir.evrario.data.local.dao.PaymentDao;
import ir.evrario.data.local.dao.RestoreDao;
import ir.evrario.data.local.dao.SaleDao;
import ir.evrario.data.local.dao.SaleItemDao;
import ir.evrario.data.local.dao.SaleSubmissionDao;
import ir.evrario.data.local.entity.CustomerEntity;
import ir.evrario.data.local.entity.LedgerRevisionEntity;
import ir.evrario.data.local.entity.PaymentEntity;
import ir.evrario.data.local.entity.RestoreMarkerEntity;
import ir.evrario.data.local.entity.SaleEntity;
import ir.evrario.data.local.entity.SaleItemEntity;
import ir.evrario.data.local.entity.SaleSubmissionEntity;

/**
 * The app's one ledger database. Every caller shares the instance getInstance builds on the
 * application context, so all DAOs see the same connections and transactions.
 */
@Database(
        entities = {
                CustomerEntity.class,
                SaleEntity.class,
                SaleItemEntity.class,
                PaymentEntity.class,
                RestoreMarkerEntity.class,
                LedgerRevisionEntity.class,
                SaleSubmissionEntity.class
        },
        version = 9,
        exportSchema = false
)
public abstract class AppDatabase extends RoomDatabase {
    private static final String DATABASE_NAME = "sabt_it.db";

    private static volatile AppDatabase instance;

    static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            DatabaseMigrations.migrate2To3(database);
        }
    };

    static final Migration MIGRATION_3_4 = new Migration(3, 4) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            DatabaseMigrations.migrate3To4(database);
        }
    };

    static final Migration MIGRATION_4_5 = steps(4, 5, DatabaseMigrations.MIGRATION_4_5_SQL);
    static final Migration MIGRATION_5_6 = steps(5, 6, DatabaseMigrations.MIGRATION_5_6_SQL);
    static final Migration MIGRATION_6_7 = steps(6, 7, DatabaseMigrations.MIGRATION_6_7_SQL);
    static final Migration MIGRATION_7_8 = steps(7, 8, DatabaseMigrations.MIGRATION_7_8_SQL);
    static final Migration MIGRATION_8_9 = steps(8, 9, DatabaseMigrations.MIGRATION_8_9_SQL);

    /** A step that runs its statements in order. */
    private static Migration steps(int startVersion, int endVersion, String[] statements) {
        return new Migration(startVersion, endVersion) {
            @Override
            public void migrate(@NonNull SupportSQLiteDatabase database) {
                for (String statement : statements) database.execSQL(statement);
            }
        };
    }

    public abstract CustomerDao customerDao();

    public abstract SaleDao saleDao();

    public abstract SaleItemDao saleItemDao();

    public abstract PaymentDao paymentDao();

    public abstract BackupDao backupDao();

    public abstract RestoreDao restoreDao();

    public abstract LedgerCorrectionDao ledgerCorrectionDao();

    public abstract SaleSubmissionDao saleSubmissionDao();

    public static AppDatabase getInstance(Context context) {
        AppDatabase result = instance;
        if (result == null) {
            synchronized (AppDatabase.class) {
                result = instance;
                if (result == null) {
                    result = Room.databaseBuilder(context.getApplicationContext(),
                                    AppDatabase.class, DATABASE_NAME)
                            .addMigrations(MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5,
                                    MIGRATION_5_6, MIGRATION_6_7, MIGRATION_7_8, MIGRATION_8_9)
                            .build();
                    instance = result;
                }
            }
        }
        return result;
    }
}
