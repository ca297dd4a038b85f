/*
 * Function object whose invoke, via runAction, simply calls execute on the given ActionItem; reuse
 * instance.
 */
package app.util

import action.ActionItem

class ActionNotify : (ActionItem) -> Unit {
    override fun invoke(item: ActionItem) {
        runAction(item)
    }

    fun runAction(item: ActionItem) {
        item.execute()
    }


    companion object {
        val instance = ActionNotify()
    }
}
