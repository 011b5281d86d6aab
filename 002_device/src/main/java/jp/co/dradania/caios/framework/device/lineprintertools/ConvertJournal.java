/*
 * Builds the byte chunks a journal stores for each print request. printNormal strips recognised
 * escape sequences, masks characters the check charset cannot hold, encodes the rest and appends
 * it as one chunk. printCrLf appends a bare LF. The check charset is set apart from the journal
 * charset given to the constructor, and until it is set no masking happens.
 */
package jp.co.dradania.caios.framework.device.lineprintertools;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.List;

/**
 * Turns print requests into journal text: escape sequences are left out, characters that the
 * printer's character set (the check charset) cannot print become '?', and the text is stored in
 * the journal's charset. Lines end with LF.
 */
public class ConvertJournal extends LinePrinterConvertBase {

    private static final char ESC = 0x1b;

    private String mCheckCharsetName = null;

    public ConvertJournal(String charset) {
        super(charset);
    }

    /** The character set of the printer whose output the journal records. */
    public void setCheckCharsetName(String charsetName) {
        mCheckCharsetName = charsetName;
    }

    @Override
    public List<byte[]> printNormal(List<byte[]> command, String value) {
        StringBuilder text = new StringBuilder();
        int pos = 0;
        while (pos < value.length()) {
            if (value.charAt(pos) == ESC) {
                // escAnalyze's result counts as a sequence only with at least three parts, and the
                // length of its second part is skipped. With fewer parts, the ESC stays in the
                // text as a plain character.
                List<String> sequence = escAnalyze(value.substring(pos));
                if (sequence.size() >= 3) {
                    pos += sequence.get(1).length();
                    continue;
                }
            }
            text.append(value.charAt(pos++));
        }
        byte[] bytes = getBytes(check(text.toString()));
        // A request that is empty or only escapes adds no chunk, so the journal gets no empty
        // area.
        if (bytes.length > 0) {
            command.add(bytes);
        }
        return command;
    }

    @Override
    public List<byte[]> printCrLf(List<byte[]> command) {
        command.add(new byte[] {0x0A});
        return command;
    }

    private String check(String text) {
        // A name that is unset or unsupported turns masking off, and the text passes unchanged.
        if (mCheckCharsetName == null || !Charset.isSupported(mCheckCharsetName)) {
            return text;
        }
        CharsetEncoder encoder = Charset.forName(mCheckCharsetName).newEncoder();
        StringBuilder checked = new StringBuilder(text.length());
        text.codePoints().forEach(cp -> {
            String ch = new String(Character.toChars(cp));
            // Control characters below 0x20, such as LF, are kept even when the check charset
            // cannot encode them. Every other character the check charset cannot encode becomes a
            // single '?'.
            checked.append(cp < 0x20 || encoder.canEncode(ch) ? ch : "?");
        });
        return checked.toString();
    }
}
