/*
 * Picks the storage.json file: the main instance goes through NoBackupStorage, others use their
 * own no-backup root.
 */
package com.dordaren

import android.content.Context
import java.io.File
import org.json.JSONObject

internal fun DordaRenInstanceEnvironment.keyValueStorageFile(context: Context): File =
  if (isMain()) NoBackupStorage.file(context, "storage.json")
  else File(noBackupRoot(context), "storage.json")

/** Where an instance keeps its files: main at the no-backup root itself, others below it. */
internal class DordaRenInstanceEnvironment(val name: String) {
  fun isMain(): Boolean = name == "main"

  fun noBackupRoot(context: Context): File =
    if (isMain()) NoBackupStorage.root(context) else File(NoBackupStorage.root(context), "instances/$name")
}

internal object NoBackupStorage {
  fun root(context: Context): File = File(context.noBackupFilesDir, "dordaren")

  fun file(context: Context, name: String): File = File(root(context), name)
}

/** String items kept as one JSON object in a file; a null value removes the item. */
internal class KeyValueStorageService(private val file: File) {
  @Synchronized
  fun get(key: String): String? = read().optString(key, null)

  @Synchronized
  fun set(key: String, value: String?) {
    val json = read()
    if (value == null) json.remove(key) else json.put(key, value)
    file.parentFile?.mkdirs()
    val temp = File(file.path + ".tmp")
    temp.writeText(json.toString())
    temp.renameTo(file)
  }

  private fun read(): JSONObject =
    runCatching { JSONObject(file.readText()) }.getOrNull() ?: JSONObject()
}
