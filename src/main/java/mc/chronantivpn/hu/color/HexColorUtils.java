/*
 * Converts two colour markups into the '&x'-prefixed digit form: hex tags are replaced one for
 * one, and gradient spans are expanded to a colour code before each visible character. getGradient
 * counts visible characters, then walks the span again, interpolating each channel linearly
 * between the two end colours and re-applying the active format codes after each colour. Both
 * public methods return null for null input and return text without matches unchanged.
 */
package mc.chronantivpn.hu.color;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Hex colours (color.yml 'HexColor.RGBColor') and gradients (color.yml 'HexColor.GradientColor'),
// written in the '&x&R&R&G&G&B&B' form that ColorUtils then translates.
public class HexColorUtils {

    private static final Pattern HEX_PATTERN = Pattern.compile("&#([A-Fa-f0-9]{6})");
    /**
     * DOTALL lets a span cross line breaks, and the lazy middle group ends each span at the
     * nearest closing tag, whose colour need not equal the opening one.
     */
    private static final Pattern GRADIENT_PATTERN = Pattern.compile("<#([A-Fa-f0-9]{6})>(.*?)</#([A-Fa-f0-9]{6})>", Pattern.DOTALL);

    // '&#RRGGBB' -> '&x&R&R&G&G&B&B'
    public static String convertHexColor(final String text) {
        if (text == null) return null;

        final Matcher matcher = HEX_PATTERN.matcher(text);
        final StringBuilder builder = new StringBuilder(text.length() + 32);
        while (matcher.find()) {
            matcher.appendReplacement(builder, Matcher.quoteReplacement(getHexColor(matcher.group(1))));
        }
        matcher.appendTail(builder);
        return builder.toString();
    }

    // '<#RRGGBB>text</#RRGGBB>' -> one colour a character, running from the first colour to the second
    public static String convertGradientColor(final String text) {
        if (text == null) return null;

        final Matcher matcher = GRADIENT_PATTERN.matcher(text);
        final StringBuilder builder = new StringBuilder(text.length() * 4);
        while (matcher.find()) {
            // parseInt with radix 16 cannot fail here because each group is exactly six hex
            // digits, at most 0xFFFFFF.
            final String gradient = getGradient(Integer.parseInt(matcher.group(1), 16), matcher.group(2), Integer.parseInt(matcher.group(3), 16));
            // quoteReplacement keeps a '$' or '\' in the span text from being read as a group
            // reference or escape.
            matcher.appendReplacement(builder, Matcher.quoteReplacement(gradient));
        }
        matcher.appendTail(builder);
        return builder.toString();
    }

    private static String getGradient(final int startColor, final String content, final int endColor) {
        // Visible characters (code points); '&'/'§' format codes (k-o) are kept for the characters after them, 'r' clears them, colour codes are dropped
        final int[] codePoints = content.codePoints().toArray();
        // The first pass only counts visible code points, which fixes the denominator of the
        // colour ratio.
        int visible = 0;
        for (int i = 0; i < codePoints.length; i++) {
            if (isCode(codePoints, i)) {
                i++;
                continue;
            }
            visible++;
        }

        final StringBuilder builder = new StringBuilder(content.length() * 16);
        final StringBuilder formats = new StringBuilder();
        int index = 0;
        for (int i = 0; i < codePoints.length; i++) {
            if (isCode(codePoints, i)) {
                // The pre-increment skips the code character so it is never printed; colour codes
                // match neither branch and are dropped.
                final char code = Character.toLowerCase((char) codePoints[++i]);
                if (code == 'r') {
                    formats.setLength(0);
                } else if (code >= 'k' && code <= 'o') {
                    formats.append('&').append(code);
                }
                continue;
            }
            // Example: three visible characters from FF0000 to 0000FF get ratios 0, 0.5 and 1,
            // giving FF0000, 800080 (127.5 rounds to 128 = 0x80) and 0000FF; a single visible
            // character gets the start colour.
            final double ratio = visible <= 1 ? 0 : (double) index / (visible - 1);
            builder.append(getHexColor(interpolate(startColor, endColor, ratio)))
                    .append(formats)
                    .appendCodePoint(codePoints[i]);
            index++;
        }
        return builder.toString();
    }

    private static boolean isCode(final int[] codePoints, final int i) {
        // The marker counts only when a listed code follows it, so a trailing '&' or "&z" stays
        // visible text.
        return (codePoints[i] == '&' || codePoints[i] == '§') && i + 1 < codePoints.length
                && "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx".indexOf(codePoints[i + 1]) >= 0;
    }

    private static int interpolate(final int startColor, final int endColor, final double ratio) {
        final int red = (int) Math.round(((startColor >> 16) & 0xFF) + (((endColor >> 16) & 0xFF) - ((startColor >> 16) & 0xFF)) * ratio);
        final int green = (int) Math.round(((startColor >> 8) & 0xFF) + (((endColor >> 8) & 0xFF) - ((startColor >> 8) & 0xFF)) * ratio);
        final int blue = (int) Math.round((startColor & 0xFF) + ((endColor & 0xFF) - (startColor & 0xFF)) * ratio);
        return (red << 16) | (green << 8) | blue;
    }

    private static String getHexColor(final int color) {
        // The mask keeps 24 bits and %06X pads with zeros, so 0x80 becomes "000080".
        return getHexColor(String.format("%06X", color & 0xFFFFFF));
    }

    private static String getHexColor(final String hex) {
        // Each digit gets its own '&', so "FF0000" becomes "&x&F&F&0&0&0&0".
        final StringBuilder builder = new StringBuilder("&x");
        for (char character : hex.toCharArray()) {
            builder.append('&').append(character);
        }
        return builder.toString();
    }
}
