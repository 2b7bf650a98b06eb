package us.mivavan.chat.elements

import android.content.Context
import android.util.AttributeSet

/**
 * The served range bar (org.florescu rangeseekbar 0.3.0) under the app's name, with a listener
 * type that names this class.
 */
class RangeSeekBar<T : Number>(context: Context, attrs: AttributeSet?) :
    org.florescu.android.rangeseekbar.RangeSeekBar<T>(context, attrs) {

    interface OnRangeSeekBarChangeListener<T> {
        fun onRangeSeekBarValuesChanged(rangeSeekBar: RangeSeekBar<*>?, minValue: T?, maxValue: T?)
    }

    fun setOnRangeSeekBarChangeListener(listener: OnRangeSeekBarChangeListener<T>) {
        super.setOnRangeSeekBarChangeListener { _, minValue, maxValue ->
            listener.onRangeSeekBarValuesChanged(this, minValue, maxValue)
        }
    }
}
