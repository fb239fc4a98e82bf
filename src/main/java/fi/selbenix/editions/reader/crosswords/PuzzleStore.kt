package fi.selbenix.editions.reader.crosswords

import fi.selbenix.common.Log
import org.json.JSONObject
import java.io.File

/**
 * Keeps the letters of one crossword in a JSON file (box id to letter) under the contents
 * directory, so a filled crossword opens filled again.
 */
class PuzzleStore(contentsPath: String, pageId: String, crosswordId: String) {
    private val file = File(File(contentsPath, "crosswords"), "$pageId-$crosswordId.json")

    fun exists(callback: (Boolean) -> Unit) {
        callback(file.exists())
    }

    /**
     * Calls back with the view model filled with the stored letters; not at all when nothing is
     * stored.
     */
    fun loadState(viewModel: PuzzleViewModel, callback: (PuzzleViewModel) -> Unit) {
        if (!file.exists()) return
        try {
            val json = JSONObject(file.readText())
            var loaded = viewModel
            for (id in json.keys()) {
                loaded = loaded.modelWithCharChange(id, json.getString(id))
            }
            callback(loaded)
        } catch (e: Exception) {
            Log.warn("Could not read crossword state ${file.name}", e)
        }
    }

    fun saveState(viewModel: PuzzleViewModel) {
        val json = JSONObject()
        viewModel.boxViewModels.values.forEach {
            if (it.char.isNotEmpty()) json.put(it.id, it.char)
        }
        try {
            file.parentFile?.mkdirs()
            file.writeText(json.toString())
        } catch (e: Exception) {
            Log.warn("Could not save crossword state ${file.name}", e)
        }
    }
}
