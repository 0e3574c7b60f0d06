/*
 * Lists the keyboard wizard's steps, each with a title, a hint, the code point expected from the
 * key press and the skip button text. nextAfter chains the steps into one fixed sequence that
 * branches only on whether the keyboard has ç.
 */
package br.si28.internetmouse.ui.keyboard

enum class KeyboardWizardStep(
    val title: String,
    val hint: String,
    /** Caractere esperado; null = etapa informativa. */
    val targetUnicode: Int? = null,
    val skipLabel: String = "Pular",
) {
  ASK_CEDILLA(
      title = "Este teclado tem a tecla ç?",
      hint = "Olhe as legendas. Teclado brasileiro costuma ter ç; o dobrável americano não.",
  ),
  KEY_QUESTION(
      title = "Aperte a tecla do ?",
      hint = "Em teclado americano costuma ser Shift + / (direita do Shift).",
      targetUnicode = '?'.code,
  ),
  KEY_DOUBLE_QUOTE(
      title = "Aperte a tecla das aspas \"",
      hint = "Em teclado americano: Shift + ' (ao lado do Enter).",
      targetUnicode = '"'.code,
  ),
  KEY_TILDE(
      title = "Aperte a tecla do ~",
      hint = "Se o teclado não tiver ~, toque em Pular.",
      targetUnicode = '~'.code,
  ),
  KEY_LBRACKET(
      title = "Aperte a tecla do [",
      hint = "Geralmente à direita do P.",
      targetUnicode = '['.code,
  ),
  KEY_CEDILLA(
      title = "Aperte a tecla ç",
      hint = "Só aparece se você disse que o teclado tem ç.",
      targetUnicode = 'ç'.code,
  ),
  /**
   * The target is the spacing acute accent character, not a combining mark.
   */
  KEY_ACUTE(
      title = "Aperte a tecla do acento ´",
      hint = "No teclado brasileiro costuma ficar perto do ] ou [.",
      targetUnicode = '´'.code,
  ),
  /**
   * Like ASK_CEDILLA it has no targetUnicode, so it expects no key press, and its skip button
   * reads Fechar instead of Pular.
   */
  DONE(
      title = "Pronto!",
      hint = "Configuração salva neste teclado Bluetooth.",
      skipLabel = "Fechar",
  );

  companion object {
    /**
     * Calibration starts at KEY_QUESTION, the step that follows ASK_CEDILLA.
     */
    fun firstCalibrationStep(hasCedilla: Boolean): KeyboardWizardStep = KEY_QUESTION

    fun nextAfter(current: KeyboardWizardStep, hasCedilla: Boolean): KeyboardWizardStep =
        when (current) {
          ASK_CEDILLA -> KEY_QUESTION
          KEY_QUESTION -> KEY_DOUBLE_QUOTE
          KEY_DOUBLE_QUOTE -> KEY_TILDE
          KEY_TILDE -> KEY_LBRACKET
          // With hasCedilla false, KEY_LBRACKET goes straight to KEY_ACUTE, so KEY_CEDILLA is
          // never reached.
          KEY_LBRACKET -> if (hasCedilla) KEY_CEDILLA else KEY_ACUTE
          KEY_CEDILLA -> KEY_ACUTE
          KEY_ACUTE -> DONE
          // DONE maps to itself, so advancing past the end keeps the wizard at DONE.
          DONE -> DONE
        }
  }
}
