package co.misazo.app

import com.google.android.material.color.utilities.Hct
import com.google.android.material.color.utilities.TemperatureCache

import eu.pelnemex.conversations.ui.service.AudioPlayer

import java.io.File
import java.util.function.Function

/**
 * type decides how field is cast. 0 routes an exception to MainActivity.onTaskError, 1 looks up
 * the cached temperature for an Hct, and any other value builds an AudioPlayer for a File.
 */
internal class SwitchFunction(
    private val type: Int,
    private val field: Any?
) : Function<Any?, Any?> {
    override fun apply(value: Any?): Any? {
        when (type) {
            0 -> {
                return MainActivity.onTaskError(field as MainActivity, value as Exception?)
            }
            1 -> {
                val table = field as TemperatureCache
                val hct = value as Hct?
                return table.tempsByHct[hct]
            }
            else -> return AudioPlayer.forFile(field as File)
        }
    }
}
