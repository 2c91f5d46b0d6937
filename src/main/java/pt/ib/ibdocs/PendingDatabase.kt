/*
 * Room database that holds PendingDocument rows, at schema version 2, with a single shared
 * instance per process. get builds that instance once from the application context, so no activity
 * is kept alive by it. It registers the only migration, which takes version 1 files to version 2.
 */
package pt.ib.ibdocs

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(entities = [PendingDocument::class], version = 2, exportSchema = false)
abstract class PendingDatabase : RoomDatabase() {
    abstract fun pendingDao(): PendingDocumentDao

    companion object {
        @Volatile private var instance: PendingDatabase? = null
        /**
         * Rebuilds the table because version 2 adds remote_stamp and updated_at with NOT NULL and
         * defaults. Old rows get an empty remote_stamp, and updated_at copied from created_at, so
         * a row created at 1000 reads updated_at 1000. A row in state 'ERROR' becomes 'RETRY', and
         * every other state is kept.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                /* Recria a tabela com as novas colunas, preserva os registos existentes e converte o estado 'ERROR' em 'RETRY'. */
                db.execSQL("""CREATE TABLE IF NOT EXISTS pending_documents_room (
                        id TEXT NOT NULL,
                        user_code TEXT NOT NULL,
                        user_initials TEXT NOT NULL,
                        entry_mode TEXT NOT NULL,
                        qr_code TEXT NOT NULL,
                        expense_stamp TEXT NOT NULL,
                        expense_name TEXT NOT NULL,
                        atcud TEXT NOT NULL,
                        document_date TEXT NOT NULL,
                        supplier_nif TEXT NOT NULL,
                        total TEXT NOT NULL,
                        entity_name TEXT NOT NULL,
                        observations TEXT NOT NULL,
                        photo_path TEXT,
                        state TEXT NOT NULL,
                        last_error TEXT NOT NULL,
                        attempts INTEGER NOT NULL,
                        created_at INTEGER NOT NULL,
                        remote_stamp TEXT NOT NULL DEFAULT '',
                        updated_at INTEGER NOT NULL DEFAULT 0,
                        PRIMARY KEY(id)
                    )""")
                db.execSQL("""INSERT INTO pending_documents_room(
                        id,user_code,user_initials,entry_mode,qr_code,expense_stamp,expense_name,atcud,
                        document_date,supplier_nif,total,entity_name,observations,photo_path,state,last_error,
                        attempts,created_at,remote_stamp,updated_at)
                        SELECT id,user_code,user_initials,entry_mode,qr_code,expense_stamp,expense_name,atcud,
                               document_date,supplier_nif,total,entity_name,observations,photo_path,CASE WHEN state='ERROR' THEN 'RETRY' ELSE state END,last_error,
                               attempts,created_at,'',created_at
                        FROM pending_documents""")
                // The drop must come after the copy, or the rows are lost. The old table's indexes
                // go with it.
                db.execSQL("DROP TABLE pending_documents")
                db.execSQL("ALTER TABLE pending_documents_room RENAME TO pending_documents")
                // The indexes are created after the rename so they attach to the final table name.
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_pending_user ON pending_documents(user_code,state)")
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_pending_atcud ON pending_documents(atcud)")
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_pending_user_date ON pending_documents(user_code,document_date)")
            }
        }

        fun get(context: Context): PendingDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, PendingDatabase::class.java, "ibdocs_pending.db")
                .addMigrations(MIGRATION_1_2)
                .build().also { instance = it }
        }
    }
}
