/*
 * Parses JSON text into Kotlin values by recursive descent over one cursor `i` that every method
 * shares and advances. `parse` reads one value, skips trailing whitespace and rejects any leftover
 * text. `value` picks `obj`, `arr`, `str`, `lit` or `num` from the first non-space character.
 * Errors surface as `IllegalArgumentException`, or as index exceptions on truncated input.
 */
package com.calbetro.rtc

/**
 * Minimal JSON reader. Parses to strings / numbers (Long or Double) /
 * booleans / null / [List] / [Map].
 */
class MiniJson(private val s: String) {
    private var i = 0
    /**
     * The cursor is never reset, so a second call on the same instance fails with "unexpected
     * end".
     */
    fun parse(): Any? { val v = value(); ws(); require(i == s.length) { "trailing data" }; return v }

    private fun ws() { while (i < s.length && s[i].isWhitespace()) i++ }

    private fun value(): Any? {
        ws()
        require(i < s.length) { "unexpected end" }
        return when (val c = s[i]) {
            '{' -> obj()
            '[' -> arr()
            '"' -> str()
            't' -> lit("true", true)
            'f' -> lit("false", false)
            'n' -> lit("null", null)
            else -> if (c == '-' || c.isDigit()) num() else throw IllegalArgumentException("unexpected $c")
        }
    }

    private fun lit(word: String, v: Any?): Any? {
        require(s.startsWith(word, i)); i += word.length; return v
    }

    private fun obj(): Map<String, Any?> {
        // Insertion order is kept, and a duplicate key keeps only its last value.
        val m = LinkedHashMap<String, Any?>()
        i++; ws()
        if (s[i] == '}') { i++; return m }
        while (true) {
            ws(); require(s[i] == '"'); val k = str()
            ws(); require(s[i] == ':'); i++
            m[k] = value()
            ws()
            when (s[i++]) { ',' -> continue; '}' -> break; else -> throw IllegalArgumentException("bad object") }
        }
        return m
    }

    private fun arr(): List<Any?> {
        val a = ArrayList<Any?>()
        i++; ws()
        if (s[i] == ']') { i++; return a }
        while (true) {
            a.add(value()); ws()
            when (s[i++]) { ',' -> continue; ']' -> break; else -> throw IllegalArgumentException("bad array") }
        }
        return a
    }

    private fun str(): String {
        val b = StringBuilder(); i++
        while (true) {
            val c = s[i++]
            if (c == '"') break
            if (c == '\\') {
                when (val e = s[i++]) {
                    'n' -> b.append('\n'); 't' -> b.append('\t'); 'r' -> b.append('\r')
                    'b' -> b.append('\b'); 'f' -> b.append('\u000C')
                    'u' -> { b.append(s.substring(i, i + 4).toInt(16).toChar()); i += 4 }
                    else -> b.append(e)   // \" \\ \/
                }
            } else b.append(c)
        }
        return b.toString()
    }

    private fun num(): Number {
        val start = i
        while (i < s.length && (s[i].isDigit() || s[i] == '-' || s[i] == '+' || s[i] == '.' || s[i] == 'e' || s[i] == 'E')) i++
        val t = s.substring(start, i)
        // "42" becomes 42L, while "4.2", "1e3" and integers too large for Long become Double.
        return t.toLongOrNull() ?: t.toDouble()
    }
}
