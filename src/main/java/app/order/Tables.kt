package app.order

/**
 * All fields are mutable globals shared by every caller. current starts at 1 and total at 0.
 */
object Tables {
    var current = 1
    var total = 0
    var firstArray = arrayOf(0, 1)
    var secondArray = arrayOf(1, 3)
    var thirdArray = arrayOf(2, 3)
}
