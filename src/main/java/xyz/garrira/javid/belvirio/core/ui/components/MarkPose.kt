package xyz.garrira.javid.belvirio.core.ui.components

/**
 * Describes how the mark's pieces are arranged: the dot's scale, angle,
 * lift and squash, the ring's scale and how far the check is drawn.
 * [Final] is the fully assembled mark.
 */
private data class MarkPose(
    val dotScale: Float,
    val dotAngle: Float,
    val dotLift: Float,
    val dotSquash: Float,
    val ringScale: Float,
    val checkProgress: Float,
) {
    companion object {
        /**
         * Scales, squash and progress at 1, with zero angle and lift, give full-size pieces and a
         * fully drawn check.
         */
        val Final = MarkPose(
            dotScale = 1f,
            dotAngle = 0f,
            dotLift = 0f,
            dotSquash = 1f,
            ringScale = 1f,
            checkProgress = 1f,
        )
    }
}
