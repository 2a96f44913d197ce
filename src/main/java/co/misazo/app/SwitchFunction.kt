package co.misazo.app

import java.util.function.Function

/** type 0 routes a task's exception to MainActivity.onTaskError. */
internal class SwitchFunction(
    private val type: Int,
    private val field: Any?
) : Function<Any?, Any?> {
    override fun apply(value: Any?): Any? {
        return MainActivity.onTaskError(field as MainActivity, value as Exception?)
    }
}
