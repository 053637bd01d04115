package net.peltetec.client.ui.chat

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.activity.result.contract.ActivityResultContract

/**
 * "Save as": the system document-creator, preloaded with a name ([input].first) and a type
 * ([input].second), which hands back the `content://` the user picked. Returns null on cancel.
 */
class CreateDocumentFor : ActivityResultContract<Pair<String, String>, Uri?>() {
    /**
     * OPENABLE restricts the picker to locations whose returned Uri can be opened as a stream; the
     * type comes from the pair's second value, the suggested name from its first.
     */
    override fun createIntent(context: Context, input: Pair<String, String>): Intent =
        Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(input.second)
            .putExtra(Intent.EXTRA_TITLE, input.first)

    /**
     * Cancel, or an OK result carrying no data, both yield null.
     */
    override fun parseResult(resultCode: Int, intent: Intent?): Uri? =
        if (resultCode == Activity.RESULT_OK) intent?.data else null
}
