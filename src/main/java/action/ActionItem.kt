package action

/** A pending step handed to a rationale callback: execute() carries it out (e.g. asks for the permissions). */
fun interface ActionItem {
    fun execute()
}
