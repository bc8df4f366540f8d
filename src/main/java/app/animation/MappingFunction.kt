/*
 * Converts values between types by kind, mostly between packed geometry or unit types and the
 * Vector1D, Vector2D and Vector4D forms. Packed types keep x in the high 32 bits and y in the low
 * 32; floats travel as raw bits and ints as signed halves. A few kinds instead read database rows,
 * test the night mode, gather composition locals, or write properties, and some return fixed
 * values.
 */
package app.animation

import android.content.Context
import android.content.res.Resources
import androidx.compose.ui.platform.LocalContext
import base.VoidResult
import collections.SetBuilder
import database.Statement
import functions.InBuiltinCheck
import geometry.FloatBox
import geometry.FloatPoint
import geometry.FloatSize
import locals.CompositionKeys
import nodes.ContentDrawer
import properties.PropertyTarget
import properties.PropertyValue
import properties.PropertyWriter
import runtime.LocalReader
import runtime.Locals
import support.ContextBundle
import support.IndexHolder
import support.OverlayConfig
import support.SupportConstants
import support.SupportLocals
import units.IntExtent
import units.IntPoint
import units.Length
import units.LengthOffset
import units.ScreenDensity

class MappingFunction(val kind: Int) : InBuiltinCheck<Any?, Any?> {

    override fun invoke(value: Any?): Any? {
        return when (kind) {
            0 -> VoidResult
            1 -> Vector1D(value as Float)
            2 -> Vector1D((value as Int).toFloat())
            // toInt truncates toward zero, so 2.9 gives 2 and -2.9 gives -2.
            3 -> (value as Vector1D).value.toInt()
            4 -> Vector1D((value as Length).value)
            5 -> Length((value as Vector1D).value)
            6 -> {

                // ushr takes the high half as x without sign fill; the low half is y.
                val raw = (value as LengthOffset).packed
                Vector2D(
                    java.lang.Float.intBitsToFloat((raw ushr 32).toInt()),
                    java.lang.Float.intBitsToFloat((raw and 0xFFFF_FFFFL).toInt())
                )
            }
            7 -> {

                val a = (value as Vector2D).v1
                val b = value.v2
                // Masking the raw bits keeps a negative y from setting the high 32 bits after the
                // or.
                val x_bits = a.toRawBits().toLong() and 0xFFFF_FFFFL
                val y_bits = b.toRawBits().toLong() and 0xFFFF_FFFFL
                LengthOffset((x_bits shl 32) or y_bits)
            }
            8 -> {
                val raw = (value as FloatSize).packed
                Vector2D(
                    java.lang.Float.intBitsToFloat((raw ushr 32).toInt()),
                    java.lang.Float.intBitsToFloat((raw and 0xFFFF_FFFFL).toInt())
                )
            }
            9 -> {
                val a = (value as Vector2D).v1
                val b = value.v2
                // Infix calls run left to right, so the bits are masked first and then shifted by
                // 32.
                FloatSize((a.toRawBits().toLong() and 0xFFFF_FFFFL shl 32) or
                        (b.toRawBits().toLong() and 0xFFFF_FFFFL))
            }
            10 -> {
                val raw = (value as FloatPoint).packed
                Vector2D(
                    java.lang.Float.intBitsToFloat((raw ushr 32).toInt()),
                    java.lang.Float.intBitsToFloat((raw and 0xFFFF_FFFFL).toInt())
                )
            }
            11 -> {
                val a = (value as Vector2D).v1
                val b = value.v2
                FloatPoint((a.toRawBits().toLong() and 0xFFFF_FFFFL shl 32) or
                        (b.toRawBits().toLong() and 0xFFFF_FFFFL))
            }
            12 -> {
                // The halves are read as signed ints, so a packed -1 in either half gives -1.0.
                val raw = (value as IntPoint).packed
                Vector2D(
                    (raw ushr 32).toInt().toFloat(),
                    (raw and 0xFFFF_FFFFL).toInt().toFloat()
                )
            }
            13 -> {
                // Math.round rounds half up; for example, 2.5 gives 3 and -2.5 gives -2.
                val a = Math.round((value as Vector2D).v1)
                val b = Math.round(value.v2)
                IntPoint((a.toLong() shl 32) or (b.toLong() and 0xFFFF_FFFFL))
            }
            14 -> {
                val raw = (value as IntExtent).packed
                Vector2D(
                    (raw ushr 32).toInt().toFloat(),
                    (raw and 0xFFFF_FFFFL).toInt().toFloat()
                )
            }
            15 -> {
                // Negative results are clamped to 0; for example, -0.6 rounds to -1 and is stored
                // as 0.
                val a = Math.round((value as Vector2D).v1).let { if (it < 0) 0 else it }
                val b = Math.round(value.v2).let { if (it < 0) 0 else it }
                IntExtent((a.toLong() shl 32) or (b.toLong() and 0xFFFF_FFFFL))
            }
            16 -> {
                val c = value as FloatBox
                Vector4D(c.left, c.top, c.right, c.bottom)
            }
            17 -> {
                val s = value as Vector4D
                FloatBox(s.v1, s.v2, s.v3, s.v4)
            }
            18 -> (value as Vector1D).value
            19 -> (value as Statement).step()
            20 -> {
                val statement = value as Statement
                val ids = SetBuilder()
                // Collects column 0 of each remaining row as an Int until step returns false;
                // duplicates collapse in the set.
                while (statement.step()) {
                    ids.add(statement.getLong(0).toInt())
                }
                android.support.v4.media.session.b_2.h(ids)
            }
            21 -> false
            22 -> true
            // Masks uiMode with the night-mode bits 0x30 and compares with the night value 32, so
            // the result is true only in night mode.
            23 -> ((value as Resources).configuration.uiMode and 0x30) == 32
            24 -> { (value as ContentDrawer).drawContent(); VoidResult }

            25 -> VoidResult
            26 -> {

                val reader = value as LocalReader
                val marker = SupportConstants.marker
                // Reading a local subscribes the reader to it. The result is null whenever the
                // config local is null, even if context and density exist.
                val localContext = Locals.current(reader, LocalContext) as Context
                val localDensity = Locals.current(reader, CompositionKeys.density) as ScreenDensity
                val config = Locals.current(reader, SupportLocals.config) as OverlayConfig?
                if (config == null) null else ContextBundle(localContext, localDensity, config.primary, config.secondary)
            }
            27 -> { PropertyWriter.write(value as PropertyTarget, PropertyValue.preset); VoidResult }
            28 -> IndexHolder(value as Int)
            else -> { PropertyWriter.writeIndex(value as PropertyTarget, 0); VoidResult }
        }
    }
}
