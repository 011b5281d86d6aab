/*
 * Converts generic line-printer requests into TP-3250 byte commands. Each list-based method
 * appends its commands as byte[] entries to the caller's list and returns that same list. Text
 * goes through printNormal, which splits ESC sequences with escAnalyze and translates the
 * supported ones, keeping the width and height multipliers across calls. Bitmaps are stored per
 * slot by setBitmap in imageMap and printed later by printBitmap as raster images. Logo, bitmap
 * and QR output can bracket the image with a zero left margin and then getLeftMargin() through
 * changeLeftMargin.
 */
package jp.co.dradania.vx.framework.device.lineprintertools;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

/**
 * エミュレーション：TP-3250.
 */
public class ConvertTp3250 extends LinePrinterConvertBase {

    /**
     * Control bytes used to build commands: ESC and GS start most sequences, while FS starts the
     * stored-logo print (FS p) and the logo definition (FS q).
     */
    private static final byte LF = '\n';
    private static final byte CR = '\r';
    private static final byte ESC = 0x1b;
    private static final byte GS = 0x1d;
    private static final byte FS = 0x1c;
    // 印字幅の倍率を保持します。
    private int mWidth = 1;
    // 印字高さの倍率を保持します。
    private int mHeight = 1;
    // 選択中の文字種別を保持します。
    private int mFont = 0;

    /**
     * Raster prepared by setBitmap(int, Bitmap): mData is the packed image from gray2imgX, and
     * mWidth and mHeight are the source bitmap size in pixels. printBitmap divides mWidth by 8 to
     * get the byte width for the raster header.
     */
    private static class ImageData {

        public ImageData(byte[] data, int width, int height) {
            mData = data;
            mWidth = width;
            mHeight = height;
        }

        public byte[] mData;
        public int mWidth;
        public int mHeight;
    }

    /**
     * Maps a slot number to its prepared image; setBitmap(int, Bitmap) adds and removes entries
     * and printBitmap reads them. A slot present here is printed from this map rather than as the
     * printer-stored logo of the same number.
     */
    protected HashMap<Integer, ImageData> imageMap = new HashMap<>();

    public ConvertTp3250(String encoding) {
        // ステータスを初期化します。
        super(encoding);

        // After the base class has been given the encoding name, this chain sets one character-set
        // flag on mEncoding, for example PC858 for "ISO-8859-1". Only the first matching branch
        // runs, and a name that matches none leaves mEncoding as the base class set it.
        if (encoding.equals("ISO-8859-1")) {
            mEncoding.setPC858(true);
        } else if (encoding.equals("")) {
            mEncoding.setGB2312(true);
        } else if (encoding.equals("")) {
            mEncoding.setBIG5(true);
        } else if (encoding.equals("")) {
            mEncoding.setSJIS(true);
        } else if (encoding.equals("")) {
            mEncoding.setTIS620(true);
        } else if (encoding.equals("")) {
            mEncoding.setCP864(true);
        }
    }

    /**
     * Appends CR LF to the end of the last existing entry instead of adding a new entry: the entry
     * is copied into a buffer, CR LF is written after it, and the result replaces it at the same
     * index. The list must not be empty, since tSize would be -1 and get would throw; every caller
     * in this class checks list.size() > 0 first.
     */
    private List<byte[]> addCrLf(List<byte[]> list) {
        int tSize = list.size() - 1;
        ByteArrayOutputStream tData = new ByteArrayOutputStream();
        try {
            // ByteArrayOutputStream inherits write(byte[]) from OutputStream, which declares
            // IOException, so a catch is required even though an in-memory write does not throw
            // it.
            tData.write(list.get(tSize));
        } catch (IOException e) {
            // ここには到達しない。
        }
        // CR+LFを追加する。
        tData.write(CR);
        tData.write(LF);
        list.set(tSize, tData.toByteArray());
        return list;
    }

    /**
     * Appends GS L nL nH as a new entry, with the margin split into a low byte and a high byte.
     * When isChangeLogoMargin() is false, the list comes back unchanged and nothing is added, so
     * both the zero-margin entry and the restore entry around logos depend on that setting.
     */
    private List<byte[]> changeLeftMargin(List<byte[]> list, int margin) {
        if (isChangeLogoMargin() == false) {
            return list;
        }
        ByteArrayOutputStream tData = new ByteArrayOutputStream();

        // 左マージン：GS L
        tData.write(GS);
        tData.write('L');

        byte nL = 0;
        byte nH = 0;
        // Margins of zero or less send 0 0, and margins of 65535 or more send 0xFF 0xFF. Anything
        // between is split; for example, 300 gives nL = 300 % 256 = 44 and nH = 300 / 256 = 1.
        if (margin <= 0) {
            nL = 0;
            nH = 0;
        } else if (65535 > margin) {
            nL = (byte) (margin % 256);
            nH = (byte) (margin / 256);
        } else {
            nL = (byte) -1;
            nH = (byte) -1;
        }
        tData.write(nL);
        tData.write(nH);

        list.add(tData.toByteArray());
        return list;
    }

    //---------------------------------------------------------------
    // バーコード関連
    //---------------------------------------------------------------
    @Override
    public List<byte[]> barCode(List<byte[]> list, BarCodeSymbology symbology, int moduleSize, int height, BarCodeAlignment alignment, BarCodeTextPosition textPosition, String pData) {
        // A GS k function number (65 for UPC-A up to 73 for CODE128) is chosen only when the
        // character count of pData suits the symbology. Otherwise barCode stays 0 and nothing at
        // all is appended. The loop below indexes the encoded bytes in bCode by that character
        // count.
        byte[] bCode = getBytes(pData);
        Integer bcLen = pData.length();
        Integer barCode = 0;
        // Module width sent with GS w: 3 for the UPC and JAN cases, 2 for the other symbologies.
        Integer barWidth = 2;
        int lIdx = 0;
        switch (symbology) {
            case BAR_UPCA: {
                // UPC-A and UPC-E accept 11 or 12 characters, JAN13 accepts 12 or 13, and JAN8
                // accepts 7 or 8; any other length leaves barCode at 0.
                if (11 <= bcLen && bcLen <= 12) {
                    barCode = 65;
                    barWidth = 3;
                }
                break;
            }
            case BAR_UPCE: {
                if (11 <= bcLen && bcLen <= 12) {
                    barCode = 66;
                    barWidth = 3;
                }
                break;
            }
            case BAR_JAN13: {
                if (12 <= bcLen && bcLen <= 13) {
                    barCode = 67;
                    barWidth = 3;
                }
                break;
            }
            case BAR_JAN8: {
                if (7 <= bcLen && bcLen <= 8) {
                    barCode = 68;
                    barWidth = 3;
                }
                break;
            }
            case BAR_CODE39: {
                if (1 <= bcLen) {
                    barCode = 69;
                }
                break;
            }
            case BAR_ITF: {
                // ITF needs a non-zero even length; for example, 14 characters are accepted and 13
                // are rejected.
                if (1 <= bcLen && ((bcLen % 2) == 0)) {
                    barCode = 70;
                }
                break;
            }
            case BAR_CODABAR: {
                if (1 <= bcLen) {
                    barCode = 71;
                }
                break;
            }
            case BAR_CODE93: {
                if (1 <= bcLen) {
                    barCode = 72;
                }
                break;
            }
            case BAR_CODE128: {
                if (1 <= bcLen) {
                    barCode = 73;
                }
                break;
            }
        }

        // Builds the sequence GS f 0, then GS H with the text position (1 above, 2 below, 0 for
        // any other value), GS h height, GS w barWidth, and finally GS k with the function number,
        // the length byte and the data bytes.
        if (barCode != 0) {
            ByteArrayOutputStream tParam = new ByteArrayOutputStream();
            // バーコード設定
            tParam.write(GS);
            tParam.write('f');
            tParam.write(0);
            // テキストのレイアウト決め
            tParam.write(GS);
            tParam.write('H');
            switch (textPosition) {
                case BAR_ABOVE: {
                    tParam.write(1);
                    break;
                }
                case BAR_BELOW: {
                    tParam.write(2);
                    break;
                }
                default: {
                    tParam.write(0);
                    break;
                }
            }
            // バーコード情報
            tParam.write(GS);
            tParam.write('h');
            // Only the low 8 bits of height are sent, so 300 goes out as 44. The length byte is
            // truncated the same way.
            tParam.write(Integer.valueOf(height).byteValue());
            tParam.write(GS);
            tParam.write('w');
            tParam.write(barWidth.byteValue());
            tParam.write(GS);
            tParam.write('k');
            tParam.write(barCode);
            tParam.write(bcLen.byteValue());

            // Every data byte is checked against the set allowed for the symbology. UPC, JAN and
            // ITF allow digits; CODE39 allows digits, A–Z, space and $ % + - . /; NW-7 allows
            // digits, A–D and $ % + - . / :. On the first byte outside its set, the buffer is
            // reset and lIdx is moved past bcLen to end the loop, so the entry appended below is
            // empty.
            for (lIdx = 0; lIdx < bcLen; lIdx++) {
                switch (barCode) {
                    case 65:
                    case 66:
                    case 67:
                    case 68:
                    case 70:
                        // UPC-A,UPC-E,JAN13,JAN8,ITF
                        if (0x30 <= bCode[lIdx] && bCode[lIdx] <= 0x39) {
                            tParam.write(bCode[lIdx]);
                        } else {
                            tParam.reset();
                            lIdx = bcLen + 1;
                        }
                        break;
                    case 69:
                        // CODE39
                        if ((0x30 <= bCode[lIdx] && bCode[lIdx] <= 0x39) || (0x41 <= bCode[lIdx] && bCode[lIdx] <= 0x5a)
                                || (bCode[lIdx] == 0x20) || (bCode[lIdx] == 0x24) || (bCode[lIdx] == 0x25)
                                || (bCode[lIdx] == 0x2b) || (bCode[lIdx] == 0x2d) || (bCode[lIdx] == 0x2e)
                                || (bCode[lIdx] == 0x2f)) {

                            tParam.write(bCode[lIdx]);
                        } else {
                            tParam.reset();
                            lIdx = bcLen + 1;
                        }
                        break;
                    case 71:
                        // NW-7
                        if ((0x30 <= bCode[lIdx] && bCode[lIdx] <= 0x39) || (0x41 <= bCode[lIdx] && bCode[lIdx] <= 0x44)
                                || (bCode[lIdx] == 0x24) || (bCode[lIdx] == 0x25) || (bCode[lIdx] == 0x2b)
                                || (bCode[lIdx] == 0x2d) || (bCode[lIdx] == 0x2e) || (bCode[lIdx] == 0x2f)
                                || (bCode[lIdx] == 0x3a)) {
                            tParam.write(bCode[lIdx]);
                        } else {
                            tParam.reset();
                            lIdx = bcLen + 1;
                        }
                        break;
                    case 72:
                    case 73:
                        // CODE93,CODE128
                        if (bCode[lIdx] >= 0) {
                            tParam.write(bCode[lIdx]);
                        } else {
                            tParam.reset();
                            lIdx = bcLen + 1;
                        }
                        break;
                }
            }
            // Starts the barcode on its own line by ending the previous entry with CR LF. When the
            // list is empty there is nothing to end.
            if (list.size() > 0) {
                list = addCrLf(list);
            }
            list.add(tParam.toByteArray());
        }
        return list;
    }

    //---------------------------------------------------------------
    // 指定関連
    //---------------------------------------------------------------
    @Override
    public List<byte[]> cutPaper(List<byte[]> list, int cutterMode) {
        // カット指定はなし
        byte[] temp = {};
        // This emulation sends no cutter command; an empty entry is still appended, so the list
        // grows by one entry per call.
        list.add(temp);
        return list;
    }

    @Override
    public List<byte[]> feedLines(List<byte[]> list, int lines) {
        byte[] temp;
        // ESC d n takes a single byte, so lines is clamped to 0..255; for example, 300 becomes 255
        // and -3 becomes 0.
        if (lines <= 0) {
            lines = 0;
        } else if (lines >= 255) {
            lines = 255;
        }
        // ESC+d+lines
        temp = new byte[3];
        temp[0] = ESC;
        temp[1] = 'd';
        temp[2] = (byte) lines;
        list.add(temp);
        return list;
    }

    @Override
    public List<byte[]> feedUnits(List<byte[]> list, int units) {
        byte[] temp;

        // ESC 'J' units
        if (units <= 0) {
            units = 0;
        } else if (units >= 255) {
            units = 255;
        }
        temp = new byte[3];
        temp[0] = ESC;
        temp[1] = 'J';
        temp[2] = (byte) units;
        list.add(temp);
        return list;
    }

    @Override
    public List<byte[]> fontSelect(List<byte[]> list, int fontType) {
        byte[] temp;

        // Type 1 maps to font 0 and type 2 to font 1, which is stored in mFont and sent as ESC M
        // n. Any other type returns without appending anything.
        if ((1 <= fontType) && (fontType <= 2)) {
            switch (fontType) {
                // 1:FontA
                case 1:
                    mFont = 0;
                    break;
                // 2:FontB
                case 2:
                    mFont = 1;
                    break;
            }
        } else {
            // 拡張フォントは未対応。
            return list;
        }
        // 文字種指定
        temp = new byte[]{ESC, 'M', (byte) mFont};
        list.add(temp);
        return list;
    }

    //---------------------------------------------------------------
    // 印字関係
    //---------------------------------------------------------------
    /**
     * 引き出しを開く。
     *
     * @param list ターゲットリスト
     * @param drawer 開ける引き出し番号
     * @return 追加したら追加したバイト列
     */
    @Override
    public List<byte[]> openDrawer(List<byte[]> list, int drawer) {
        // 該当の印字装置なし
        byte drawerNo = (byte) ((drawer != 1 && drawer != 0) ? 0 : drawer);
        // No drawer command is sent for this printer; an empty entry is appended instead.
        byte[] temp = {};
        list.add(temp);
        return list;
    }

    /**
     * ビットマップの印字。
     *
     * @param list ターゲットリスト
     * @param bitmapSlot ビットマップスロット
     * @return 追加したら追加したバイト列
     */
    @Override
    public List<byte[]> printBitmap(List<byte[]> list, int bitmapSlot) {
        // A slot registered through setBitmap is printed from imageMap as a raster image.
        // Otherwise, slots 1 to 10 print the printer-stored logo with FS p, and any other
        // unregistered slot appends nothing.
        if (imageMap.containsKey(bitmapSlot)) {
            // イメージがあるときだけ。
            if (list.size() > 0) {
                list = addCrLf(list);
            }
            // 画像定義部分を取得します。
            ImageData imageData = imageMap.get(bitmapSlot);
            ByteArrayOutputStream image = new ByteArrayOutputStream();
            // ラスタイメージ印字
            image.write(GS);
            image.write('v');
            image.write('0');
            image.write('0');
            // xL+xH = imageData.mWidth/8
            image.write((imageData.mWidth / 8) % 256);
            image.write((imageData.mWidth / 8) / 256);
            // yL+yH = imageData.mHeight
            image.write(imageData.mHeight % 256);
            image.write(imageData.mHeight / 256);

            try {
                image.write(imageData.mData);
                // 左マージンは0で印字。
                list = changeLeftMargin(list, 0);
                list.add(image.toByteArray());
                // 左マージンを元に直します。
                changeLeftMargin(list, getLeftMargin());
            } catch (IOException e) {
                // ここには到達しない
            }
        } else {
            // For stored logos, the slot is sent as n and the mode byte is '0' (0x30).
            if (1 <= bitmapSlot && 10 >= bitmapSlot) {
                // 登録済みロゴを印字します。
                byte[] temp = new byte[]{FS, 'p', (byte) bitmapSlot, '0'};
                // 左マージンは0で印字。
                list = changeLeftMargin(list, 0);
                list.add(temp);
                // 左マージンを元に直します。
                changeLeftMargin(list, getLeftMargin());
            }
        }
        return list;
    }

    /**
     * 改行コードの印字。
     *
     * @param list ターゲットリスト
     * @return 追加したら追加したバイト列
     */
    @Override
    public List<byte[]> printCrLf(List<byte[]> list) {
        byte[] temp;
        // With a non-empty list, CR LF is added to the end of the last entry, not as an entry of
        // its own. An empty list has nothing to end, so an empty entry is added instead.
        if (list.size() > 0) {
            list = addCrLf(list);
        } else {
            // 空データを追加する。
            temp = new byte[]{};
            list.add(temp);
        }
        return list;
    }

    /**
     * 特定のESCコマンドの場合に改行を印字します。
     *
     * @param list ターゲットリスト
     * @param Escdata ESCコマンド種別
     * @return 追加したら追加したバイト列
     */
    @Override
    public List<byte[]> printCrLf(List<byte[]> list, String Escdata) {
        // Only these eight ESC types produce a line break; any other type returns the list
        // unchanged.
        if (Escdata.equals(EscType.ESC_P.toString())
                || Escdata.equals(EscType.ESC_FP.toString())
                || Escdata.equals(EscType.ESC_SP.toString())
                || Escdata.equals(EscType.ESC_LF.toString())
                || Escdata.equals(EscType.ESC_UF.toString())
                || Escdata.equals(EscType.ESC_B.toString())
                || Escdata.equals(EscType.ESC_TL.toString())
                || Escdata.equals(EscType.ESC_BL.toString())) {
            // 改行で印字をする
            list = printCrLf(list);
        }
        return list;
    }

    /**
     * ヘッダーロゴ印字。
     *
     * @param list ターゲットリスト
     * @return 追加したら追加したバイト列
     */
    @Override
    public List<byte[]> printTopLogo(List<byte[]> list) {
        // 左マージンは0で印字。
        list = changeLeftMargin(list, 0);
        // Prints stored logo 1 with FS p 1 and a mode byte of 0, between the same margin entries
        // that printBitmap uses.
        byte[] temp = new byte[]{FS, 'p', 1, 0};

        list.add(temp);
        // 左マージンを元に直します。
        changeLeftMargin(list, getLeftMargin());
        return list;
    }

    /**
     * フッターロゴ印字。
     *
     * @param list ターゲットリスト
     * @return 追加したら追加したバイト列
     */
    @Override
    public List<byte[]> printBottomLogo(List<byte[]> list) {
        // 左マージンは0で印字。
        list = changeLeftMargin(list, 0);
        // Same as printTopLogo, but for stored logo 2.
        byte[] temp = new byte[]{FS, 'p', 2, 0};
        list.add(temp);
        // 左マージンを元に直します。
        changeLeftMargin(list, getLeftMargin());
        return list;
    }

    /**
     * 通常文字の印字。
     *
     * @param list ターゲットリスト
     * @param pData 印字する文字列
     * @return 追加したら追加したバイト列
     */
    @Override
    public List<byte[]> printNormal(List<byte[]> list, String pData) {
        // 印字データが空文字の場合、何もしない
        if (pData.length() == 0) {
            // An empty string appends nothing, not even an empty entry.
            return list;
        }

        // 事前に一番長いであろう文字数分のStringBuilder確保してみる
        final StringBuilder text = new StringBuilder(128);

        // The loop consumes pData from the front. Text up to the next ESC is copied as is. At an
        // ESC, escAnalyze splits the sequence: token 0 is the type, token 1 is the matched text
        // whose length is removed from pData, token 2 equal to "!" selects the off mode, and token
        // 3 is a numeric argument. Every pass shortens pData, so the loop ends.
        int dataSize = pData.length();
        int escIdx = 0;
        while (dataSize > 0) {
            // ESC is a byte widened to int, so indexOf looks for the character U+001B.
            escIdx = pData.indexOf(ESC);
            if (escIdx == -1) {
                // ESCが見つからないので、すべて印字変換対象とする。
                text.append(pData);
                pData = "";
                dataSize = 0;
            } else if (escIdx == 0) {
                // 分析する
                List<String> tokens = escAnalyze(pData);
                String convData;

                int tokenCount = tokens.size();
                // With fewer than three tokens, the ESC character is copied to the output as
                // ordinary text and scanning resumes right after it.
                if (tokenCount < 3) {
                    // 不正なESC？
                    convData = pData.substring(0, 1);
                    text.append(convData);
                    pData = pData.substring(1);
                    dataSize = pData.length();
                } else {
                    String escType = tokens.get(0);
                    if (escType.equals(EscType.ESC_BC.toString())) {
                        // 文字強調指定
                        char mode = (char) ((!tokens.get(2).equals("!")) ? 1 : 0);
                        convData = String.format("", Byte.valueOf(ESC), Character.valueOf(mode));
                        text.append(convData);
                    } else if (escType.equals(EscType.ESC_UC.toString())) {
                        // 下線指定
                        char mode = 0;
                        if (!tokens.get(2).equals("!")) {
                            String tmp = tokens.get(3);
                            // Underline mode: an argument greater than 1 gives mode 2, and any
                            // other argument gives mode 1. For example, "2" gives 2 and "1" gives
                            // 1, while the "!" form gives 0.
                            if ((tmp.length() > 0) && (1 < Integer.valueOf(tmp))) {
                                mode = 2;
                            } else {
                                mode = 1;
                            }
                        } else {
                            mode = 0;
                        }
                        convData = String.format("", Byte.valueOf(ESC), Character.valueOf(mode));
                        text.append(convData);
                    } else if (escType.equals(EscType.ESC_IC.toString())
                            || escType.equals(EscType.ESC_RC.toString())) {
                        // 対応なし
                    } else if (escType.equals(EscType.ESC_RVC.toString())) {
                        // 反転
                        char mode = (char) ((!tokens.get(2).equals("!")) ? 1 : 0);
                        convData = String.format("", Byte.valueOf(GS), Character.valueOf(mode));
                        text.append(convData);
                    } else if (escType.equals(EscType.ESC_SC.toString())) {
                        // 対応なし
                    } else if (escType.equals(EscType.ESC_1C.toString())) {
                        // 印字サイズ：標準
                        mWidth = 1;
                        mHeight = 1;
                        convData = String.format("", Byte.valueOf(GS), Integer.valueOf(0));
                        text.append(convData);
                    } else if (escType.equals(EscType.ESC_2C.toString())) {
                        // 印字サイズ：横倍
                        mWidth = 2;
                        mHeight = 1;
                        convData = String.format("", Byte.valueOf(GS), Integer.valueOf(16));
                        text.append(convData);
                    } else if (escType.equals(EscType.ESC_3C.toString())) {
                        // 印字サイズ：縦倍
                        mWidth = 1;
                        mHeight = 2;
                        convData = String.format("", Byte.valueOf(GS), Integer.valueOf(1));
                        text.append(convData);
                    } else if (escType.equals(EscType.ESC_4C.toString())) {
                        // 印字サイズ：縦横倍
                        mWidth = 2;
                        mHeight = 2;
                        convData = String.format("", Byte.valueOf(GS), Integer.valueOf(17));
                        text.append(convData);
                    } else if (escType.equals(EscType.ESC_HC.toString())) {
                        // 印字サイズ：横のみ
                        int tmp = Integer.valueOf(tokens.get(3));
                        if ((1 <= tmp) && (tmp <= 8)) {
                            mWidth = tmp;
                        } else {
                            mWidth = 1;
                        }
                        // The new width is combined with the height already held. For example, a
                        // height of 2 followed by a horizontal value of 3 gives (3-1)<<4 | (2-1) =
                        // 33. A value outside 1..8 resets the width to 1.
                        char mode = (char) ((mWidth - 1) << 4 | (mHeight - 1));
                        convData = String.format("", Byte.valueOf(GS), Character.valueOf(mode));
                        text.append(convData);
                    } else if (escType.equals(EscType.ESC_VC.toString())) {
                        // 印字サイズ：縦のみ
                        int tmp = Integer.valueOf(tokens.get(3));
                        if ((1 <= tmp) && (tmp <= 8)) {
                            mHeight = tmp;
                        } else {
                            mHeight = 1;
                        }
                        char mode = (char) ((mWidth - 1) << 4 | (mHeight - 1));
                        convData = String.format("", Byte.valueOf(GS), Character.valueOf(mode));
                        text.append(convData);
                    } else if (escType.equals(EscType.ESC_FC.toString())) {
                        // 対応なし
                    } else if (escType.equals(EscType.ESC_CA.toString())
                            || escType.equals(EscType.ESC_RA.toString())
                            || escType.equals(EscType.ESC_LA.toString())) {
                        // 対応しない
                    } else if (escType.equals(EscType.ESC_N.toString())) {
                        // 標準指定、ほとんどの場合、GSの印字サイズを補正する。
                        mWidth = 1;
                        mHeight = 1;
                        convData = String.format("", Byte.valueOf(GS), Integer.valueOf(0));
                        text.append(convData);
                        convData = String.format("", Byte.valueOf(ESC), Integer.valueOf(0));
                        text.append(convData);
                        convData = String.format("", Byte.valueOf(ESC), Integer.valueOf(0));
                        text.append(convData);
                        convData = String.format("", Byte.valueOf(GS), Integer.valueOf(0));
                        text.append(convData);
                    } else if (escType.equals(EscType.ESC_TBC.toString())) {
                        // 対応しない
                    } else if (escType.equals(EscType.ESC_TPC.toString())) {
                        // 対応しない
                    } else if (escType.equals(EscType.ESC_STC.toString())) {
                        // 対応しない
                    } else {
                        // 処理の必要がないESCコマンドには反応しない
                    }
                    // Unsupported and ignored types append nothing, but their sequence is still
                    // removed from pData.
                    pData = pData.substring(tokens.get(1).length());
                    dataSize = pData.length();
                }
            } else {
                // 前方にデータがあるので、そこまでは印字する。
                text.append(pData.substring(0, escIdx));
                pData = pData.substring(escIdx);
                dataSize = pData.length();
            }
        }
        // All converted text is encoded once and added as a single entry. Nothing is added when
        // the encoding yields zero bytes.
        byte[] printData = getBytes(text.toString());
        if (printData.length > 0) {
            list.add(printData);
        }
        return list;
    }

    /**
     * QRコード関連
     *
     * @param list ターゲットリスト
     * @param symbology
     * @param version
     * @param moduleSize
     * @param dotSize
     * @param cellConfig
     * @param horizontal
     * @param align
     * @param cData
     * @return 追加したら追加したバイト列
     */
    @Override
    public List<byte[]> twoDimensionCode(List<byte[]> list, BarCodeSymbology symbology, int version, int moduleSize, int dotSize, int cellConfig, int horizontal, BarCodeAlignment align, String cData) {
        // QREncode reports the buffer size and returns the bitmap's row length and row count
        // through the one-element arrays bwid and bhei, then fills tempbuf. The bitmap is printed
        // in bands of up to 24 rows between ESC 3 0, which sets line spacing to zero so the bands
        // meet, and a closing ESC 2.
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        QREncode qr = new QREncode(mEncoding);

        int[] bwid = new int[1];
        int[] bhei = new int[1];
        int bufsize = qr.getBufSize(moduleSize, bwid, bhei);

        byte[] tempbuf = new byte[bufsize];
        byte[] pData;
        // QRコード生成
        qr.DevelopQRCode(cData, tempbuf, moduleSize);
        // 生成画像のイメージサイズを取得します。
        byte lSize = (byte) bwid[0];
        int hSize = bhei[0];

        // ライン間のスペースを無効にする
        image.write(ESC);
        image.write('3');
        image.write(0);				// n;
        // 印字データに描画データを追加
        list.add(image.toByteArray());
        image.reset();

        int dataIdx = 0;
        byte printSize = 0;
        // Bands start at offset 24 * lSize * dataIdx. For a 58-row code, hSize goes 58, 34, 10,
        // -14, giving bands of 24, 24 and 10 rows.
        while (hSize > 0) {
            if (hSize < 24) {
                printSize = (byte) (hSize & 0xff);
            } else {
                printSize = 24;
            }
            // The block holds as many rows as it declares.
            pData = new byte[printSize * lSize];
            System.arraycopy(tempbuf, (24 * lSize * dataIdx), pData, 0, (printSize * lSize));
            hSize -= 24;
            dataIdx++;

            // 新マージン設定
            image.write(ESC);
            image.write('$');
            image.write(qr.getLeftMergin(moduleSize));	// n1
            image.write(0);		// n2
            // 印字データに追加
            list.add(image.toByteArray());
            image.reset();
            // 24行分の画像データを作成
            twoDimensionCodeLine(list, pData, lSize, printSize);
        }

        image.reset();
        // ライン間隔を標準に戻す
        image.write(ESC);
        image.write('2');
        list.add(image.toByteArray());   // 印字データに追加
        return list;
    }

    /**
     * Sends one band as a GS v 0 raster, with lSize bytes per row and line rows, followed by LF.
     * The band is added as one entry, and then a margin-restore entry follows when
     * isChangeLogoMargin() is true. twoDimensionCode calls this once per band.
     */
    public List<byte[]> twoDimensionCodeLine(List<byte[]> list, byte[] pData, int lSize, int line) {
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        // ラスタイメージ印字
        image.write(GS);
        image.write('v');
        image.write('0');
        image.write('0');
        image.write(lSize % 256);
        image.write(lSize / 256);
        image.write(line % 256);
        image.write(line / 256);
        // 描画にLF
        try {
            image.write(pData);
            image.write(LF);

            list.add(image.toByteArray());
            // 左マージンを元に直します。
            changeLeftMargin(list, getLeftMargin());
        } catch (IOException e) {
            // ここには到達しない
        }
        return list;
    }

    @Override
    public byte[] setBitmap(int bitmapSlot, Bitmap bmp) {
        // A null bitmap removes the slot. Otherwise the bitmap is converted with bmp2gray, packed
        // by gray2imgX with the constant 200, and stored with its pixel size. The returned array
        // is always empty, because storing an image sends no command.
        byte[] temp = {};
        if (bmp == null) {
            imageMap.remove(bitmapSlot);
        } else {
            int imageHeight = bmp.getHeight();
            int imageWidth = bmp.getWidth();
            byte[] gray = bmp2gray(bmp);
            imageMap.put(bitmapSlot, new ImageData(gray2imgX(imageWidth, imageHeight, gray, 200), imageWidth, imageHeight));
        }
        return temp;
    }

    @Override
    public byte[] setBitmap(Bitmap[] bitmaps) {
        // Builds one FS q command whose count byte is the low 8 bits of bitmaps.length. For each
        // bitmap it writes the width and height in units of 8 dots as low and high bytes, then the
        // data from gray2imgY. For example, a 384×120 bitmap gives 48, 0, 15, 0.
        ByteArrayOutputStream temp = new ByteArrayOutputStream();
        temp.write(FS);
        temp.write('q');
        temp.write(bitmaps.length);
        for (int i = 0; i < bitmaps.length; i++) {
            try {
                int imageWidth = bitmaps[i].getWidth();
                int imageHeight = bitmaps[i].getHeight();
                temp.write((imageWidth / 8) % 256);
                temp.write((imageWidth / 8) / 256);
                temp.write((imageHeight / 8) % 256);
                temp.write((imageHeight / 8) / 256);
                byte[] gray = bmp2gray(bitmaps[i]);
                temp.write(gray2imgY(imageWidth, imageHeight, gray, 200));
            } catch (IOException e) {
                // ここには到達しない
            }
        }
        return temp.toByteArray();
    }
}
