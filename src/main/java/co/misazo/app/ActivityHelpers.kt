/*
 * Shared top-level helpers for the app. They read JSON numbers from a Gson JsonReader, check FIPS
 * mode through Tink and Conscrypt, tint Material elevation, reshape strings, label mailbox views
 * by integer code, add protobuf byte sizes and build simple views. readNumberByType passes decimal
 * and non-integral text to parseDoubleStrict. The Int-keyed lookups throw NullPointerException for
 * any code outside their listed range.
 */
package co.misazo.app

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.core.`ArrayRow$$ExternalSyntheticOutline0`
import androidx.room.migration.`AutoMigrationSpec$_CC`
import androidx.room.util.`DBUtil$$ExternalSyntheticBUOutline0`
import co.silento.chat.R
import com.google.android.material.color.ThemeUtils
import com.google.android.material.elevation.ElevationOverlayProvider
import com.google.crypto.tink.config.internal.TinkFipsUtil
import com.google.crypto.tink.shaded.protobuf.CodedOutputStream
import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.internal.LazilyParsedNumber
import com.google.gson.internal.Streams
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.MalformedJsonException
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.connection.RealCall
import org.conscrypt.Conscrypt
import retrofit2.HttpException

/**
 * Prefix space for positions 2 and 4, suffix space for 3 and 4: 'x' gives "x", " x", "x ", " x "
 * for 1 to 4.
 */
internal fun Char.spacedChar(position: Int): String {
    val prefix = when (position) {
        1, 3 -> ""
        2, 4 -> " "
        else -> throw NullPointerException()
    }
    val suffix = when (position) {
        1, 2 -> ""
        3, 4 -> " "
        else -> throw NullPointerException()
    }
    return "$prefix$this$suffix"
}

/**
 * valueType 1 reads a double, 2 keeps the raw text lazily, 3 prefers Long with a Double fallback,
 * and any other value parses a BigDecimal. With 3, "42" gives 42L, "4.5" gives 4.5 and "1e3" gives
 * 1000.0.
 */
internal fun JsonReader.readNumberByType(valueType: Int): Number {
    return when (valueType) {
        1 -> nextDouble()
        2 -> LazilyParsedNumber(nextString())
        3 -> {
            val value = nextString()
            if ('.' in value) {
                parseDoubleStrict(value)
            } else {
                // toLong rejects exponents and integers beyond the Long range, and those go to
                // parseDoubleStrict instead of failing.
                runCatching { value.toLong() }.getOrElse { parseDoubleStrict(value) }
            }
        }
        else -> {
            val value = nextString()
            try {
                Streams.parseBigDecimal(value)
            } catch (e: NumberFormatException) {
                // The failed text and the reader's previous path go into the message, with the
                // NumberFormatException kept as the cause.
                throw HttpException(
                    `AutoMigrationSpec$_CC`.m_3("Cannot parse ", value, "; at path ")
                        .append(getPreviousPath()).toString(),
                    e
                )
            }
        }
    }
}
internal val Int.mask: Int get() = 1 shl `ArrayRow$$ExternalSyntheticOutline0`.ordinal(this)
/**
 * True when this value's bit is present in mask, so one Int can hold several enabled values.
 */
internal fun Int.isMaskEnabled(mask: Int): Boolean = (this.mask and mask) != 0
/**
 * Ignores the receiver: true whenever Tink is not limited to FIPS-only mode.
 */
internal val Int.isFipsCompatible: Boolean
    get() = !TinkFipsUtil.useOnlyFips()
/**
 * level 1 to 6 maps to Material elevation levels 0 to 5, and other values throw. That elevation
 * tints the theme's colorSurface, with 0 as the fallback color.
 */
internal fun Activity.getElevationOverlayColor(level: Int): Int {
    val dimensionResId = when (level) {
        1 -> R.dimen.m3_sys_elevation_level0
        2 -> R.dimen.m3_sys_elevation_level1
        3 -> R.dimen.m3_sys_elevation_level2
        4 -> R.dimen.m3_sys_elevation_level3
        5 -> R.dimen.m3_sys_elevation_level4
        6 -> R.dimen.m3_sys_elevation_level5
        else -> throw NullPointerException()
    }
    val elevationAmount = resources.getDimension(dimensionResId)
    return ElevationOverlayProvider(this).compositeOverlay(
        ThemeUtils.getColor(this, R.attr.colorSurface, 0),
        elevationAmount
    )
}
/**
 * Also ignores the receiver. Outside FIPS-only mode it is true. Inside it, it is true only if
 * Conscrypt reports a BoringSSL FIPS build.
 */
internal val Int.isConscryptFipsCompatible: Boolean
    get() {
        if (!TinkFipsUtil.useOnlyFips()) {
            return true
        }
        val isFipsCertified = try {
            // Because the method is found by reflection, a missing method or a failed invoke lands
            // in the catch and counts as not certified.
            Conscrypt::class.java.getMethod("isBoringSslFIPSBuild").invoke(null) as Boolean
        } catch (e: Exception) {
            TinkFipsUtil.logger.info(
                "Conscrypt is not available or does not support checking for FIPS build."
            )
            false
        }
        if (!isFipsCertified) {
            return false
        }
        return true
    }

/**
 * NaN and infinities are rejected unless strictness is 1, so "1e999" (Infinity) throws
 * MalformedJsonException. That exception is not a NumberFormatException, so it passes the catch
 * unchanged; only unparsable text is wrapped.
 */
internal fun JsonReader.parseDoubleStrict(value: String): Double {
    return try {
        val result = value.toDouble()
        val invalid = result.isInfinite() || result.isNaN()
        if (invalid && strictness != 1) {
            throw MalformedJsonException(
                "JSON forbids NaN and infinities: $result; at path ${getPreviousPath()}"
            )
        }
        result
    } catch (e: NumberFormatException) {
        throw HttpException(
            `AutoMigrationSpec$_CC`.m_3("Cannot parse ", value, "; at path ")
                .append(getPreviousPath()).toString(),
            e
        )
    }
}

/**
 * A separator goes before each uppercase character except at the start, and case is kept:
 * "fooBarBaz" with '_' gives "foo_Bar_Baz", and "URL" gives "U_R_L".
 */
internal fun String.separateCamelCase(separator: Char): String {
    val result = StringBuilder()
    for (character in this) {
        if (Character.isUpperCase(character) && result.isNotEmpty()) {
            result.append(separator)
        }
        result.append(character)
    }
    return result.toString()
}
/**
 * Only the first letter is checked, wherever it sits: "_foo" becomes "_Foo", while "Foo" and text
 * without letters come back unchanged.
 */
internal fun String.upperCaseFirstLetter(): String {
    for ((letterStartIndex, char) in withIndex()) {
        if (char.isLetter()) {
            if (!char.isUpperCase()) {
                val upperCase = char.uppercaseChar()
                return if (letterStartIndex == 0) {
                    upperCase + substring(1)
                } else {
                    substring(0, letterStartIndex) + upperCase + substring(letterStartIndex + 1)
                }
            }
            return this
        }
    }
    return this
}
/**
 * Codes 1 to 7 name the same mailbox views as title below, in the same order.
 */
internal val Int.empty: String
    get() = when (this) {
        1 -> "All Mail is empty."
        2 -> "No messages in Inbox."
        3 -> "No sent messages yet."
        4 -> "No starred messages yet."
        5 -> "Archive is empty."
        6 -> "No spam."
        7 -> "Trash is empty."
        else -> throw NullPointerException()
    }
internal val Int.title: String
    get() = when (this) {
        1 -> "All Mail"
        2 -> "Inbox"
        3 -> "Sent"
        4 -> "Starred"
        5 -> "Archive"
        6 -> "Spam"
        7 -> "Trash"
        else -> throw NullPointerException()
    }

internal fun concatFive(p1: String, p2: String, p3: String, p4: String, p5: String): String =
    StringBuilder()
        .append(p1)
        .append(p2)
        .append(p3)
        .append(p4)
        .append(p5)
        .toString()

/**
 * Varint size of p1 plus the other three: p1 = 300 takes 2 bytes, so (300, 1, 1, 1) gives 5.
 */
internal fun sumUInt32SizeWithTags(p1: Int, p2: Int, p3: Int, p4: Int): Int =
    CodedOutputStream.ArrayEncoder.computeUInt32SizeNoTag(p1) + p2 + p3 + p4

/**
 * Only the receiver's context is used; the new view attaches to root, not to the receiver.
 */
internal fun ViewGroup.inflateLayout(layoutResId: Int, root: ViewGroup?, attachToRoot: Boolean): View =
    LayoutInflater.from(context).inflate(layoutResId, root, attachToRoot)

internal fun MainActivity.createOrientedLinearLayout(orientation: Int): LinearLayout =
    LinearLayout(this).apply { setOrientation(orientation) }

internal fun MainActivity.createGravityLinearLayout(orientation: Int, gravity: Int): LinearLayout =
    LinearLayout(this).apply {
        setOrientation(orientation)
        setGravity(gravity)
    }

internal fun Gson.getTypeAdapter(targetType: Class<*>): TypeAdapter<*> =
    getAdapter(TypeToken.get(targetType))

/**
 * Counts from the end starting at 1: 1 is the last item, size is the first, and 0 throws
 * IndexOutOfBoundsException.
 */
internal fun List<*>.getListItemFromEnd(reversedIndex: Int): Any? =
    this[size - reversedIndex]

internal fun concatLongAndString(p1: Long, p2: String): String = "$p1$p2"

// Trims like java.lang.String.trim(): only characters up to U+0020.
internal fun EditText.getTrimmedText(): String =
    text.toString().trim { it <= ' ' }

/**
 * canonicalName is null for anonymous and local classes, which appends "null". Returns the whole
 * builder contents, not only the name.
 */
internal fun appendCanonicalName(contentClass: Class<*>, builder: StringBuilder): String {
    builder.append(contentClass.canonicalName)
    return builder.toString()
}

/**
 * Uses the binary name, so a nested class appears as Outer$Inner.
 */
internal fun appendClassName(contentClass: Class<*>, builder: StringBuilder, separator: String): String {
    builder.append(contentClass.name)
    builder.append(separator)
    return builder.toString()
}

internal fun appendObjectToString(value: Any?, prefix: String): String =
    StringBuilder().append(prefix).append(value).toString()

internal fun buildMixedString(p1: String, p2: Int, p3: String, p4: Int): String =
    StringBuilder()
        .append(p1)
        .append(p2)
        .append(p3)
        .append(p4)
        .toString()

/**
 * Tag size for field number p1 plus p2 and p3: field 1 takes 1 byte and field 16 takes 2.
 */
internal fun sumTagSize(p1: Int, p2: Int, p3: Int): Int =
    CodedOutputStream.ArrayEncoder.computeTagSize(p1) + p2 + p3

/**
 * The receiver is unused. The call runs on client and blocks the calling thread until the Response
 * arrives.
 */
internal fun OkHttpClient.executeCall(client: OkHttpClient, request: Request, followProxyAuth: Boolean): Response {
    return RealCall(client, request, followProxyAuth).execute()
}

internal fun appendSimpleName(contentClass: Class<*>, builder: StringBuilder, separator: String) {
    builder.append(contentClass.simpleName)
    builder.append(separator)
}

/**
 * Only the null test uses callback; the call below runs when it is non-null and never receives it.
 */
internal fun invokeIfNotNull(callback: Any?) {
    var check = true
    if (callback == null) {
        check = false
    }
    if (!check) {
        return
    }
    `DBUtil$$ExternalSyntheticBUOutline0`.m()
}

/**
 * builder keeps its earlier contents, so textView shows the accumulated text, not only text.
 */
internal fun appendAndSetText(builder: StringBuilder, text: String, textView: TextView) {
    builder.append(text)
    textView.text = builder.toString()
}

/**
 * Equal items collapse in the set, so four copies of "a" leave one entry.
 */
internal fun addFourToSet(destination: HashSet<String>, item1: String, item2: String, item3: String, item4: String) {
    destination.add(item1)
    destination.add(item2)
    destination.add(item3)
    destination.add(item4)
}
