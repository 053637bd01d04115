package net.peltetec.client.service

// Rotates the own keys, keeping the pinned ones.
class RotateKeysLambda(
    private val graph: AppGraph,
    private val pinned: List<String>,
) : () -> RotationResult {
    /**
     * The pinned list is passed on as stored, not copied here.
     */
    override fun invoke(): RotationResult =
        graph.ownKeys.rotate(pinned)
}
