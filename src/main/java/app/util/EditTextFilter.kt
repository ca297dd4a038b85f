/*
 * Adds formatting to text fields as the user types. The card and phone fields get a length cap,
 * and after each edit their text is rewritten through the grouping formatters in TextFormat.kt.
 * The decimal field is trimmed in place to a number with at most two decimals.
 * getTextWithoutSpaces strips the spaces back out, so callers read the raw digits.
 */
package app.util

import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView

// 绑定银行卡输入
fun EditText.bindCardNumberInput() {
    // Only this field's watcher reads this flag. It is set just before setText, so the nested
    // afterTextChanged that setText triggers returns at once instead of formatting again.
    var isChanged = false

    // Assigning the array replaces any earlier filters; 23 fits 19 digits in groups of four plus
    // their 4 spaces.
    this.filters = arrayOf<InputFilter>(
        InputFilter.LengthFilter(23)
    )
    addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            if (isChanged) {
                isChanged = false
                return
            }
            // The cursor and length are captured before reformatting so the cursor can later be
            // moved past any spaces that were inserted.
            var index: Int = selectionStart
            val originLength = text.length
            isChanged = true
            // 按4位分组插入空格后重新设置文本
            setText(text.toString().formatCardNumber())
            val newLength = text.length
            // Typing "5" at the end of "1234" gives "12345" with the cursor at 5; formatting
            // yields "1234 5", so the cursor moves to 6, past the new space.
            if (newLength > originLength) {
                if (index == originLength) {
                    index += 1
                }
                // When the cursor would land just before an inserted space, it steps over it.
                if (index in 0 until newLength && text[index].isWhitespace()) {
                    index += 1
                }
            }
            // Clamps into 0..newLength so setSelection always gets an offset inside the new text.
            index = if (index <= newLength) index else newLength
            setSelection(if (index < 0) 0 else index)
        }
    })
}

// 绑定小数类型输入
fun EditText.bindDecimalInput() {
    // Set only before setText("0"), so the callback that call triggers is skipped; edits made
    // through s.delete or s.insert re-enter the watcher with the flag clear and are checked again.
    var isRun = false
    addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            if (isRun) {
                isRun = false
                return
            }
            var index = s?.indexOf(".") ?: -1
            val num = s?.toString()?.toDoubleOrNull()

            if (index == -1 && text.isNotEmpty()) {
                if (num == 0.0) {
                    isRun = true
                    // Any all-zero integer such as "00" collapses to "0".
                    setText("0")
                    setSelection(text.length)
                } else if (num != null && s!![0] == '0') {
                    // Drops one leading zero, so "05" becomes "5"; the delete fires this watcher
                    // again, which removes any further leading zeros.
                    s.delete(0, 1)
                }
            } else if (index == 0) {
                // A leading dot gets a zero in front, so ".5" becomes "0.5".
                s?.insert(0, "0")
            } else {
                // 最多保留两位小数
                index += 2
                // With the dot at i, more than two decimals means i+2 < lastIndex: "1.234" has i=1
                // and 3 < 4, so the last char is removed, leaving "1.23".
                if (index < text.lastIndex) {
                    s?.delete(text.length - 1, text.length)
                } else if (num == null && text.isNotEmpty() && s != null) {
                    s.delete(text.length - 1, text.length)
                }
            }
        }
    })
}

// 绑定手机号输入，同银行卡输入
fun EditText.bindPhoneInput() {
    var isChanged = false

    // 13 fits 11 digits in 3-4-4 groups plus 2 spaces.
    this.filters = arrayOf<InputFilter>(
        InputFilter.LengthFilter(13)
    )
    addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            if (isChanged) {
                isChanged = false
                return
            }
            var index: Int = selectionStart
            val originLength = text.length
            isChanged = true
            setText(text.toString().formatPhoneNumber())
            val newLength = text.length
            if (newLength > originLength) {
                if (index == originLength) {
                    index += 1
                }
                if (index in 0 until newLength && text[index].isWhitespace()) {
                    index += 1
                }
            }
            index = if (index <= newLength) index else newLength
            setSelection(if (index < 0) 0 else index)
        }
    })
}

// 去除所有空格字符的文本
fun TextView.getTextWithoutSpaces(): String {
    // Only the plain ' ' character is removed, matching what the formatters insert; other
    // whitespace is kept.
    if (text.isEmpty()) return ""

    return buildString {
        val t = this@getTextWithoutSpaces.text
        for (i in t.indices) {
            if (t[i] != ' ') {
                append(t[i])
            }
        }
    }
}
