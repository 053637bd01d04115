package net.peltetec.client.ui.chat

import android.content.Context
import android.net.Uri
import kotlin.reflect.KFunction
import net.peltetec.client.service.AppGraph

/** Read the picked file, sanitising its name through the core. */
@Suppress("UNCHECKED_CAST")
fun chatScreenSendReviewedOutcome(
    context: Context,
    uri: Uri,
    graph: AppGraph,
    name: KFunction<String>,
): PickOutcome =
    readPickedFile(context, uri, graph.core::sanitiseFileName, name as (Any?, Any?) -> String)
