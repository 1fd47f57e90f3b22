/*
 * Pulls two seeded databases from the local server into the app's store directory and reads their
 * contents back. The pull helper starts replication and waits on a latch that must be released
 * within 30 seconds. It then idles the main looper so the posted state update is applied, and
 * requires SYNCHRONIZED before returning the store.
 */
package de.pelrivo.webapp.library.datasources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cloudant.sync.documentstore.Attachment;

import de.pelrivo.webapp.library.utils.Utils;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The stores pulled from the local server (stubs/local-server) through the SQLite provider stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SyncDocumentStoreTest {
    private static final String SERVER = "http://127.0.0.1:5984/";

    private static SyncDocumentStore pull(String database) throws InterruptedException {
        File dir = Utils.getCloudantStoreFile(RuntimeEnvironment.getApplication());
        CountDownLatch latch = new CountDownLatch(1);
        SyncDocumentStore store = new SyncDocumentStore(SERVER + database, database, dir, latch);
        store.synchronizeData();
        assertTrue("replication finished", latch.await(30, TimeUnit.SECONDS));
        // The state change is delivered on the main looper, so getState would be stale without
        // idling it first.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SyncDocumentStore.State.SYNCHRONIZED, store.getState().getValue());
        return store;
    }

    @Test
    public void bothSeededDatabasesReplicateWithDocumentsConfigAndAttachments() throws Exception {
        SyncDocumentStore files = pull("data_files");
        // Document ids are derived from asset URLs; the start page's HTML must mention app.js.
        assertTrue(files.getDocumentDataFromDocId(Utils.getDocIdFromAssetsUrl("file:///app/index.html")).contains("app.js"));
        List<Map<String, Object>> config = files.getConfig("startpage");
        assertEquals("news", config.get(0).get("v"));

        SyncDocumentStore images = pull("images");
        // Attachments are looked up by their file URL and keep their MIME type.
        Attachment logo = images.getAttachmentFromDoc("file:///app/logo.png");
        assertNotNull(logo);
        assertEquals("image/png", logo.type);
    }
}
