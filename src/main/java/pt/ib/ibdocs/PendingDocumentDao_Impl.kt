/*
 * Keeps document records in the pending_documents table of a RoomDatabase and lets callers add,
 * read, watch, update and delete them. Writes (insert, delete and the mark and update methods) run
 * through performSuspending on a writable connection inside a transaction. One-shot reads use a
 * read-only connection without a transaction. The observe methods return Flows from createFlow
 * that run their query again whenever pending_documents changes. Every read maps columns by name
 * into the twenty-argument PendingDocument constructor, and the insert adapter binds the same
 * twenty fields by position. The state column drives a workflow: two queries select four states,
 * and editing a document or its photo sets it back to PENDING with an empty error.
 */
package pt.ib.ibdocs

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements PendingDocumentDao with one prepared statement per call. Each statement is closed in
 * a finally block, so a failed bind, step or column lookup does not leak it.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class PendingDocumentDao_Impl public constructor(
  __db: RoomDatabase,
) : PendingDocumentDao {
  /**
   * The database that every method uses for its connection, transaction and change tracking; it is
   * set once in init and never replaced.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by insert; it holds the INSERT text and the rule for binding a
   * PendingDocument into it.
   */
  private val __insertAdapterOfPendingDocument: EntityInsertAdapter<PendingDocument>
  init {
    this.__db = __db
    this.__insertAdapterOfPendingDocument = object : EntityInsertAdapter<PendingDocument>() {
      // OR ABORT means any constraint violation stops the statement and throws out of insert; an
      // existing row is never replaced or silently skipped. The column list order defines
      // parameter positions 1 to 20 that bind must follow.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `pending_documents` (`id`,`user_code`,`user_initials`,`entry_mode`,`qr_code`,`expense_stamp`,`expense_name`,`atcud`,`document_date`,`supplier_nif`,`total`,`entity_name`,`observations`,`photo_path`,`state`,`last_error`,`attempts`,`created_at`,`remote_stamp`,`updated_at`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholders are numbered from 1 in the same order as the column list, so adding or moving
      // a column means renumbering every later bind here and keeping the read mapping in step.
      protected override fun bind(statement: SQLiteStatement, entity: PendingDocument) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.userCode)
        statement.bindText(3, entity.userInitials)
        statement.bindText(4, entity.entryMode)
        statement.bindText(5, entity.qrCode)
        statement.bindText(6, entity.expenseTypeStamp)
        statement.bindText(7, entity.expenseTypeName)
        statement.bindText(8, entity.atcud)
        statement.bindText(9, entity.documentDate)
        statement.bindText(10, entity.supplierNif)
        statement.bindText(11, entity.total)
        statement.bindText(12, entity.entityName)
        statement.bindText(13, entity.observations)
        // photoPath is the only nullable field, so it is the only one that needs an explicit NULL
        // bind; the other text fields are bound as they are.
        val _tmpPhotoPath: String? = entity.photoPath
        if (_tmpPhotoPath == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpPhotoPath)
        }
        statement.bindText(15, entity.state)
        statement.bindText(16, entity.lastError)
        // attempts is an Int on the entity but SQLite integers are 64-bit, so it is widened here
        // and narrowed back with toInt() when read.
        statement.bindLong(17, entity.attempts.toLong())
        // createdAt and updatedAt are already Long, so they are bound without conversion; list
        // queries sort by the created_at value stored here.
        statement.bindLong(18, entity.createdAt)
        statement.bindText(19, entity.remoteStamp)
        statement.bindLong(20, entity.updatedAt)
      }
    }
  }

  /**
   * Flags are false for read-only and true for transaction, so the insert gets a writable
   * connection and either fully commits or rolls back. Tables written here invalidate any open
   * Flow on pending_documents.
   */
  public override suspend fun insert(item: PendingDocument): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfPendingDocument.insert(_connection, item)
  }

  public override suspend fun existsAtcud(atcud: String): Boolean {
    // Compares with both sides trimmed and upper-cased, so " ab12 " matches a stored "AB12".
    // SQLite's built-in UPPER converts only ASCII letters, so non-ASCII case differences still
    // count as different values. EXISTS yields 1 or 0 and stops at the first match.
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM pending_documents WHERE UPPER(TRIM(atcud)) = UPPER(TRIM(?)) LIMIT 1)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, atcud)
        val _result: Boolean
        // EXISTS always produces exactly one row, so the false branch only covers a step that
        // returns no row; any non-zero value is read as true.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun count(userCode: String): Int {
    // Counts every row for the user regardless of state; COUNT(*) returns one row with 0 when
    // nothing matches, so the 0 fallback matches that result.
    val _sql: String = "SELECT COUNT(*) FROM pending_documents WHERE user_code = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, userCode)
        val _result: Int
        if (_stmt.step()) {
          // The 64-bit count is narrowed to Int; counts above Int.MAX_VALUE would wrap.
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same query as count, but as a Flow: it emits a fresh count first and again after each change
   * to pending_documents, including changes to other users' rows, which can repeat the same
   * number.
   */
  public override fun observeCount(userCode: String): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM pending_documents WHERE user_code = ?"
    // false asks for no transaction; the array names the tables whose changes trigger a rerun, so
    // a query that starts reading another table must add it here.
    return createFlow(__db, false, arrayOf("pending_documents")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, userCode)
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeSyncCandidateCount(userCode: String): Flow<Int> {
    // The four states listed here must stay identical to the ones in listSyncCandidates, or the
    // count shown and the rows returned for syncing would disagree. For example, a row in any
    // other state is left out of both.
    val _sql: String = """
        |SELECT COUNT(*) FROM pending_documents
        |              WHERE user_code = ? AND state IN ('PENDING','RETRY','PHOTO_RETRY','BLOCKED_AUTH')""".trimMargin()
    return createFlow(__db, false, arrayOf("pending_documents")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, userCode)
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Answers whether any row belongs to a user other than userCode; with rows for "A" and "B",
   * passing "A" gives true and, once only "A" rows remain, false.
   */
  public override suspend fun hasForOtherUser(userCode: String): Boolean {
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM pending_documents WHERE user_code <> ? LIMIT 1)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, userCode)
        val _result: Boolean
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun list(userCode: String): List<PendingDocument> {
    // Rows come back oldest first by created_at; rows with equal created_at have no defined order
    // among themselves.
    val _sql: String = "SELECT * FROM pending_documents WHERE user_code = ? ORDER BY created_at"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, userCode)
        // Columns are looked up by name, so the order SELECT * returns them in does not matter; a
        // missing column throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserCode: Int = getColumnIndexOrThrow(_stmt, "user_code")
        val _columnIndexOfUserInitials: Int = getColumnIndexOrThrow(_stmt, "user_initials")
        val _columnIndexOfEntryMode: Int = getColumnIndexOrThrow(_stmt, "entry_mode")
        val _columnIndexOfQrCode: Int = getColumnIndexOrThrow(_stmt, "qr_code")
        val _columnIndexOfExpenseTypeStamp: Int = getColumnIndexOrThrow(_stmt, "expense_stamp")
        val _columnIndexOfExpenseTypeName: Int = getColumnIndexOrThrow(_stmt, "expense_name")
        val _columnIndexOfAtcud: Int = getColumnIndexOrThrow(_stmt, "atcud")
        val _columnIndexOfDocumentDate: Int = getColumnIndexOrThrow(_stmt, "document_date")
        val _columnIndexOfSupplierNif: Int = getColumnIndexOrThrow(_stmt, "supplier_nif")
        val _columnIndexOfTotal: Int = getColumnIndexOrThrow(_stmt, "total")
        val _columnIndexOfEntityName: Int = getColumnIndexOrThrow(_stmt, "entity_name")
        val _columnIndexOfObservations: Int = getColumnIndexOrThrow(_stmt, "observations")
        val _columnIndexOfPhotoPath: Int = getColumnIndexOrThrow(_stmt, "photo_path")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "last_error")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfRemoteStamp: Int = getColumnIndexOrThrow(_stmt, "remote_stamp")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        // A user with no rows gets an empty list, not null.
        val _result: MutableList<PendingDocument> = mutableListOf()
        while (_stmt.step()) {
          val _item: PendingDocument
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpUserCode: String
          _tmpUserCode = _stmt.getText(_columnIndexOfUserCode)
          val _tmpUserInitials: String
          _tmpUserInitials = _stmt.getText(_columnIndexOfUserInitials)
          val _tmpEntryMode: String
          _tmpEntryMode = _stmt.getText(_columnIndexOfEntryMode)
          val _tmpQrCode: String
          _tmpQrCode = _stmt.getText(_columnIndexOfQrCode)
          val _tmpExpenseTypeStamp: String
          _tmpExpenseTypeStamp = _stmt.getText(_columnIndexOfExpenseTypeStamp)
          val _tmpExpenseTypeName: String
          _tmpExpenseTypeName = _stmt.getText(_columnIndexOfExpenseTypeName)
          val _tmpAtcud: String
          _tmpAtcud = _stmt.getText(_columnIndexOfAtcud)
          val _tmpDocumentDate: String
          _tmpDocumentDate = _stmt.getText(_columnIndexOfDocumentDate)
          val _tmpSupplierNif: String
          _tmpSupplierNif = _stmt.getText(_columnIndexOfSupplierNif)
          val _tmpTotal: String
          _tmpTotal = _stmt.getText(_columnIndexOfTotal)
          val _tmpEntityName: String
          _tmpEntityName = _stmt.getText(_columnIndexOfEntityName)
          val _tmpObservations: String
          _tmpObservations = _stmt.getText(_columnIndexOfObservations)
          // photo_path is checked for NULL first because getText cannot yield a nullable value;
          // the other text columns are read directly.
          val _tmpPhotoPath: String?
          if (_stmt.isNull(_columnIndexOfPhotoPath)) {
            _tmpPhotoPath = null
          } else {
            _tmpPhotoPath = _stmt.getText(_columnIndexOfPhotoPath)
          }
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpLastError: String
          _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          val _tmpAttempts: Int
          // Narrows the stored 64-bit attempts back to the Int the entity holds.
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpRemoteStamp: String
          _tmpRemoteStamp = _stmt.getText(_columnIndexOfRemoteStamp)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          // Arguments are positional and must follow the constructor's parameter order, which is
          // the same order the insert adapter binds.
          _item = PendingDocument(_tmpId,_tmpUserCode,_tmpUserInitials,_tmpEntryMode,_tmpQrCode,_tmpExpenseTypeStamp,_tmpExpenseTypeName,_tmpAtcud,_tmpDocumentDate,_tmpSupplierNif,_tmpTotal,_tmpEntityName,_tmpObservations,_tmpPhotoPath,_tmpState,_tmpLastError,_tmpAttempts,_tmpCreatedAt,_tmpRemoteStamp,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the user's rows, oldest first, once at collection start and again after any change to
   * pending_documents.
   */
  public override fun observeList(userCode: String): Flow<List<PendingDocument>> {
    val _sql: String = "SELECT * FROM pending_documents WHERE user_code = ? ORDER BY created_at"
    // The whole list is rebuilt on each rerun, so each emission is a new list object built from
    // that read.
    return createFlow(__db, false, arrayOf("pending_documents")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, userCode)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserCode: Int = getColumnIndexOrThrow(_stmt, "user_code")
        val _columnIndexOfUserInitials: Int = getColumnIndexOrThrow(_stmt, "user_initials")
        val _columnIndexOfEntryMode: Int = getColumnIndexOrThrow(_stmt, "entry_mode")
        val _columnIndexOfQrCode: Int = getColumnIndexOrThrow(_stmt, "qr_code")
        val _columnIndexOfExpenseTypeStamp: Int = getColumnIndexOrThrow(_stmt, "expense_stamp")
        val _columnIndexOfExpenseTypeName: Int = getColumnIndexOrThrow(_stmt, "expense_name")
        val _columnIndexOfAtcud: Int = getColumnIndexOrThrow(_stmt, "atcud")
        val _columnIndexOfDocumentDate: Int = getColumnIndexOrThrow(_stmt, "document_date")
        val _columnIndexOfSupplierNif: Int = getColumnIndexOrThrow(_stmt, "supplier_nif")
        val _columnIndexOfTotal: Int = getColumnIndexOrThrow(_stmt, "total")
        val _columnIndexOfEntityName: Int = getColumnIndexOrThrow(_stmt, "entity_name")
        val _columnIndexOfObservations: Int = getColumnIndexOrThrow(_stmt, "observations")
        val _columnIndexOfPhotoPath: Int = getColumnIndexOrThrow(_stmt, "photo_path")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "last_error")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfRemoteStamp: Int = getColumnIndexOrThrow(_stmt, "remote_stamp")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: MutableList<PendingDocument> = mutableListOf()
        while (_stmt.step()) {
          val _item: PendingDocument
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpUserCode: String
          _tmpUserCode = _stmt.getText(_columnIndexOfUserCode)
          val _tmpUserInitials: String
          _tmpUserInitials = _stmt.getText(_columnIndexOfUserInitials)
          val _tmpEntryMode: String
          _tmpEntryMode = _stmt.getText(_columnIndexOfEntryMode)
          val _tmpQrCode: String
          _tmpQrCode = _stmt.getText(_columnIndexOfQrCode)
          val _tmpExpenseTypeStamp: String
          _tmpExpenseTypeStamp = _stmt.getText(_columnIndexOfExpenseTypeStamp)
          val _tmpExpenseTypeName: String
          _tmpExpenseTypeName = _stmt.getText(_columnIndexOfExpenseTypeName)
          val _tmpAtcud: String
          _tmpAtcud = _stmt.getText(_columnIndexOfAtcud)
          val _tmpDocumentDate: String
          _tmpDocumentDate = _stmt.getText(_columnIndexOfDocumentDate)
          val _tmpSupplierNif: String
          _tmpSupplierNif = _stmt.getText(_columnIndexOfSupplierNif)
          val _tmpTotal: String
          _tmpTotal = _stmt.getText(_columnIndexOfTotal)
          val _tmpEntityName: String
          _tmpEntityName = _stmt.getText(_columnIndexOfEntityName)
          val _tmpObservations: String
          _tmpObservations = _stmt.getText(_columnIndexOfObservations)
          val _tmpPhotoPath: String?
          if (_stmt.isNull(_columnIndexOfPhotoPath)) {
            _tmpPhotoPath = null
          } else {
            _tmpPhotoPath = _stmt.getText(_columnIndexOfPhotoPath)
          }
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpLastError: String
          _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpRemoteStamp: String
          _tmpRemoteStamp = _stmt.getText(_columnIndexOfRemoteStamp)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = PendingDocument(_tmpId,_tmpUserCode,_tmpUserInitials,_tmpEntryMode,_tmpQrCode,_tmpExpenseTypeStamp,_tmpExpenseTypeName,_tmpAtcud,_tmpDocumentDate,_tmpSupplierNif,_tmpTotal,_tmpEntityName,_tmpObservations,_tmpPhotoPath,_tmpState,_tmpLastError,_tmpAttempts,_tmpCreatedAt,_tmpRemoteStamp,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun find(id: String): PendingDocument? {
    // Looks up one row by id; LIMIT 1 makes the query stop after the first match.
    val _sql: String = "SELECT * FROM pending_documents WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserCode: Int = getColumnIndexOrThrow(_stmt, "user_code")
        val _columnIndexOfUserInitials: Int = getColumnIndexOrThrow(_stmt, "user_initials")
        val _columnIndexOfEntryMode: Int = getColumnIndexOrThrow(_stmt, "entry_mode")
        val _columnIndexOfQrCode: Int = getColumnIndexOrThrow(_stmt, "qr_code")
        val _columnIndexOfExpenseTypeStamp: Int = getColumnIndexOrThrow(_stmt, "expense_stamp")
        val _columnIndexOfExpenseTypeName: Int = getColumnIndexOrThrow(_stmt, "expense_name")
        val _columnIndexOfAtcud: Int = getColumnIndexOrThrow(_stmt, "atcud")
        val _columnIndexOfDocumentDate: Int = getColumnIndexOrThrow(_stmt, "document_date")
        val _columnIndexOfSupplierNif: Int = getColumnIndexOrThrow(_stmt, "supplier_nif")
        val _columnIndexOfTotal: Int = getColumnIndexOrThrow(_stmt, "total")
        val _columnIndexOfEntityName: Int = getColumnIndexOrThrow(_stmt, "entity_name")
        val _columnIndexOfObservations: Int = getColumnIndexOrThrow(_stmt, "observations")
        val _columnIndexOfPhotoPath: Int = getColumnIndexOrThrow(_stmt, "photo_path")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "last_error")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfRemoteStamp: Int = getColumnIndexOrThrow(_stmt, "remote_stamp")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: PendingDocument?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpUserCode: String
          _tmpUserCode = _stmt.getText(_columnIndexOfUserCode)
          val _tmpUserInitials: String
          _tmpUserInitials = _stmt.getText(_columnIndexOfUserInitials)
          val _tmpEntryMode: String
          _tmpEntryMode = _stmt.getText(_columnIndexOfEntryMode)
          val _tmpQrCode: String
          _tmpQrCode = _stmt.getText(_columnIndexOfQrCode)
          val _tmpExpenseTypeStamp: String
          _tmpExpenseTypeStamp = _stmt.getText(_columnIndexOfExpenseTypeStamp)
          val _tmpExpenseTypeName: String
          _tmpExpenseTypeName = _stmt.getText(_columnIndexOfExpenseTypeName)
          val _tmpAtcud: String
          _tmpAtcud = _stmt.getText(_columnIndexOfAtcud)
          val _tmpDocumentDate: String
          _tmpDocumentDate = _stmt.getText(_columnIndexOfDocumentDate)
          val _tmpSupplierNif: String
          _tmpSupplierNif = _stmt.getText(_columnIndexOfSupplierNif)
          val _tmpTotal: String
          _tmpTotal = _stmt.getText(_columnIndexOfTotal)
          val _tmpEntityName: String
          _tmpEntityName = _stmt.getText(_columnIndexOfEntityName)
          val _tmpObservations: String
          _tmpObservations = _stmt.getText(_columnIndexOfObservations)
          val _tmpPhotoPath: String?
          if (_stmt.isNull(_columnIndexOfPhotoPath)) {
            _tmpPhotoPath = null
          } else {
            _tmpPhotoPath = _stmt.getText(_columnIndexOfPhotoPath)
          }
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpLastError: String
          _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpRemoteStamp: String
          _tmpRemoteStamp = _stmt.getText(_columnIndexOfRemoteStamp)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = PendingDocument(_tmpId,_tmpUserCode,_tmpUserInitials,_tmpEntryMode,_tmpQrCode,_tmpExpenseTypeStamp,_tmpExpenseTypeName,_tmpAtcud,_tmpDocumentDate,_tmpSupplierNif,_tmpTotal,_tmpEntityName,_tmpObservations,_tmpPhotoPath,_tmpState,_tmpLastError,_tmpAttempts,_tmpCreatedAt,_tmpRemoteStamp,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun listSyncCandidates(userCode: String): List<PendingDocument> {
    // Selects the user's rows in the four states also used by observeSyncCandidateCount, oldest
    // first. Rows in any other state are never returned here, whatever their remote_stamp or
    // attempts.
    val _sql: String = """
        |SELECT * FROM pending_documents
        |           WHERE user_code = ? AND state IN ('PENDING','RETRY','PHOTO_RETRY','BLOCKED_AUTH')
        |           ORDER BY created_at""".trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, userCode)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserCode: Int = getColumnIndexOrThrow(_stmt, "user_code")
        val _columnIndexOfUserInitials: Int = getColumnIndexOrThrow(_stmt, "user_initials")
        val _columnIndexOfEntryMode: Int = getColumnIndexOrThrow(_stmt, "entry_mode")
        val _columnIndexOfQrCode: Int = getColumnIndexOrThrow(_stmt, "qr_code")
        val _columnIndexOfExpenseTypeStamp: Int = getColumnIndexOrThrow(_stmt, "expense_stamp")
        val _columnIndexOfExpenseTypeName: Int = getColumnIndexOrThrow(_stmt, "expense_name")
        val _columnIndexOfAtcud: Int = getColumnIndexOrThrow(_stmt, "atcud")
        val _columnIndexOfDocumentDate: Int = getColumnIndexOrThrow(_stmt, "document_date")
        val _columnIndexOfSupplierNif: Int = getColumnIndexOrThrow(_stmt, "supplier_nif")
        val _columnIndexOfTotal: Int = getColumnIndexOrThrow(_stmt, "total")
        val _columnIndexOfEntityName: Int = getColumnIndexOrThrow(_stmt, "entity_name")
        val _columnIndexOfObservations: Int = getColumnIndexOrThrow(_stmt, "observations")
        val _columnIndexOfPhotoPath: Int = getColumnIndexOrThrow(_stmt, "photo_path")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "last_error")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfRemoteStamp: Int = getColumnIndexOrThrow(_stmt, "remote_stamp")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: MutableList<PendingDocument> = mutableListOf()
        while (_stmt.step()) {
          val _item: PendingDocument
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpUserCode: String
          _tmpUserCode = _stmt.getText(_columnIndexOfUserCode)
          val _tmpUserInitials: String
          _tmpUserInitials = _stmt.getText(_columnIndexOfUserInitials)
          val _tmpEntryMode: String
          _tmpEntryMode = _stmt.getText(_columnIndexOfEntryMode)
          val _tmpQrCode: String
          _tmpQrCode = _stmt.getText(_columnIndexOfQrCode)
          val _tmpExpenseTypeStamp: String
          _tmpExpenseTypeStamp = _stmt.getText(_columnIndexOfExpenseTypeStamp)
          val _tmpExpenseTypeName: String
          _tmpExpenseTypeName = _stmt.getText(_columnIndexOfExpenseTypeName)
          val _tmpAtcud: String
          _tmpAtcud = _stmt.getText(_columnIndexOfAtcud)
          val _tmpDocumentDate: String
          _tmpDocumentDate = _stmt.getText(_columnIndexOfDocumentDate)
          val _tmpSupplierNif: String
          _tmpSupplierNif = _stmt.getText(_columnIndexOfSupplierNif)
          val _tmpTotal: String
          _tmpTotal = _stmt.getText(_columnIndexOfTotal)
          val _tmpEntityName: String
          _tmpEntityName = _stmt.getText(_columnIndexOfEntityName)
          val _tmpObservations: String
          _tmpObservations = _stmt.getText(_columnIndexOfObservations)
          val _tmpPhotoPath: String?
          if (_stmt.isNull(_columnIndexOfPhotoPath)) {
            _tmpPhotoPath = null
          } else {
            _tmpPhotoPath = _stmt.getText(_columnIndexOfPhotoPath)
          }
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpLastError: String
          _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpRemoteStamp: String
          _tmpRemoteStamp = _stmt.getText(_columnIndexOfRemoteStamp)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = PendingDocument(_tmpId,_tmpUserCode,_tmpUserInitials,_tmpEntryMode,_tmpQrCode,_tmpExpenseTypeStamp,_tmpExpenseTypeName,_tmpAtcud,_tmpDocumentDate,_tmpSupplierNif,_tmpTotal,_tmpEntityName,_tmpObservations,_tmpPhotoPath,_tmpState,_tmpLastError,_tmpAttempts,_tmpCreatedAt,_tmpRemoteStamp,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deleting an id that does not exist changes nothing and raises no error, so callers cannot tell
   * from this call whether a row was removed.
   */
  public override suspend fun delete(id: String) {
    val _sql: String = "DELETE FROM pending_documents WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, id)
        // A DELETE yields no rows, so the step result is ignored; the step alone executes the
        // statement.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun markState(
    id: String,
    state: String,
    error: String,
    attemptIncrement: Int,
    updatedAt: Long,
  ) {
    // attempts is increased in SQL rather than set, so the add uses the stored value at run time.
    // Example: stored 2 with attemptIncrement 1 becomes 3; passing 0 changes state and error
    // without counting an attempt. An unknown id updates no row.
    val _sql: String = """
        |UPDATE pending_documents
        |           SET state = ?, last_error = ?, attempts = attempts + ?, updated_at = ?
        |           WHERE id = ?""".trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Parameter positions follow the SET list first and the WHERE id last; reordering the SQL
        // requires reordering these binds.
        _stmt.bindText(_argIndex, state)
        _argIndex = 2
        _stmt.bindText(_argIndex, error)
        _argIndex = 3
        _stmt.bindLong(_argIndex, attemptIncrement.toLong())
        _argIndex = 4
        _stmt.bindLong(_argIndex, updatedAt)
        _argIndex = 5
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun markRemote(
    id: String,
    stamp: String,
    state: String,
    error: String,
    updatedAt: Long,
  ) {
    // Records the remote stamp together with the new state and error in one statement; attempts is
    // left as stored.
    val _sql: String = """
        |UPDATE pending_documents
        |           SET remote_stamp = ?, state = ?, last_error = ?, updated_at = ?
        |           WHERE id = ?""".trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Position 1 is remote_stamp, then state, last_error, updated_at, and id last in the WHERE
        // clause.
        _stmt.bindText(_argIndex, stamp)
        _argIndex = 2
        _stmt.bindText(_argIndex, state)
        _argIndex = 3
        _stmt.bindText(_argIndex, error)
        _argIndex = 4
        _stmt.bindLong(_argIndex, updatedAt)
        _argIndex = 5
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updatePhoto(
    id: String,
    path: String?,
    updatedAt: Long,
  ) {
    // Setting a photo also moves the row to PENDING and clears last_error, so a row in any state,
    // for example PHOTO_RETRY, becomes a candidate again; attempts and remote_stamp are kept.
    val _sql: String = """
        |UPDATE pending_documents
        |           SET photo_path = ?, state = 'PENDING', last_error = '', updated_at = ?
        |           WHERE id = ?""".trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // A null path binds SQL NULL, which clears the stored photo, and reads then return
        // photoPath as null.
        if (path == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, path)
        }
        _argIndex = 2
        _stmt.bindLong(_argIndex, updatedAt)
        _argIndex = 3
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateDocument(
    id: String,
    expenseStamp: String,
    expenseName: String,
    atcud: String,
    documentDate: String,
    supplierNif: String,
    total: String,
    entityName: String,
    observations: String,
    updatedAt: Long,
  ) {
    // Overwrites the editable fields and resets state to PENDING, last_error and remote_stamp to
    // empty text, so the row no longer carries the stamp set by markRemote. attempts, created_at
    // and the user fields are not touched.
    val _sql: String = """
        |UPDATE pending_documents SET
        |           expense_stamp = ?, expense_name = ?, atcud = ?,
        |           document_date = ?, supplier_nif = ?, total = ?,
        |           entity_name = ?, observations = ?,
        |           state = 'PENDING', last_error = '', remote_stamp = '', updated_at = ?
        |           WHERE id = ?""".trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Ten placeholders: positions 1 to 8 follow the SET order of the edited fields, 9 is
        // updated_at and 10 is the id in WHERE.
        _stmt.bindText(_argIndex, expenseStamp)
        _argIndex = 2
        _stmt.bindText(_argIndex, expenseName)
        _argIndex = 3
        _stmt.bindText(_argIndex, atcud)
        _argIndex = 4
        _stmt.bindText(_argIndex, documentDate)
        _argIndex = 5
        _stmt.bindText(_argIndex, supplierNif)
        _argIndex = 6
        _stmt.bindText(_argIndex, total)
        _argIndex = 7
        _stmt.bindText(_argIndex, entityName)
        _argIndex = 8
        _stmt.bindText(_argIndex, observations)
        _argIndex = 9
        _stmt.bindLong(_argIndex, updatedAt)
        _argIndex = 10
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No type converters are needed, because every column is stored as plain text or integer.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
