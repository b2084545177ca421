/*
 * Picks the storage.json file: the main instance goes through NoBackupStorage, others use their
 * own no-backup root.
 */
package com.dordaren

import android.content.Context
import java.io.File

internal fun DordaRenInstanceEnvironment.keyValueStorageFile(context: Context): File =
  if (isMain()) NoBackupStorage.file(context, "storage.json")
  else File(noBackupRoot(context), "storage.json")
