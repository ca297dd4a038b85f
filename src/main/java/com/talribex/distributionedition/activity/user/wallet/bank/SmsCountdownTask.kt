/*
 * Updates the SMS button's countdown label from elapsed clock time, not from counting ticks, so a
 * late wake-up does not shift the numbers shown. Each wait is trimmed to land on a step boundary,
 * and onFinish runs once the loop ends.
 */
package com.talribex.distributionedition.activity.user.wallet.bank

import kotlinx.android.synthetic.main.activity_add_bank_card_verify.*
import kotlinx.coroutines.delay
import kotlin.math.roundToLong

// Counts from startCount to endCount (in ms), showing the remaining seconds on the SMS button, then runs onFinish.
suspend fun AddBankCardVerifyActivity.smsCountdownTask(startCount:Long, endCount:Long, step:Long = 1_000, onFinish: (suspend () -> Unit)?) {
    val diff = Math.abs(startCount - endCount)
    // When start equals end, the loop is skipped and onFinish runs at once.
    if(diff != 0L) {
        val metaTime = System.currentTimeMillis()
        val end = metaTime + diff
        do {
            val deltaTime = System.currentTimeMillis() - metaTime
            if(startCount < endCount) {
                val current = ((startCount + deltaTime)/1000f).roundToLong()
                UI_GenerateSms.text = "${current}s重新获取"
            }else if(startCount > endCount) {
                // Example: starting at 60000 with 950 ms elapsed gives round(59.05) = 59.
                val current = ((startCount - deltaTime)/1000f).roundToLong()
                UI_GenerateSms.text = "${current}s重新获取"
            }
            val remaining = end - System.currentTimeMillis()
            var nextDelay = remaining
            // Example: with 59,950 ms left and a step of 1,000, the wait is 950 ms, so the next
            // tick falls on a whole second. An exact multiple waits a full step.
            if(nextDelay % step != 0L) {
                nextDelay %= step
            }else {
                nextDelay = step
            }
            // remaining is measured before this wait, so one more pass runs after the last wait
            // and shows 0 s. A negative delay there returns immediately.
            delay(nextDelay)
        } while (remaining > 0L)
    }
    onFinish?.invoke()
}
