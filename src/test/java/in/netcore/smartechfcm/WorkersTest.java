package in.netcore.smartechfcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import in.netcore.smartechfcm.database.EventDatabase;
import in.netcore.smartechfcm.exception.ExceptionLogWorker;
import in.netcore.smartechfcm.model.RequestType;
import in.netcore.smartechfcm.worker.SlavePushAmpWorker;
import in.netcore.smartechfcm.workmanager.SlaveDBEventUploadWorker;
import in.netcore.smartechfcm.workmanager.SlaveDBSyncWorker;
import in.netcore.smartechfcm.workmanager.SlaveNetworkWorker;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.PushServer;

@RunWith(RobolectricTestRunner.class)
public class WorkersTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("smartech_prefs", 0);
    private PushServer server;
    private EventDatabase database;

    @Before
    public void setUp() throws Exception {
        // SynchronousExecutor runs each worker on the enqueuing thread, so states are final when
        // read.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        server = new PushServer().start();
        database = EventDatabase.getInstance(app);
    }

    @After
    public void tearDown() {
        server.stop();
        // Later tests must fall back to the push-amp url the worker has by default.
        System.clearProperty("smartech.pushamp.url");
    }

    private long insertRow(String data, int status) {
        ContentValues values = new ContentValues();
        values.put("url", server.url("/events"));
        values.put("data", data);
        // The tests treat status 0 as pending and 1 as in flight.
        values.put("status", status);
        return database.getWritableDatabase().insert("events", null, values);
    }

    private WorkInfo.State run(Class<? extends ListenableWorker> worker, Data input) throws Exception {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(worker).setInputData(input).build();
        WorkManager workManager = WorkManager.getInstance(app);
        // Waiting on the enqueue result is enough, since the executor has already run the work.
        workManager.enqueue(request).getResult().get();
        return workManager.getWorkInfoById(request.getId()).get().getState();
    }

    private static Data input(String url, String data, long rowId, int type) {
        // The keys the workers read their task from; a row id of -1 means no row.
        return new Data.Builder().putString("workmanager_task_url", url).putString("workmanager_task_data", data)
                .putLong("workmanager_task_db_row_id", rowId).putInt("workmanager_task_type", type).build();
    }

    @Test
    public void exceptionLogIsPostedToTheUrlGiven() throws Exception {
        assertEquals(WorkInfo.State.SUCCEEDED, run(ExceptionLogWorker.class, input(server.url("/exception"), "{\"error\":\"npe\"}", -1, 0)));
        assertEquals("npe", server.received("/exception").get(0).getString("error"));

        // PushServer answers the non-JSON body with 400, which the worker turns into FAILED.
        assertEquals("non-200 reply", WorkInfo.State.FAILED, run(ExceptionLogWorker.class, input(server.url("/exception"), "not json", -1, 0)));
    }

    @Test
    public void exceptionLogFailsWithoutNetwork() throws Exception {
        // No active network, so the worker must fail before posting anything.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        assertEquals(WorkInfo.State.FAILED, run(ExceptionLogWorker.class, input(server.url("/exception"), "{}", -1, 0)));
        assertTrue(server.received.isEmpty());
    }

    @Test
    public void pushAmpDeliversHeldPushesAndStoresTheSyncTime() throws Exception {
        System.setProperty("smartech.pushamp.url", server.url("/pushamp"));
        prefs.edit().putString("appid", "app-1").putString("guid", "g-7").commit();
        server.push("app-1", new JSONObject().put("title", "Hello").put("message", "held push"));
        server.push("app-1", new JSONObject().put("title", "Again").put("message", "second push"));
        server.push("other-app", new JSONObject().put("title", "Not ours").put("message", "x"));

        assertEquals(WorkInfo.State.SUCCEEDED, run(SlavePushAmpWorker.class, Data.EMPTY));

        JSONObject request = server.received("/pushamp").get(0);
        assertEquals("app-1", request.getString("appid"));
        assertEquals("g-7", request.getString("guid"));
        // "lts" is "0" because no last_sync_time was stored yet.
        assertEquals("0", request.getString("lts"));
        assertEquals("android", request.getString("type"));
        assertEquals("2.2.21", request.getString("sdkversion"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Two notifications: the other-app push is left out by the server's appid match.
        assertEquals(2, shadowOf(manager).size());
        assertTrue(prefs.getLong("last_sync_time", 0) > 0);
    }

    @Test
    public void failedPushAmpSyncSchedulesARetry() throws Exception {
        // "/not-pushamp" gets a plain ok reply without "pushes"; the worker still succeeds but
        // queues another run.
        System.setProperty("smartech.pushamp.url", server.url("/not-pushamp"));

        assertEquals(WorkInfo.State.SUCCEEDED, run(SlavePushAmpWorker.class, Data.EMPTY));

        List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosByTag(SlavePushAmpWorker.class.getName()).get();
        assertEquals(2, infos.size());
        // The order of the infos is not fixed, so either one may be the queued retry.
        assertTrue(infos.get(0).getState() == WorkInfo.State.ENQUEUED || infos.get(1).getState() == WorkInfo.State.ENQUEUED);
    }

    @Test
    public void syncQueuesOneUploadPerPendingRowOnly() throws Exception {
        long pending = insertRow("{\"event\":\"open\"}", 0);
        long inFlight = insertRow("{\"event\":\"busy\"}", 1);
        // Whitespace-only data must be skipped like an in-flight row.
        long blank = insertRow("  ", 0);

        assertEquals(WorkInfo.State.SUCCEEDED, run(SlaveDBSyncWorker.class, Data.EMPTY));

        WorkManager workManager = WorkManager.getInstance(app);
        // Upload work is unique per row, named by the row id.
        assertEquals(WorkInfo.State.SUCCEEDED, workManager.getWorkInfosForUniqueWork(String.valueOf(pending)).get().get(0).getState());
        assertTrue(workManager.getWorkInfosForUniqueWork(String.valueOf(inFlight)).get().isEmpty());
        assertTrue(workManager.getWorkInfosForUniqueWork(String.valueOf(blank)).get().isEmpty());
        assertEquals(1, server.received("/events").size());
        assertEquals("open", server.received("/events").get(0).getString("event"));
        // A sent row is deleted, so reading its status gives an empty string.
        assertEquals("", database.getRowStatus(pending));
        // The blank row is neither sent nor removed.
        assertEquals("  ", database.getRequestData(blank));
    }

    @Test
    public void uploadDeletesTheRowOn200AndResetsItOtherwise() throws Exception {
        long sent = insertRow("{\"event\":\"buy\"}", 0);
        // "broken" is not JSON, so PushServer refuses it with 400.
        long refused = insertRow("broken", 1);

        // With no data in the input, the worker sends the body stored in the row.
        assertEquals(WorkInfo.State.SUCCEEDED, run(SlaveDBEventUploadWorker.class, input(server.url("/events"), null, sent, 0)));
        assertEquals(WorkInfo.State.FAILED, run(SlaveDBEventUploadWorker.class, input(server.url("/events"), null, refused, 0)));

        assertEquals("", database.getRequestData(sent));
        // A refused row goes back to status 0 so a later sync queues it again.
        assertEquals("0", database.getRowStatus(refused));
    }

    @Test
    public void registerSendsItsInputAndUpdatesThePreferences() throws Exception {
        // These fields are added to the ok reply to the register post.
        server.replyFields.put("panelStatus", 0).put("bar", 3);
        prefs.edit().putInt("pending_flag", 1).commit();
        long row = insertRow("{\"stored\":true}", 1);

        Data input = input(server.url("/register"), "{\"guid\":\"g-1\"}", row, RequestType.REGISTER.getCode());
        assertEquals(WorkInfo.State.SUCCEEDED, run(SlaveNetworkWorker.class, input));

        assertEquals("g-1", server.received("/register").get(0).getString("guid"));
        // The reply's panelStatus is stored as panel_status and pending_flag is cleared.
        assertEquals(0, prefs.getInt("panel_status", -1));
        assertEquals(0, prefs.getInt("pending_flag", -1));
        assertEquals(3, prefs.getInt("bar", -1));
        // The row is deleted once register succeeds.
        assertEquals("", database.getRowStatus(row));
    }

    @Test
    public void otherTypesSendTheStoredRowTaggedWithTheWorker() throws Exception {
        long row = insertRow("{\"event\":\"view\"}", 1);

        // For type 6 the input data is ignored; the row's body is sent with a worker tag.
        assertEquals(WorkInfo.State.SUCCEEDED, run(SlaveNetworkWorker.class, input(server.url("/events"), "{\"ignored\":1}", row, 6)));

        JSONObject sent = server.received("/events").get(0);
        assertEquals("view", sent.getString("event"));
        assertEquals("Network-->" + row, sent.getString("worker"));
    }

    @Test
    public void networkWorkerLeavesResetRowsAndResetsRefusedOnes() throws Exception {
        long reset = insertRow("{\"event\":\"later\"}", 0);
        long refused = insertRow("broken", 1);

        // A row with status 0 is not sent, yet the worker still succeeds.
        assertEquals(WorkInfo.State.SUCCEEDED, run(SlaveNetworkWorker.class, input(server.url("/events"), null, reset, 6)));
        // Status 1 with a body PushServer refuses gives FAILED and puts the row back to 0.
        assertEquals(WorkInfo.State.FAILED, run(SlaveNetworkWorker.class, input(server.url("/events"), null, refused, 7)));

        assertTrue(server.received.isEmpty());
        assertEquals("{\"event\":\"later\"}", database.getRequestData(reset));
        assertEquals("0", database.getRowStatus(refused));
    }
}
