/*
 * Connects the PendingDocument rows to SQLite through Room, using a single table,
 * pending_documents. The open delegate creates that table with its three indexes, or drops it.
 * When the database opens, the delegate reads the live table and compares it with a fully
 * described expected schema, and it reports an Expected/Found message on any difference. The
 * invalidation tracker and clearAllTables both act on that same table alone. One DAO instance is
 * built on first request and reused for the life of this database object.
 */
package pt.ib.ibdocs

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

@Suppress("ktlint:standard:max-line-length", "ktlint:standard:property-naming")
class PendingDatabase_Impl : PendingDatabase() {
    /**
     * Kotlin's default lazy is synchronized, so concurrent first calls to pendingDao still share
     * one PendingDocumentDao_Impl.
     */
    private val pendingDocumentDao = lazy { PendingDocumentDao_Impl(this) }

    /**
     * Room asks for this delegate when it opens the file and calls its hooks to create, validate
     * or migrate the schema.
     */
    override fun createOpenDelegate(): RoomOpenDelegate {
        val _openDelegate =
            object : RoomOpenDelegate(2, "2b475cd15ed34c35d6f6f02a45fc4d9d", "b574c0b270c6b2dbba446817afac57a5") {
                override fun createAllTables(connection: SQLiteConnection) {
                    // photo_path is the only nullable column; remote_stamp and updated_at carry
                    // DEFAULT clauses that must stay in step with the defaults expected in
                    // onValidateSchema.
                    connection.execSQL("CREATE TABLE IF NOT EXISTS `pending_documents` (`id` TEXT NOT NULL, `user_code` TEXT NOT NULL, `user_initials` TEXT NOT NULL, `entry_mode` TEXT NOT NULL, `qr_code` TEXT NOT NULL, `expense_stamp` TEXT NOT NULL, `expense_name` TEXT NOT NULL, `atcud` TEXT NOT NULL, `document_date` TEXT NOT NULL, `supplier_nif` TEXT NOT NULL, `total` TEXT NOT NULL, `entity_name` TEXT NOT NULL, `observations` TEXT NOT NULL, `photo_path` TEXT, `state` TEXT NOT NULL, `last_error` TEXT NOT NULL, `attempts` INTEGER NOT NULL, `created_at` INTEGER NOT NULL, `remote_stamp` TEXT NOT NULL DEFAULT '', `updated_at` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`))",
                    )
                    // Index names, column lists and order must match the TableInfo.Index entries
                    // below, or validation reports a mismatch.
                    connection.execSQL("CREATE INDEX IF NOT EXISTS `idx_pending_user` ON `pending_documents` (`user_code`, `state`)",
                    )
                    connection.execSQL("CREATE INDEX IF NOT EXISTS `idx_pending_atcud` ON `pending_documents` (`atcud`)",
                    )
                    connection.execSQL("CREATE INDEX IF NOT EXISTS `idx_pending_user_date` ON `pending_documents` (`user_code`, `document_date`)",
                    )
                    // INSERT OR REPLACE on a fixed id keeps exactly one row here, even if
                    // createAllTables runs again on an existing file.
                    connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
                    connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '2b475cd15ed34c35d6f6f02a45fc4d9d')",
                    )
                }

                // Only pending_documents is dropped; room_master_table stays.
                override fun dropAllTables(connection: SQLiteConnection) {
                    connection.execSQL("DROP TABLE IF EXISTS `pending_documents`")
                }

                override fun onCreate(connection: SQLiteConnection) {}

                // Sets up change tracking on this connection, so observers learn of writes to
                // pending_documents.
                override fun onOpen(connection: SQLiteConnection) {
                    internalInitInvalidationTracker(connection)
                }

                // Runs before any migration so that triggers created for change tracking do not
                // interfere with schema changes.
                override fun onPreMigrate(connection: SQLiteConnection) {
                    dropFtsSyncTriggers(connection)
                }

                override fun onPostMigrate(connection: SQLiteConnection) {}

                // Builds the expected TableInfo by hand and compares it with the one read from
                // disk; each Column takes name, type, not-null flag, primary key position (1 only
                // for id) and SQL default text.
                override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
                    val _columnsPendingDocuments = mutableMapOf<String, TableInfo.Column>()
                    _columnsPendingDocuments.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsPendingDocuments.put(
                        "user_code",
                        TableInfo.Column("user_code", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY),
                    )
                    _columnsPendingDocuments.put(
                        "user_initials",
                        TableInfo.Column("user_initials", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY),
                    )
                    _columnsPendingDocuments.put(
                        "entry_mode",
                        TableInfo.Column("entry_mode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY),
                    )
                    _columnsPendingDocuments.put("qr_code", TableInfo.Column("qr_code", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsPendingDocuments.put(
                        "expense_stamp",
                        TableInfo.Column("expense_stamp", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY),
                    )
                    _columnsPendingDocuments.put(
                        "expense_name",
                        TableInfo.Column("expense_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY),
                    )
                    _columnsPendingDocuments.put("atcud", TableInfo.Column("atcud", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsPendingDocuments.put(
                        "document_date",
                        TableInfo.Column("document_date", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY),
                    )
                    _columnsPendingDocuments.put(
                        "supplier_nif",
                        TableInfo.Column("supplier_nif", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY),
                    )
                    _columnsPendingDocuments.put("total", TableInfo.Column("total", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsPendingDocuments.put(
                        "entity_name",
                        TableInfo.Column("entity_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY),
                    )
                    _columnsPendingDocuments.put(
                        "observations",
                        TableInfo.Column("observations", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY),
                    )
                    // notNull is false here, matching the String? property, so rows may store
                    // NULL.
                    _columnsPendingDocuments.put("photo_path", TableInfo.Column("photo_path", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsPendingDocuments.put("state", TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsPendingDocuments.put("last_error", TableInfo.Column("last_error", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsPendingDocuments.put("attempts", TableInfo.Column("attempts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsPendingDocuments.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    // Defaults are SQL literal text as it appears in the schema ("''" and "0"),
                    // not Kotlin values; a table whose updated_at lacks DEFAULT 0 fails the
                    // comparison.
                    _columnsPendingDocuments.put(
                        "remote_stamp",
                        TableInfo.Column("remote_stamp", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY),
                    )
                    _columnsPendingDocuments.put(
                        "updated_at",
                        TableInfo.Column("updated_at", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY),
                    )
                    // The foreign key set stays empty, so a table on disk that declares any
                    // foreign key will not compare equal.
                    val _foreignKeysPendingDocuments = mutableSetOf<TableInfo.ForeignKey>()
                    val _indicesPendingDocuments = mutableSetOf<TableInfo.Index>()
                    _indicesPendingDocuments.add(
                        TableInfo.Index("idx_pending_user", false, listOf("user_code", "state"), listOf("ASC", "ASC")),
                    )
                    _indicesPendingDocuments.add(TableInfo.Index("idx_pending_atcud", false, listOf("atcud"), listOf("ASC")))
                    _indicesPendingDocuments.add(
                        TableInfo.Index(
                            "idx_pending_user_date",
                            false,
                            listOf("user_code", "document_date"),
                            listOf("ASC", "ASC"),
                        ),
                    )
                    val _infoPendingDocuments =
                        TableInfo("pending_documents", _columnsPendingDocuments, _foreignKeysPendingDocuments, _indicesPendingDocuments)
                    val _existingPendingDocuments = read(connection, "pending_documents")
                    // TableInfo equality covers the table name, columns, foreign keys and indices;
                    // a false result makes Room reject the open with this message, which names the
                    // entity class.
                    if (!_infoPendingDocuments.equals(_existingPendingDocuments)) {
                        return RoomOpenDelegate.ValidationResult(
                            false,
                            "pending_documents(pt.ib.ibdocs.PendingDocument).\n Expected:\n$_infoPendingDocuments\n Found:\n$_existingPendingDocuments",
                        )
                    }
                    // Reached only when the live table matches every expected column and index.
                    return RoomOpenDelegate.ValidationResult(true, null)
                }
            }
        return _openDelegate
    }

    /**
     * The shadow table and view maps are empty because the schema has no FTS tables or views;
     * pending_documents is the only tracked table.
     */
    override fun createInvalidationTracker(): InvalidationTracker {
        val _shadowTablesMap = mutableMapOf<String, String>()
        val _viewTables = mutableMapOf<String, Set<String>>()
        return InvalidationTracker(this, _shadowTablesMap, _viewTables, "pending_documents")
    }

    override fun clearAllTables() {
        // false tells performClear there are no foreign keys to account for; the call deletes all
        // rows of pending_documents.
        super.performClear(false, "pending_documents")
    }

    /**
     * Keyed by the DAO interface, so Room can check that every converter class this DAO needs has
     * been supplied.
     */
    override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
        val _typeConvertersMap = mutableMapOf<KClass<*>, List<KClass<*>>>()
        _typeConvertersMap.put(PendingDocumentDao::class, PendingDocumentDao_Impl.getRequiredConverters())
        return _typeConvertersMap
    }

    /**
     * Returns an empty set, so no auto-migration spec instances are required from the builder.
     */
    override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
        val _autoMigrationSpecsSet = mutableSetOf<KClass<out AutoMigrationSpec>>()
        return _autoMigrationSpecsSet
    }

    /**
     * Returns an empty list; version changes depend only on migrations handed to the builder.
     */
    override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
        val _autoMigrations = mutableListOf<Migration>()
        return _autoMigrations
    }

    /**
     * Returns the same lazily built DAO on every call.
     */
    override fun pendingDao(): PendingDocumentDao = pendingDocumentDao.value
}
