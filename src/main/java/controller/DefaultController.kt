/*
 * Plain holder of a controller's context, key, participants, publisher and executor; Participant
 * declares nothing.
 */
package controller

import android.content.Context
import provider.ObjectProvider
import java.util.concurrent.Executor

interface Participant

class DefaultController(
    val context: Context,
    val instanceKey: String,
    val participants: Set<Participant>,
    val infoPublisher: ObjectProvider,
    val executor: Executor,
)
