/*
 * Turns the framework's abstract print operations into printer command bytes, appending each
 * command as a byte array to the caller's list and returning that list. Text goes through
 * printNormal, which walks ESC-led tags, keeps the character-size state in fields and encodes the
 * remaining text with getBytes. Images registered by number through setBitmap are kept in imageMap
 * until printBitmap emits them as a GS v 0 raster, while barcodes and QR codes are built as
 * complete command sequences. Image, logo and barcode output first ends any pending line by
 * appending CR LF to the last element (addCrLf), so those calls need that element to already
 * exist.
 */
package jp.co.dradania.vx.framework.device.lineprintertools;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

//EPSON TM-T82
public class ConvertTmT82 extends LinePrinterConvertBase {
    // for image store
    private static class ImageData{
        /**
         * Raster bytes produced by gray2imgX from one registered bitmap; the two dimensions are
         * the source bitmap's size in pixels and are used later only to build the GS v 0 header.
         */
        public byte[] mData;
        public int mWidth;
        public int mHeight;

        public ImageData(byte[] data, int width, int height) {
            mData = data;
            mWidth = width;
            mHeight = height;
        }
    }
    /**
     * Keyed by the number given to setBitmap; printBitmap checks this map before falling back to a
     * printer-stored logo.
     */
    protected HashMap<Integer, ImageData> imageMap = new HashMap<>();

    /**
     * Current horizontal and vertical character magnification, kept between printNormal calls so
     * that a width-only or height-only tag can keep the other axis; both stay within 1 to 8 and
     * are reset to 1 by ESC_1C and ESC_N.
     */
    private int mWidth = 1;
    private int mHeight = 1;
    /**
     * Last font value sent with ESC M; 0 for font 1 and 1 for font 2.
     */
    private int mFont = 0;

    /**
     * The type string is passed to the base class and also picks a flag on mEncoding; "ISO-8859-1"
     * selects PC858.
     */
    public ConvertTmT82(String type) {
        super(type);
        if(type.equals("ISO-8859-1")) {
            mEncoding.setPC858(true);
        } else if(type.equals("")) {
            mEncoding.setGB2312(true);
        } else if(type.equals("")) {
            mEncoding.setBIG5(true);
        } else if(type.equals("")) {
            mEncoding.setSJIS(true);
        } else if(type.equals("")) {
            mEncoding.setTIS620(true);
        } else if(type.equals("")) {
            mEncoding.setCP864(true);
        }
    }

    @Override
    public List<byte[]> openDrawer(List<byte[]> data, int pin) {
        byte byDrawerPin = (byte) ((pin == 1 || pin == 0) ? pin : 0);
        data.add(new byte[] {});
        return data;
    }

    @Override
    public List<byte[]> printBottomLogo(List<byte[]> data) {
        // The margin is set to 0 before the logo command and restored to the configured left
        // margin afterwards; both margin writes are no-ops unless logo margin changes are enabled.
        changeLeftMargin(data, 0);
        data.add(new byte[] {FS, 'p', 2, 0});
        changeLeftMargin(data, getLeftMargin());
        return data;
    }

    @Override
    public List<byte[]> printTopLogo(List<byte[]> data) {
        changeLeftMargin(data, 0);
        // Same sequence as printBottomLogo but with logo key 1 instead of 2.
        data.add(new byte[] {FS, 'p', 1, 0});
        changeLeftMargin(data, getLeftMargin());
        return data;
    }
    @Override
    public List<byte[]> fontSelect(List<byte[]> data, int font) {
        // Values outside 1 to 2 append nothing and leave mFont unchanged; font 1 sends ESC M 0 and
        // font 2 sends ESC M 1.
        if (1 <= font && font <= 2) {
            switch (font) {
            case 2:
                mFont = 1;
                break;
            default:
                mFont = 0;
                break;
            }
            data.add(new byte[] {ESC, 'M', (byte) mFont});
        }
        return data;
    }

    @Override
    public List<byte[]> printCrLf(List<byte[]> data) {
        // addCrLf needs an existing last element, so an empty list gets an empty placeholder
        // element instead of a CR LF.
        if (data.size() > 0) {
            data = addCrLf(data);
        } else {
            data.add(new byte[] {});
        }
        return data;
    }

    @Override
    public List<byte[]> printCrLf(List<byte[]> data, String tag) {
        // A line break is added only after these block-level tags; any other tag returns the list
        // unchanged.
        if (tag.equals(EscType.ESC_P.toString()) || tag.equals(EscType.ESC_FP.toString())
                || tag.equals(EscType.ESC_SP.toString())
                || tag.equals(EscType.ESC_LF.toString())
                || tag.equals(EscType.ESC_UF.toString())
                || tag.equals(EscType.ESC_B.toString())
                || tag.equals(EscType.ESC_TL.toString())
                || tag.equals(EscType.ESC_BL.toString())) {
            data = printCrLf(data);
        }
        return data;
    }

    @Override
    public List<byte[]> printNormal(List<byte[]> data, String text) {
        // Empty text appends nothing, so no empty element is created.
        if (text.length() == 0) {
            return data;
        }
        StringBuilder strBuf = new StringBuilder(128);
        String str = text;
        String command = "";
        int length = str.length();
        // Each pass either copies all remaining text, handles one ESC tag at the front, or copies
        // the text up to the next ESC, so str always gets shorter and the loop ends.
        while (length > 0) {
            int code = str.indexOf(ESC);
            if (code == -1) {
                strBuf.append(str);
                str = "";
                length = 0;
                continue;
            } else if (code == 0) {
                // escAnalyze splits the leading tag; the code uses entry 0 as the tag name, entry
                // 1 as the text the tag occupies, entry 2 compared with "!" as an on/off switch,
                // and entry 3 as a numeric parameter.
                List<String> token = escAnalyze(str);
                // A tag that cannot be parsed keeps its ESC character as plain text and scanning
                // resumes one character later, so a lone ESC cannot stall the loop.
                if (token.size() < 3) {
                    strBuf.append(str.substring(0, 1));
                    str = str.substring(1);
                    length = str.length();
                    continue;
                }
                String esc = token.get(0);
                if (esc.equals(EscType.ESC_BC.toString())) {
                    char c = 0;
                    if (!token.get(2).equals("!")) {
                        c = 1;
                    }
                    strBuf.append(String.format(command, ESC, (char) c));
                } else if (esc.equals(EscType.ESC_UC.toString())) {
                    int lineWidth = 0;
                    if (!token.get(2).equals("!")) {
                        String strLineWidth = token.get(3);
                        if (strLineWidth.length() > 0
                                && (1 < Integer.valueOf(strLineWidth))) {
                            lineWidth = 2;
                        } else {
                            lineWidth = 1;
                        }
                    }
                    strBuf.append(String.format(command, ESC, (char) lineWidth));
                } else if (esc.equals(EscType.ESC_IC.toString())
                        || esc.equals(EscType.ESC_RC.toString())) {
                    // none
                } else if (esc.equals(EscType.ESC_RVC.toString())) {
                    char c = 0;
                    if (!token.get(2).equals("!")) {
                        c = 1;
                    }

                    strBuf.append(String.format(command, GS, (char) c));
                } else if (esc.equals(EscType.ESC_SC.toString())) {
                    // none
                } else if (esc.equals(EscType.ESC_1C.toString())) {
                    // ESC_1C to ESC_4C set both axes at once; their constants 0, 16, 1 and 17
                    // follow the same packing as ESC_HC and ESC_VC, for example ESC_3C with width
                    // 1 and height 2 gives (2-1)|(1-1)<<4 = 1.
                    mWidth = 1;
                    mHeight = 1;
                    strBuf.append(String.format(command, GS, 0&0xFF));
                } else if (esc.equals(EscType.ESC_2C.toString())) {
                    mWidth = 2;
                    mHeight = 1;
                    strBuf.append(String.format(command, GS, 16&0xFF));
                } else if (esc.equals(EscType.ESC_3C.toString())) {
                    mWidth = 1;
                    mHeight = 2;
                    strBuf.append(String.format(command, GS, 1&0xFF));
                } else if (esc.equals(EscType.ESC_4C.toString())) {
                    mWidth = 2;
                    mHeight = 2;
                    strBuf.append(String.format(command, GS, 17&0xFF));
                } else if (esc.equals(EscType.ESC_HC.toString())) {
                    // A non-numeric parameter makes Integer.valueOf throw NumberFormatException;
                    // an out-of-range number falls back to width 1 instead.
                    int sizeH = Integer.valueOf(token.get(3));
                    if (1 <= sizeH && sizeH <= 8) {
                        mWidth = sizeH;
                    } else {
                        mWidth = 1;
                    }
                    // Height minus one goes in the low nibble and width minus one in the high
                    // nibble, because << binds tighter than |; for example width 3 and height 2
                    // give 1|(2<<4) = 0x21.
                    int value = ((mHeight - 1) | (mWidth - 1) << 4) & 0xFF;
                    strBuf.append(String.format(command, GS, (char) value));
                } else if (esc.equals(EscType.ESC_VC.toString())) {
                    int sizeV = Integer.valueOf(token.get(3));
                    if (1 <= sizeV && sizeV <= 8) {
                        mHeight = sizeV;
                    } else {
                        mHeight = 1;
                    }
                    int value = ((mHeight - 1) | (mWidth - 1) << 4) & 0xFF;
                    strBuf.append(String.format(command, GS, (char) value));
                } else if (esc.equals(EscType.ESC_FC.toString())
                        || esc.equals(EscType.ESC_CA.toString())
                        || esc.equals(EscType.ESC_RA.toString())
                        || esc.equals(EscType.ESC_LA.toString())) {
                    //未対応
                } else if (esc.equals(EscType.ESC_N.toString())) {
                    // ESC_N restores normal size, so both magnification fields return to 1 to keep
                    // later ESC_HC or ESC_VC tags starting from the default.
                    mWidth = 1;
                    mHeight = 1;
                    strBuf.append(String.format(command, GS, 0&0xFF));
                    strBuf.append(String.format(command, ESC, 0&0xFF));
                    strBuf.append(String.format(command, ESC, 0&0xFF));
                    strBuf.append(String.format(command, GS, 0&0xFF));
                } else if (esc.equals(EscType.ESC_TBC.toString())
                        || esc.equals(EscType.ESC_TPC.toString())
                        || esc.equals(EscType.ESC_STC.toString())) {
                    // none
                }
                // Drops exactly the characters that escAnalyze reports for the tag, including its
                // parameters.
                str = str.substring(token.get(1).length());
            } else {
                // Text before the next ESC is copied as is; the next pass then starts with that
                // ESC at index 0.
                strBuf.append(str.substring(0, code));
                str = str.substring(code);
            }
            length = str.length();
        }
        // The whole line is encoded in one go with the base class's getBytes, and nothing is
        // appended if the encoding is empty.
        byte[] data1 = getBytes(new String(strBuf));
        if (data1.length > 0) {
            data.add(data1);
        }
        return data;
    }

    @Override
    public byte[] setBitmap(int number, Bitmap bitmap) {
        // A null bitmap unregisters the number, so a later printBitmap for it uses the stored-logo
        // path.
        if(bitmap == null) {
            imageMap.remove(number);
        } else {
            int bmpWidth = bitmap.getWidth();
            int bmpHeight = bitmap.getHeight();
            byte[] colors = bmp2gray(bitmap);
            // The image is converted to grayscale and then packed into raster bytes with threshold
            // 200; the stored dimensions are those of the bitmap, not of the packed data.
            byte[] buf = gray2imgX(bmpWidth, bmpHeight, colors, 200);
            imageMap.put(number, new ImageData(buf, bmpWidth, bmpHeight));
        }
        // Registration only fills imageMap, so the returned command is empty and nothing has to be
        // sent to the printer at this point.
        return new byte[]{};
    }

    @Override
    public List<byte[]> printBitmap(List<byte[]> data, int number) {
        if(imageMap.containsKey(number)) {
            // A pending line is ended with CR LF before the image so the raster starts on a new
            // line.
            if (data.size() > 0) {
                data = addCrLf(data);
            }
            ImageData imageData = imageMap.get(number);
            ByteArrayOutputStream os = new ByteArrayOutputStream();

            os.write(GS); // GS v 0 m xL xH yL yH d1...dk
            os.write('v');
            os.write(48);
            os.write(48);

            // The header gives the width in bytes and the height in dots, each as a low and high
            // byte; for example 384 by 300 pixels gives 48 bytes, so xL 48 and xH 0, and yL 44
            // (300 % 256) and yH 1.
            int xMax = (imageData.mWidth/8) % 0x100;
            os.write(xMax);
            os.write((imageData.mWidth/8) / 0x100);

            int yMax = imageData.mHeight % 0x100;
            os.write(yMax);
            os.write(imageData.mHeight / 0x100);

            try {
                os.write(imageData.mData);

                // The margin is forced to 0 only around the image command and then put back, so
                // text before and after keeps its margin.
                changeLeftMargin(data, 0);
                data.add(os.toByteArray());
                changeLeftMargin(data, getLeftMargin());
            } catch (IOException e) {
                // Nothing.
            }
        } else {
            // An unregistered number from 1 to 10 prints the logo stored in the printer under that
            // key (FS p n 0x30); any other number appends nothing.
            if(number >= 1 && 10 >= number){
                byte[] head = new byte[] {FS, 'p', (byte) number, 0x30};
                changeLeftMargin(data, 0);
                data.add(head);
                changeLeftMargin(data, getLeftMargin());
            }
        }

        return data;
    }

    @Override
    public List<byte[]> feedUnits(List<byte[]> data, int units) {
        // Clamped to one byte before the ESC J command; for example 300 becomes 255 and -5 becomes
        // 0.
        if (units >= 255) {
            units = 255;
        } else if (units <= 0) {
            units = 0;
        }
        data.add(new byte[] { ESC, 'J',
                (byte) units });
        return data;
    }

    @Override
    public List<byte[]> feedLines(List<byte[]> data, int nLines) {
        // Same clamping as feedUnits, applied to the ESC d count.
        if (nLines >= 255) {
            nLines = 255;
        } else if (nLines <= 0) {
            nLines = 0;
        }
        data.add(new byte[] { ESC, 'd',
                (byte) nLines });
        return data;
    }

    @Override
    public byte[] setBitmap(Bitmap[] bitmaps) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        os.write(FS);
        os.write('q');
        // os.write(int) keeps only the low 8 bits, so the count byte wraps when there are more
        // than 255 bitmaps.
        os.write(bitmaps.length);

        for (int i = 0; i < bitmaps.length; i++) {
            try {
                int bmpWidth = bitmaps[i].getWidth();
                int bmpHeight = bitmaps[i].getHeight();
                // Each bitmap is preceded by its width and height divided by 8, each written low
                // byte first, followed by column-ordered data from gray2imgY.
                os.write((bmpWidth / 8) % 0x100);
                os.write((bmpWidth / 8) / 0x100);
                os.write((bmpHeight / 8) % 0x100);
                os.write((bmpHeight / 8) / 0x100);

                byte[] colors = bmp2gray(bitmaps[i]);
                // Unlike setBitmap(int, Bitmap), this uses the column layout gray2imgY, with the
                // same threshold of 200.
                byte[] buf = gray2imgY(bmpWidth, bmpHeight, colors, 200);

                os.write(buf);
            } catch (IOException e) {
                // Nothing.
            }
        }
        return os.toByteArray();
    }

    @Override
    public List<byte[]> barCode(List<byte[]> data, BarCodeSymbology type, int barWidth, int height,
            BarCodeAlignment align, BarCodeTextPosition hriPos, String code) {
        // Text parameter check
        byte[] text = getBytes(code);
        // Code Size Check
        Integer len = code.length();
        // The module width stays 2 unless the symbology is UPC or JAN with an accepted length,
        // which uses 3.
        Integer width = 2;
        int barCodeSystem = 0;
        // barCodeSystem stays 0 when the length does not fit the symbology; for example JAN13
        // accepts 12 or 13 characters, so 14 characters appends nothing at all.
        switch(type){
        case BAR_UPCA:
            if((11 <= len) && (len <= 12)) { width = 3; barCodeSystem =  0x41; } break;
        case BAR_UPCE:
            if((11 <= len) && (len <= 12)) { width = 3; barCodeSystem =  0x42; } break;
        case BAR_JAN8:
            if((7 <= len) && (len <= 8)) { width = 3; barCodeSystem =  0x44; } break;
        case BAR_JAN13:
            if((12 <= len) && (len <= 13)) { width = 3; barCodeSystem =  0x43; } break;
        case BAR_CODE39:	// see to code(ASCII)
            if(1 <= len) barCodeSystem =  0x45; break;
        case BAR_ITF:
            if(1 <= len && (len % 2) == 0) barCodeSystem =  0x46; break;
        case BAR_CODABAR:	// see to code(ASCII)
            if(1 <= len) barCodeSystem =  0x47; break;
        case BAR_CODE93:
            if(1 <= len) barCodeSystem =  0x48; break;
        case BAR_CODE128:
            if(1 <= len) barCodeSystem =  0x49; break;
        default:
            // type――異常値
            break;
        }
        // The setup order is HRI font, HRI position, height, module width, then GS k with the
        // system code and data length.
        if(barCodeSystem > 0){
            ByteArrayOutputStream os = new ByteArrayOutputStream();

            os.write(GS); // GS f n
            os.write('f');
            os.write(0); // n = 0 : font A

            // Any position other than above or below turns the human-readable text off.
            switch (hriPos) {
            case BAR_ABOVE:
                os.write(GS); // GS H n
                os.write('H');
                os.write(1); // n = 0 : Do not print text, 1 : print on top, 2 : print under
                break;
            case BAR_BELOW:
                os.write(GS); // GS H n
                os.write('H');
                os.write(2); // n = 0 : Do not print text, 1 : print on top, 2 : print under
                break;
            default:
                os.write(GS); // GS H n
                os.write('H');
                os.write(0); // n = 0 : Do not print text, 1 : print on top, 2 : print under
                break;
            }
            os.write(GS); // GS h n
            os.write('h');
            // Only the low 8 bits of height are written.
            os.write(height);

            os.write(GS); // GS w n
            os.write('w');
            os.write(width.byteValue());

            os.write(GS); // GS k m n d1…dn
            os.write('k');
            os.write(barCodeSystem);
            os.write(len.byteValue());

            // Each byte is checked against the character set allowed for its symbology before it
            // is written.
            for(int num = 0; num < len; num++) {
                boolean valid = false;

                switch (barCodeSystem) {
                case 0x41: // UPC-A
                case 0x42: // UPC-E
                case 0x43: // JAN13(UPC-EAN)
                case 0x44: // JAN8(UPC-EAN)
                case 0x46: // ITF
                    if(0x30 <= text[num] && text[num] <= 0x39)valid = true;
                    break;

                case 0x45: // CODE39
                    // "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ -.$/+%"
                    if((0x30 <= text[num] && text[num] <= 0x39) |	// 0-9
                            (0x41 <= text[num] && text[num] <= 0x5A) | text[num] == 0x20 |	// A-Z, space
                            text[num] == 0x24 | text[num] == 0x25 | text[num] == 0x2b |	// $ % +
                            text[num] == 0x2d | text[num] == 0x2e | text[num] == 0x2f)valid = true;	// - . /
                    break;

                case 0x47: // CODABAR
                    if((0x30 <= text[num] && text[num] <= 0x39 ) |	// 0 - 9
                            (0x41 <= text[num] && text[num] <= 0x44) |	//  A-D
                            text[num] == 0x24 | text[num] == 0x25 |	// $ %
                            text[num] == 0x2b | text[num] == 0x2d | text[num] == 0x2e | // + - .
                            text[num] == 0x2f | text[num] == 0x3a)valid = true; // / :
                    break;

                case 0x49: // CODE128
                    // Java bytes are signed, so >= 0x00 accepts 0x00 to 0x7F and rejects any byte
                    // of 0x80 or more.
                    if (text[num] >= 0x00) valid = true;break;

                case 0x48: // CODE93
                    if(text[num] >= 0x00) valid = true;break;

                default:
                    // 未対応のタイプ
                    break;
                }
                // The first invalid byte clears the whole sequence, including the setup commands,
                // so the element appended below is empty.
                if(valid)os.write(text[num]);
                else{
                    os.reset();
                    break;
                }
            }

            // The pending line gets CR LF before the barcode element is added.
            if (data.size() > 0) {
                data = addCrLf(data);
            }

            data.add(os.toByteArray());
        }
        return data;
    }

    @Override
    public List<byte[]> twoDimensionCode(List<byte[]> data, BarCodeSymbology type, int cellWidth,
            int version, int errorCorrection, int maskPattern, int moduleSize,
            BarCodeAlignment align, String code) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        //QRCodeデータを生成
        QREncode qr = new QREncode(mEncoding);
        // One-element arrays serve as out parameters: getBufSize fills size[0] with bytes per row
        // and lines[0] with the number of rows.
        int[] size = new int[1];
        int[] lines = new int[1];

        // The buffer is sized by the encoder for the requested version before DevelopQRCode
        // renders the code into it.
        int bufLen = qr.getBufSize(version, size, lines);
        byte[] image = new byte[bufLen];
        qr.DevelopQRCode(code, image, version);

        byte width = (byte)size[0];
        int height =  lines[0];

        // line spacing 0
        os.write(ESC);
        os.write('3');
        os.write(0);

        data.add(os.toByteArray());
        os.reset();

        // print the image in bands of 24 lines
        int offset = 0;
        // The image is sent in bands of up to 24 rows; for example 57 rows give bands of 24, 24
        // and 9, copied from row offsets 0, 24 and 48.
        while(height > 0){
            byte buf[] = new byte[width * 24];
            int line = 24;
            if(height < 24){
                line =  height & 0xFF;
            }
            // offset counts bands, so the source position is offset * 24 rows times the row width,
            // and only width * line bytes are copied.
            System.arraycopy(image, offset * 24 * width, buf, 0, width * line);
            height -= 24;
            offset++;

            os.write(ESC);
            os.write('$');
            // Each band is preceded by ESC $ with the encoder's left margin for this version as
            // the low byte and 0 as the high byte.
            os.write(qr.getLeftMergin(version));
            os.write(0);
            data.add(os.toByteArray());
            os.reset();
            twoDimensionCodeLine(data, buf , width, line);
        }

        // ESC 2 comes after the ESC 3 0 set at the start, so later output does not keep zero line
        // spacing.
        os.reset();
        os.write(ESC);
        os.write('2');
        data.add(os.toByteArray());
        return data;
    }

    /**
     * Writes one QR band as a GS v 0 raster in which width is already in bytes and height is the
     * number of rows in this band, then ends it with LF.
     */
    public List<byte[]> twoDimensionCodeLine(List<byte[]> data, byte[] bmp, int width, int height) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        os.write(GS); // GS v 0 m xL xH yL yH d1...dk
        os.write('v');
        os.write(48);
        os.write(48);

        // Width and height are split into low and high bytes; for example width 300 gives 44 and
        // 1.
        int xMax = width % 0x100;
        os.write(xMax);
        os.write(width / 0x100);

        int yMax = height % 0x100;
        os.write(yMax);
        os.write(height / 0x100);

        try {
            os.write(bmp);

            // The LF after the band moves the paper on; with line spacing 0 the next band starts
            // directly below.
            os.write('\n');
            data.add(os.toByteArray());

            // Only the configured margin is restored here; this method never sets it to 0 first.
            changeLeftMargin(data, getLeftMargin());
        } catch (IOException e) {
            // Nothing.
        }

        return data;
    }

    @Override
    public List<byte[]> cutPaper(List<byte[]> data, int size) {
	data.add(new byte[] {});
	return data;
    }

    /**
     * Appends CR LF to the last element in place instead of adding a new one, so the line break
     * stays in the same write as the text it ends; callers must ensure the list is not empty.
     */
    private List<byte[]> addCrLf(List<byte[]> data) {
        int x = data.size();
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            // The existing bytes are copied first, so the CR LF lands after them.
            os.write(data.get(x - 1));
        } catch (IOException e) {
            // Nothing.
        }
        os.write(CR);
        os.write(LF);
        data.set((x - 1), os.toByteArray());
        return data;
    }

    private static final byte ESC = 0x1B;
    private static final byte LF = 0x0A;
    private static final byte CR = 0x0D;
    private static final byte FS = 0x1C;
    private static final byte GS = 0x1D;

    /**
     * Sets the left margin (GS L) when logo margin changes are enabled.
     * @param data
     * @param value
     * @return
     */
    private List<byte[]> changeLeftMargin(List<byte[]> data, int value) {
        // When logo margin changes are disabled nothing is appended, which makes every surrounding
        // call a no-op.
        if(isChangeLogoMargin() == false){
            return data;
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        os.write(GS);
        os.write('L');

        // The value is clamped into two bytes, low byte first: 0 or less gives 00 00, 300 gives
        // 0x2C 0x01, and 0xFFFF or more gives FF FF.
        if(value <= 0){
            os.write(0x00);os.write(0x00);
        }else if(0xFFFF > value){
            os.write((value % 0x100));os.write((value / 0x100));
        }else{
            os.write(0xFF);os.write(0xFF);
        }

        data.add(os.toByteArray());
        return data;
    }
}
