/*
 * Backs up two purchase records through KioskBackupAgentHelper and restores them. The test writes
 * one issue file and one subscription file into the purchase store directory, runs a first backup
 * and checks for one entity per file, then checks that an incremental backup against the first
 * state writes nothing. Finally it deletes both files and restores them from the recorded
 * entities. Robolectric's BackupDataOutputFactory and BackupDataInputBuilder hold the backup data
 * in memory.
 */
package ru.solnonix.kiosk.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.BackupDataOutput;
import android.app.backup.BackupHelper;
import android.app.backup.BackupHelperDispatcher;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;

import ru.solnonix.kiosk.engine.LocalPurchaseInfoStore;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    @Test
    @SuppressWarnings("unchecked")
    public void purchasesAreBackedUpAndRestored() throws Exception {
        // The agent is created through its controller so it has a context for
        // LocalPurchaseInfoStore and getCacheDir.
        KioskBackupAgentHelper agent = BackupAgentController.of(new KioskBackupAgentHelper()).create().get();
        File dir = LocalPurchaseInfoStore.getInstance(agent).getPurchasesStoreDirectory();
        File item = new File(dir, "items/msk-20260315");
        File subscription = new File(dir, "subs/20261201-20271201");
        // Subfolders must exist before Files.write, which does not create parent directories.
        item.getParentFile().mkdirs();
        subscription.getParentFile().mkdirs();
        Files.write(item.toPath(), new byte[] {1, 2, 3});
        Files.write(subscription.toPath(), new byte[] {4, 5});

        File state = new File(agent.getCacheDir(), "state");
        BackupDataOutput data = BackupDataOutputFactory.newInstance();
        // A null old state makes this a full first backup; the new state file records what was
        // sent.
        agent.onBackup(null, data, open(state, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_WRITE_ONLY));
        List<BackupDataEntity> entities = shadowOf(data).getEntities();
        List<String> keys = new ArrayList<>();
        for (BackupDataEntity e : entities) keys.add(e.key());
        // Sorted so the check does not depend on the order the helper writes entities in.
        keys.sort(null);
        // Each key is the helper's name, a colon, and the file's path relative to the store
        // directory.
        assertEquals("[purchasesBackupHelper:items/msk-20260315, purchasesBackupHelper:subs/20261201-20271201]", keys.toString());

        // unchanged folder: nothing written the second time (the platform's dispatcher reads
        // its own state natively, so the agent's helper is asked directly)
        Field helpers = BackupHelperDispatcher.class.getDeclaredField("mHelpers");
        helpers.setAccessible(true);
        // mHelpers maps each registered helper name to its helper.
        BackupHelper helper = ((Map<String, BackupHelper>) helpers.get(agent.getDispatcher())).get("purchasesBackupHelper");
        BackupDataOutput again = BackupDataOutputFactory.newInstance();
        // The first backup's state serves as the old state here, so with both files unchanged
        // nothing is sent.
        helper.performBackup(open(state, ParcelFileDescriptor.MODE_READ_ONLY), again,
                open(new File(agent.getCacheDir(), "state2"), ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_WRITE_ONLY));
        assertEquals(0, shadowOf(again).getEntities().size());

        item.delete();
        subscription.delete();
        BackupDataInputBuilder input = BackupDataInputBuilder.newBuilder();
        for (BackupDataEntity e : entities) input.addEntity(e);
        // Restores with version code 1; the files come back at their original paths with the same
        // bytes.
        agent.onRestore(input.build(), 1, open(new File(agent.getCacheDir(), "state3"), ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_WRITE_ONLY));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(item.toPath()));
        assertArrayEquals(new byte[] {4, 5}, Files.readAllBytes(subscription.toPath()));
    }

    private static ParcelFileDescriptor open(File f, int mode) throws Exception {
        return ParcelFileDescriptor.open(f, mode);
    }
}
