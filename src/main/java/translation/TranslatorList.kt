/*
 * Wraps a read-only list of translators with unchecked element type.
 */
package translation

class TranslatorList(val translators: List<*>)
