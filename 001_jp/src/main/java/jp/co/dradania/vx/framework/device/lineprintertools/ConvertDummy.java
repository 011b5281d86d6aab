/*
 * Produces a readable text trace of line printer commands in place of device control bytes. Each
 * command method formats its name and arguments into text ending in CR LF, encodes it with the
 * base class getBytes, appends it to the caller's list and returns that same list, so entries pile
 * up in call order. The two setBitmap methods return the encoded text instead of appending it.
 * printNormal walks plain text, copying ordinary runs and turning each ESC sequence, as split by
 * the base class escAnalyze, into one labelled line.
 */
package jp.co.dradania.vx.framework.device.lineprintertools;

import android.graphics.Bitmap;

import java.util.List;
import java.util.Locale;

/**
 * ESC 文字列をクラスの内容を文字列として表現するクラス.
 *
 */
public class ConvertDummy extends LinePrinterConvertBase {

    /**
     * The escape character that printNormal searches for; it marks where an embedded command
     * starts inside printed text.
     */
    private static final char ESC = 0x1b;
    /**
     * Despite its name this is CR followed by LF, and it ends every trace line this class writes.
     */
    private static final String LF = "\r\n";

    /**
     * コンストラクタ.
     */
    public ConvertDummy() {
        // Passes "UTF-8" to the base class as the conversion setting.
        super("UTF-8");
    }

    /**
     * コンストラクタ.
     *
     * @param convert 文字列変換指定.
     */
    public ConvertDummy(String convert) {
        // The given conversion setting goes unchanged to the base class.
        super(convert);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<byte[]> deviceSelect(List<byte[]> output, boolean copy, boolean form, boolean cash) {

        // Booleans print as true or false, so deviceSelect(true, false, true) gives "ESC
        // deviceSelect(true, false, true)" plus CR LF.
        String value = "ESC deviceSelect(" + copy + ", " + form + ", " + cash + ")" + LF;
        output.add(getBytes(value));

        // The list passed in is the one returned, so a caller can keep chaining into it.
        return output;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<byte[]> fontSelect(List<byte[]> output, int lines) {

        String value = "ESC fontSelect(" + lines + ")" + LF;
        output.add(getBytes(value));

        return output;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<byte[]> printTopLogo(List<byte[]> output) {

        String value = "ESC printTopLogo()" + LF;
        output.add(getBytes(value));

        return output;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<byte[]> printBitmap(List<byte[]> output, int index) {

        String value = "ESC printBitmap(" + index + ")" + LF;
        output.add(getBytes(value));

        return output;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<byte[]> printStamp(List<byte[]> output) {

        String value = "ESC printStamp()" + LF;
        output.add(getBytes(value));

        return output;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<byte[]> printBottomLogo(List<byte[]> output) {

        String value = "ESC printBottomLogo()" + LF;
        output.add(getBytes(value));

        return output;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<byte[]> feedUnits(List<byte[]> output, int units) {

        String value = "ESC feedUnits(" + units + ")" + LF;
        output.add(getBytes(value));

        return output;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<byte[]> feedLines(List<byte[]> output, int lines) {

        String value = "ESC feedLines(" + lines + ")" + LF;
        output.add(getBytes(value));

        return output;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<byte[]> feedReverse(List<byte[]> output, int lines) {

        String value = "ESC feedReverse(" + lines + ")" + LF;
        output.add(getBytes(value));

        return output;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<byte[]> cutPaper(List<byte[]> output, int cutType) {

        String value = "ESC cutPaper(" + cutType + ")" + LF;
        output.add(getBytes(value));

        return output;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<byte[]> twoDimensionCode(List<byte[]> output, BarCodeSymbology symbology, int cellSize,
                                         int errorCollectionLevel, int structuredAdditionNum, int maskPattern,
                                         int url, BarCodeAlignment alignment, String data) {

        // Only the data is written; symbology, cell size, error level, structured count, mask, url
        // and alignment leave no trace in the text.
        String value = "ESC QRCode()" + LF + " data         = [" + data + "]" + LF;
        output.add(getBytes(value));

        return output;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<byte[]> barCode(List<byte[]> output, BarCodeSymbology symbology, int width,
                                int heigth, BarCodeAlignment alignment, BarCodeTextPosition textPosition, String data) {

        // Builds a multi-line entry, one indented label per argument; symbology is not written.
        String value = "ESC barCode()" + LF;
        value += " widht        = " + width + LF;
        value += " heigth       = " + heigth + LF;
        value += " alignment    = " + alignment + LF;
        value += " textPosition = " + textPosition + LF;
        value += " data         = [" + data + "]" + LF;
        output.add(getBytes(value));

        return output;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<byte[]> ruledLine(List<byte[]> output, int positionStart, int positionLen, int direction,
                                  int thickness, int lineType, int dotSpacing) {

        String value = "ESC ruledLine()" + LF;
        value += " positionStart = " + positionStart + LF;
        value += " positionLen   = " + positionLen + LF;
        value += " direction     = " + direction + LF;
        // The labels printed for thickness, lineType and dotSpacing are width, style and color, so
        // the trace shows those words rather than the parameter names.
        value += " width         = " + thickness + LF;
        value += " style         = " + lineType + LF;
        value += " color         = " + dotSpacing + LF;
        // The whole multi-line text goes in as one list entry.
        output.add(getBytes(value));

        return output;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] setBitmap(int index, Bitmap bm) {
        String value = "ESC setBitmap(" + index + ")" + LF;
        // Writes the size and pixel config, for example " 384x120 ARGB_8888"; bm must not be null
        // because its getters are called directly.
        value += " " + bm.getWidth() + "x" + bm.getHeight() + " " + bm.getConfig() + LF;

        // Unlike the list-based commands, the encoded text is returned to the caller rather than
        // added to a list.
        return getBytes(value);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] setBitmap(Bitmap[] bmp) {

        StringBuilder sb = new StringBuilder(50);
        sb.append("ESC setBitmap()");
        sb.append(LF);
        // One indented line per bitmap, numbered by array position from 0.
        for (int i = 0; i < bmp.length; i++) {
            // Locale.US keeps the digits ASCII whatever the device locale is, so entry 0 of
            // 384x120 ARGB_8888 reads " 0 384x120 ARGB_8888".
            sb.append(String.format(Locale.US, " %d %dx%d %s",
                                    i, bmp[i].getWidth(), bmp[i].getHeight(), bmp[i].getConfig()));
            sb.append(LF);
        }

        return getBytes(sb.toString());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<byte[]> background(List<byte[]> output, boolean set, int data) {

        String value = "ESC background(" + set + ", " + data + ")" + LF;
        output.add(getBytes(value));

        return output;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<byte[]> printCrLf(List<byte[]> output) {

        // Writes nothing, because printNormal already ends every text run and command with CR LF.
        return output;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<byte[]> printNormal(List<byte[]> output, String str) {

        // Empty text leaves the list untouched.
        if (str.length() == 0) {
            return output;
        }

        StringBuilder sb = new StringBuilder(128);
        String work = str;
        int size = work.length();

        // Each pass drops from work whatever it has handled, so the loop ends once work is empty.
        while (size > 0) {

            // Where the next ESC sits decides the branch: -1 means none remain, 0 means work
            // starts with a command, anything else means plain text comes first.
            int num = work.indexOf(ESC);

            if (num == -1) {  // ESCが無い場合

                sb.append(work);
                sb.append(LF);
                // Clearing work and setting num to 0 makes the substring below a no-op and leaves
                // size at 0, which ends the loop.
                work = "";
                num = work.length();

            } else if (num == 0) {  // 先頭がESCの場合

                // Entry 0 of the returned list is matched against EscType names, entry 1 sets how
                // many characters to drop, and entries 2 and 3 are printed in brackets.
                List<String> code = escAnalyze(work);

                // 次の文字列がない場合
                if (code.size() < 3) {
                    // With fewer than three entries the ESC character itself is copied out and
                    // removed from work before the rest of this step runs.
                    sb.append(work.substring(0, 1));
                    work = work.substring(1);
                }

                // ESCコマンドにより処理分岐
                if (code.get(0).equals(EscType.ESC_BC.toString())) {
                    // Every known type writes its short label and two bracketed values on a line
                    // of its own; a type not listed here writes nothing but is still dropped from
                    // work.
                    sb.append(String.format(Locale.US, "ESC bC [%s][%s]", code.get(2), code.get(3)));
                    sb.append(LF);
                } else if (code.get(0).equals(EscType.ESC_UC.toString())) {
                    sb.append(String.format(Locale.US, "ESC uC [%s][%s]", code.get(2), code.get(3)));
                    sb.append(LF);
                } else if (code.get(0).equals(EscType.ESC_IC.toString())) {
                    sb.append(String.format(Locale.US, "ESC iC [%s][%s]", code.get(2), code.get(3)));
                    sb.append(LF);
                } else if (code.get(0).equals(EscType.ESC_RC.toString())) {
                    sb.append(String.format(Locale.US, "ESC rC [%s][%s]", code.get(2), code.get(3)));
                    sb.append(LF);
                } else if (code.get(0).equals(EscType.ESC_RVC.toString())) {
                    sb.append(String.format(Locale.US, "ESC rvC [%s][%s]", code.get(2), code.get(3)));
                    sb.append(LF);
                } else if (code.get(0).equals(EscType.ESC_SC.toString())) {
                    sb.append(String.format(Locale.US, "ESC sC [%s][%s]", code.get(2), code.get(3)));
                    sb.append(LF);
                } else if (code.get(0).equals(EscType.ESC_1C.toString())) {
                    sb.append(String.format(Locale.US, "ESC 1C [%s][%s]", code.get(2), code.get(3)));
                    sb.append(LF);
                } else if (code.get(0).equals(EscType.ESC_2C.toString())) {
                    sb.append(String.format(Locale.US, "ESC 2C [%s][%s]", code.get(2), code.get(3)));
                    sb.append(LF);
                } else if (code.get(0).equals(EscType.ESC_3C.toString())) {
                    sb.append(String.format(Locale.US, "ESC 3C [%s][%s]", code.get(2), code.get(3)));
                    sb.append(LF);
                } else if (code.get(0).equals(EscType.ESC_4C.toString())) {
                    sb.append(String.format(Locale.US, "ESC 4C [%s][%s]", code.get(2), code.get(3)));
                    sb.append(LF);
                } else if (code.get(0).equals(EscType.ESC_HC.toString())) {
                    sb.append(String.format(Locale.US, "ESC hC [%s][%s]", code.get(2), code.get(3)));
                    sb.append(LF);
                } else if (code.get(0).equals(EscType.ESC_VC.toString())) {
                    sb.append(String.format(Locale.US, "ESC vC [%s][%s]", code.get(2), code.get(3)));
                    sb.append(LF);
                } else if (code.get(0).equals(EscType.ESC_FC.toString())) {
                    sb.append(String.format(Locale.US, "ESC fC [%s][%s]", code.get(2), code.get(3)));
                    sb.append(LF);
                } else if (code.get(0).equals(EscType.ESC_CA.toString())) {
                    sb.append(String.format(Locale.US, "ESC cA [%s][%s]", code.get(2), code.get(3)));
                    sb.append(LF);
                } else if (code.get(0).equals(EscType.ESC_RA.toString())) {
                    sb.append(String.format(Locale.US, "ESC rA [%s][%s]", code.get(2), code.get(3)));
                    sb.append(LF);
                } else if (code.get(0).equals(EscType.ESC_LA.toString())) {
                    sb.append(String.format(Locale.US, "ESC lA [%s][%s]", code.get(2), code.get(3)));
                    sb.append(LF);
                } else if (code.get(0).equals(EscType.ESC_N.toString())) {
                    sb.append(String.format(Locale.US, "ESC N [%s][%s]", code.get(2), code.get(3)));
                    sb.append(LF);
                } else if (code.get(0).equals(EscType.ESC_TBC.toString())) {
                    sb.append(String.format(Locale.US, "ESC tbC [%s][%s]", code.get(2), code.get(3)));
                    sb.append(LF);
                } else if (code.get(0).equals(EscType.ESC_TPC.toString())) {
                    sb.append(String.format(Locale.US, "ESC tpC [%s][%s]", code.get(2), code.get(3)));
                    sb.append(LF);
                } else if (code.get(0).equals(EscType.ESC_STC.toString())) {
                    sb.append(String.format(Locale.US, "ESC stC [%s][%s]", code.get(2), code.get(3)));
                    sb.append(LF);
                }

                // 処理済みの数だけ削除
                num = code.get(1).length();

            } else {

                // 途中までのESCが存在する場合
                sb.append(work.substring(0, num));
                // For "AB" followed by ESC, num is 2, so "AB" plus CR LF is written and the next
                // pass starts at the ESC.
                sb.append(LF);
            }

            // Drops the handled prefix: the plain run, the consumed command text, or nothing once
            // work has been cleared.
            work = work.substring(num);
            size = work.length();
        }

        byte[] data = getBytes(sb.toString());
        // An empty encoding is not added, so the list gains no zero-length entry.
        if (data.length > 0) {
            output.add(data);
        }

        return output;
    }
}
