package text;

/**
 * A drawable whose size follows the text a TextMeasureHelper measures; the helper holds it weakly
 * and tells it when the text's size changes.
 */
public interface TextSizeDelegate {
}
