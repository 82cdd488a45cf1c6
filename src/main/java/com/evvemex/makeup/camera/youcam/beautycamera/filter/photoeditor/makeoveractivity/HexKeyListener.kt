/*
 * Limits typed or pasted text to hexadecimal digits in either case and asks the keyboard for plain
 * text without suggestions.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity

import android.text.InputType
import android.text.method.NumberKeyListener

class HexKeyListener : NumberKeyListener() {
    override fun getAcceptedChars(): CharArray =
            "0123456789abcdefABCDEF".toCharArray()

    override fun getInputType(): Int =
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
}
