/*
 * Tests the SDK's SQLite store through a minimal accessor for the messages table. It checks the
 * schema version, file name and tables the manager creates, then single-row operations, batches
 * and insert-or-update, and that a DatabaseCommand runs its provider off the test thread and
 * delivers its result on the main looper. It also opens stores left at versions 5 and 6 and checks
 * how they are upgraded. setUp initializes SdkComponents with the Robolectric application, then
 * drops the manager singleton by reflection, so each test's first getInstance builds a fresh
 * helper for that application.
 */
package com.evdedex.infra.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.evdedex.infra.SdkComponents;
import com.evdedex.infra.database.operation.InsertOperation;
import com.evdedex.infra.database.operation.Operation;
import com.evdedex.infra.database.operation.QueryOperation;
import com.evdedex.infra.database.operation.UpdateOperation;
import com.evdedex.infra.database.tables.BrandProfileTable;
import com.evdedex.infra.database.tables.ConversationsTable;
import com.evdedex.infra.database.tables.DialogsTable;
import com.evdedex.infra.database.tables.FilesTable;
import com.evdedex.infra.database.tables.UsersTable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    private Context context;

    /**
     * Accessor bound to the "messages" table name; its getTable is the DbTable every test here
     * works through.
     */
    static class Messages extends BaseDbAccessor {
        Messages() {
            super("messages");
        }
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        SdkComponents.instance.init(context);
        resetManager();
    }

    /** The manager is a process-wide singleton; each test opens the store of its own app. */
    private static void resetManager() throws Exception {
        // The private static field must keep the name "instance" or this throws
        // NoSuchFieldException; passing null as the target works only because the field is static.
        Field instance = DatabaseManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Fills every not-null column of messages as the version 5 and 6 create statements below
     * define them, plus eventId, which version 6 marks UNIQUE and the tests use as the row key.
     */
    private static ContentValues message(String eventId, String text) {
        ContentValues values = new ContentValues();
        values.put("eventId", eventId);
        values.put("text", text);
        values.put("contentType", "text/plain");
        values.put("type", 0);
        values.put("status", 0);
        values.put("timeStamp", 1000L);
        values.put("encryptVer", 1);
        return values;
    }

    @Test
    public void opensTheStoreAndRunsTableOperations() {
        DbTable table = new Messages().getTable();
        SQLiteDatabase db = DatabaseManager.getInstance().getHelper().getReadableDatabase();
        // Version 7 is the current schema; the upgrade test starts from 5 and 6 and expects to
        // reach it.
        assertEquals(7, db.getVersion());
        assertTrue(db.getPath().endsWith("lp_infra_tables.db"));
        for (String name : new String[]{"messages", "dialogs", "conversations", "brandProfile", "users", "files"}) {
            Cursor c = db.rawQuery("select name from sqlite_master where type='table' and name=?", new String[]{name});
            assertTrue(name, c.moveToFirst());
            c.close();
        }

        long rowId = table.insert(message("e1", "hello"));
        assertTrue(rowId > 0);
        // With eventId e1 already present, insertOrReplace reports -1 rather than a row id.
        assertEquals(-1, table.insertOrReplace(message("e1", "again")));
        ContentValues update = new ContentValues();
        update.put("text", "changed");
        assertEquals(1, table.update(update, "eventId = ?", new String[]{"e1"}));
        // The result is read without moveToFirst, so the test expects query to hand back a cursor
        // already on its first row.
        Cursor c = table.query(null, "eventId = ?", new String[]{"e1"}, null, null, null);
        assertEquals("changed", c.getString(c.getColumnIndexOrThrow("text")));
        c.close();
        // Replace resolves the eventId conflict by deleting the old row and inserting a new one,
        // which gets a larger autoincrement id than the first insert.
        assertTrue(table.replace(message("e1", "replaced")) > rowId);
        // rawQuery takes its selection arguments as varargs, and here the cursor is moved to its
        // first row explicitly.
        c = table.rawQuery("select text from messages where eventId = ?", "e1");
        assertTrue(c.moveToFirst());
        assertEquals("replaced", c.getString(0));
        c.close();
        assertEquals(1, table.delete("eventId = ?", new String[]{"e1"}));
        c = table.query(null, null, null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void batchAndInsertOrUpdateReportInsertedRows() {
        DbTable table = new Messages().getTable();
        List<Long> results = new ArrayList<>();
        InsertOperation insert = new InsertOperation(message("e1", "one"));
        // Only the insert has a listener, so exactly one row id should arrive however many
        // operations the batch holds.
        insert.setListener(results::add);
        ContentValues changed = new ContentValues();
        changed.put("text", "two");
        QueryOperation update = new QueryOperation(changed, "eventId = ?", new String[]{"e1"});
        List<Operation> batch = new ArrayList<>();
        batch.add(insert);
        batch.add(update);
        table.executeBatch(batch);
        assertEquals(1, results.size());

        // e1 exists, so the update values ("two") are applied and -1 comes back; for e2 nothing
        // matches, so the primary values are inserted and a positive row id is returned.
        assertEquals(-1, table.insertOrUpdateInTransaction(message("e1", "x"), changed, "eventId = ?", new String[]{"e1"}));
        assertTrue(table.insertOrUpdateInTransaction(message("e2", "y"), changed, "eventId = ?", new String[]{"e2"}) > 0);
        // Ordering by eventId puts e1 before e2, so the first row must be the updated "two" and
        // the second the inserted "y".
        Cursor c = table.query(new String[]{"text"}, null, null, null, null, "eventId");
        assertEquals("two", c.getString(0));
        assertTrue(c.moveToNext());
        assertEquals("y", c.getString(0));
        c.close();

        // In a batch, a match takes the update values and a new row the primary ones.
        batch.clear();
        // Mutating changed affects only the UpdateOperations built below; the earlier operations
        // have already run.
        changed.put("text", "three");
        batch.add(new UpdateOperation(changed, message("e1", "whole"), "eventId = ?", new String[]{"e1"}));
        batch.add(new UpdateOperation(changed, message("e3", "new"), "eventId = ?", new String[]{"e3"}));
        table.executeBatch(batch);
        // e1 should carry "three" from the update values, and e3, which had no row, should be
        // inserted with "new" from the primary values.
        c = table.query(new String[]{"text"}, "eventId in ('e1', 'e3')", null, null, null, "eventId");
        assertEquals(2, c.getCount());
        assertEquals("three", c.getString(0));
        assertTrue(c.moveToNext());
        assertEquals("new", c.getString(0));
        c.close();
    }

    @Test
    public void commandDeliversItsResultOnTheMainThread() throws Exception {
        AtomicReference<Boolean> onMain = new AtomicReference<>();
        AtomicReference<Thread> providerThread = new AtomicReference<>();
        new DatabaseCommand<>(() -> {
            providerThread.set(Thread.currentThread());
            return 42;
        }).setResultCallback(data -> onMain.set(data == 42 && Looper.myLooper() == Looper.getMainLooper())).execute();
        // The callback is posted to the main looper, which under Robolectric runs queued work only
        // when idled here; polling 500 times at 10 ms allows about 5 seconds for the provider's
        // thread.
        for (int i = 0; i < 500 && onMain.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(onMain.get());
        assertFalse(providerThread.get() == Thread.currentThread());
    }

    @Test
    public void upgradesMessagesFromOlderVersions() throws Exception {
        // For each version the old file is built by hand and its version set, so the manager's
        // first open must upgrade it to 7.
        for (int version : new int[]{5, 6}) {
            // Deleting first keeps the file left by the previous pass or test from leaking into
            // this one.
            context.deleteDatabase("lp_infra_tables.db");
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("lp_infra_tables.db"), null);
            if (version == 5) {
                // Version 5 messages have no eventId and name the conversation column convID
                // instead of dialogId.
                old.execSQL("create table messages(_id integer primary key autoincrement, serverSequence integer, convID text, text text not null, contentType text not null, type integer not null, status integer not null, originatorId text, timeStamp big int not null, encryptVer integer not null)");
                old.execSQL("insert into messages(serverSequence, convID, text, contentType, type, status, timeStamp, encryptVer) values (3, 'c1', 'hi', 'text/plain', 0, 0, 5, 1)");
                old.execSQL("create table conversations(conversationId text, brandId text, targetId text, unread_msg integer, start_time big int, close_time big int, request_id big int, ttr_type integer, showed_csat integer, close_reason integer, updating_in_progress_semaphore integer, state integer, assignedAgentId text, last_server_sequence integer)");
                old.execSQL("insert into conversations values ('c1', 'b1', 'b1', 0, 1, -1, 7, 0, -1, -1, 0, 1, 'agent', 3)");
            } else {
                // Version 6 already has eventId and dialogId, and its conversations and dialogs
                // come from the current definitions with no rows, so dialogs should stay empty.
                old.execSQL("create table messages(_id integer primary key autoincrement, eventId text UNIQUE, serverSequence integer, dialogId text, text text not null, contentType text not null, type integer not null, status integer not null, originatorId text, timeStamp big int not null, encryptVer integer not null)");
                old.execSQL("insert into messages(eventId, serverSequence, dialogId, text, contentType, type, status, timeStamp, encryptVer) values ('1', 3, 'c1', 'hi', 'text/plain', 0, 0, 5, 1)");
                old.execSQL(new ConversationsTable().getCreateSql());
                old.execSQL(new DialogsTable().getCreateSql());
            }
            // The remaining tables come from the current definitions in both passes, so only
            // messages, conversations and dialogs differ between the two starting points.
            old.execSQL(new BrandProfileTable().getCreateSql());
            old.execSQL(new UsersTable().getCreateSql());
            old.execSQL(new FilesTable().getCreateSql());
            old.setVersion(version);
            old.close();

            // Requesting metadata makes the query fail unless the upgrade added that column; this
            // first access is also what opens and upgrades the file.
            Cursor c = new Messages().getTable().query(new String[]{"eventId", "dialogId", "text", "metadata"}, null, null, null, null, null);
            assertEquals(1, c.getCount());
            // Both passes must yield eventId "1" and dialogId "c1": version 6 stored them as such,
            // while version 5 had no eventId and kept the conversation in convID.
            assertEquals("1", c.getString(0));
            assertEquals("c1", c.getString(1));
            assertEquals("hi", c.getString(2));
            c.close();
            c = DatabaseManager.getInstance().getHelper().getReadableDatabase().rawQuery("select dialog_id, assigned_agent_id from dialogs", null);
            assertEquals(version == 5 ? 1 : 0, c.getCount());
            c.close();
            // The helper is closed before the singleton is dropped so its open handle on the file
            // is not left behind for the next pass.
            DatabaseManager.getInstance().getHelper().close();
            resetManager();
        }
    }
}
