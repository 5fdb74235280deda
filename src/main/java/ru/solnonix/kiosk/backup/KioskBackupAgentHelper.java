/*
 * Registers one directory backup helper so the purchases store directory, subfolders included, is
 * backed up and restored through the platform backup service.
 */
package ru.solnonix.kiosk.backup;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupHelper;

import ru.solnonix.kiosk.engine.LocalPurchaseInfoStore;

/**
 * BackupAgentHelper для покупок
 */
public class KioskBackupAgentHelper extends BackupAgentHelper 
{
    /**
     * Ключ для хранения покупок
     */
    final String KEY_PURCHASES_BACKUP_HELPER = "purchasesBackupHelper";

    @Override
    public void onCreate() 
    {
        // Only the recursive flag is set, so files missing locally are deleted from the backup and
        // newer local files overwrite it.
        BackupHelper purchasesBackupHelper = new DirBackupHelper(
        		getBaseContext(), 
        		LocalPurchaseInfoStore.getInstance(getBaseContext()).getPurchasesStoreDirectory(),
        		DirBackupHelper.FLAG_RECURSIVE);
        // Restored entities are routed to this helper by this key, so it must not change.
        addHelper(KEY_PURCHASES_BACKUP_HELPER, purchasesBackupHelper);
    }
}
