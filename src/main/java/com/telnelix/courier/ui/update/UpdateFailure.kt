package com.telnelix.courier.ui.update

/** Why an update didn't land. */
enum class UpdateFailure {
    /**
     * Each value names the step at which the update stopped.
     */
    DOWNLOAD,

    CANCELLED,

    INSTALL,
}
