package br.si28.internetmouse.core.input

/** Override de unicode por tecla: campos `unicode`/`unicodeShift`.
 *
 * `unicode` é o padrão (sem shift), `unicodeShift` é o override com shift. [resolve] devolve o
 * unicode aplicável conforme o estado efetivo de shift; [withCaptured] registra um novo valor na
 * variante correta. */
data class KeyOverride(
    val unicode: Int? = null,
    val unicodeShift: Int? = null,
) {
    /** Unicode aplicável para o estado [shift] informado; com shift, cai para `unicode` se não houver `unicodeShift`. */
    fun resolve(shift: Boolean): Int? = if (shift) (unicodeShift ?: unicode) else unicode

    /** Novo override com [targetUnicode] gravado na variante de [shift]. */
    fun withCaptured(targetUnicode: Int, shift: Boolean): KeyOverride =
        if (shift) copy(unicodeShift = targetUnicode) else copy(unicode = targetUnicode)
}
