/*
 * Converts the framework's generic line-printer calls into printer command bytes, appending each
 * command as one byte[] entry to a caller-supplied list that every method mutates and returns.
 * Text, barcodes, logos, feeds and QR codes are all encoded from GS, ESC and FS sequences. Bitmaps
 * passed to setBitmap(int, Bitmap) are kept in imageMap and only sent later by printBitmap.
 * Character size chosen in printNormal is held in mWidth and mHeight across calls. Several
 * commands end the previous entry with CR LF first, so a command starts on a fresh line.
 */
package jp.co.dradania.vx.framework.device.lineprintertools;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

/**
 * TM-T88対応のコンバータ
 */
public class ConvertTmT88 extends LinePrinterConvertBase {
    private static final byte LF = 0x0a;  /* LF   */
    private static final byte CR = 0x0d;  /* CR   */
    private static final byte ESC = 0x1b;  /* ESC   */
    private static final byte FS = 0x1c;  /* FS   */
    private static final byte GS = 0x1d;  /* GS   */
    /**
     * Raster images registered by setBitmap(int, Bitmap), keyed by the caller's image number;
     * printBitmap looks here before falling back to the printer's stored images.
     */
    protected HashMap<Integer, ImageData> imageMap = new HashMap<Integer, ImageData>();
    
    /**
     * One prepared raster image: mData is the packed dot data, and mWidth and mHeight are the
     * source bitmap size in dots. printBitmap writes mWidth/8 as the byte width.
     */
    private static class ImageData {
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
     * コンストラクタ
     * @param name コードページ名
     */
    public ConvertTmT88(String name) {
        super(name);
        // Only the ISO-8859-1 name is matched by a real value here; it switches the shared encoder
        // to PC858 before any text is converted.
        if(name.equals("ISO-8859-1")) {
            mEncoding.setPC858(true);
        } else if(name.equals("")) {
            mEncoding.setGB2312(true);
        } else if(name.equals("")) {
            mEncoding.setBIG5(true);
        } else if(name.equals("")) {
            mEncoding.setSJIS(true);
        } else if(name.equals("")) {
            mEncoding.setTIS620(true);
        } else if(name.equals("")) {
            mEncoding.setCP864(true);
        }
    }
    
    /**
     * Horizontal character magnification, 1 to 8, kept between printNormal calls so a later height
     * change can be combined with it.
     */
    private int mWidth = 1;
    
    /**
     * Vertical character magnification, 1 to 8, paired with mWidth in the same way.
     */
    private int mHeight = 1;
    
    /**
     * Last font index sent by fontSelect, 0 or 1.
     */
    private int mFont = 0;
    
    /**
     * Appends CR LF to the last entry of buf in place. The caller must make sure buf is not empty,
     * or size - 1 is -1 and get throws; every caller here checks buf.size() > 0 first.
     */
    private List<byte[]> addCrLf(List<byte[]> buf) {
        int size = buf.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        
        try {
            out.write(buf.get(size - 1));
        } catch (IOException e) { }  // Do nothing
        out.write(CR);
        out.write(LF);
        buf.set(size - 1, out.toByteArray());
        
        return buf;
    }
    
    /**
     * Appends a GS 0x4C left-margin command with a 16-bit little-endian width, but only when
     * isChangeLogoMargin() allows it; otherwise buf is untouched. Example: marginWidth 300 gives
     * 1D 4C 2C 01 (300 % 256 = 44, 300 / 256 = 1).
     */
    private List<byte[]> changeLeftMargin(List<byte[]> buf, int marginWidth) {
        if (isChangeLogoMargin() == false) {
            return buf;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(GS);
        out.write(0x4c);
        // Negative or zero margins become 0, and anything from 0xFFFF up is clamped to FF FF.
        if (0 >= marginWidth) {
            out.write(0);
            out.write(0);
        } else if (0xFFFF > marginWidth) {
            out.write(marginWidth % 256);
            out.write(marginWidth / 256);
        } else {
            out.write(0xFF);
            out.write(0xFF);
        }
        buf.add(out.toByteArray());
        return buf;
    }

    @Override
    public List<byte[]> barCode(List<byte[]> buf, BarCodeSymbology sym,
            int width, int height, BarCodeAlignment align,
            BarCodeTextPosition text, String data) {
        // dataLength counts chars while barData counts encoded bytes; the loop below indexes
        // barData by the char count.
        byte[] barData = getBytes(data);
        Integer dataLength = data.length();
        Integer tmSym = 0;
        Integer tmWidth = 2;
        
        // Each symbology is accepted only for its allowed length and gets its own symbol code; any
        // other case leaves tmSym at 0, and then nothing is emitted. UPC and JAN codes also use
        // module width 3 instead of 2. Example: a 13-digit BAR_JAN13 string selects 0x43 with
        // width 3.
        switch (sym) {
        case BAR_UPCA:
            if((11 <= dataLength) && (dataLength <= 12)) {
                tmSym=0x41;
                tmWidth = 3;
            }
            break;
        case BAR_UPCE:
            if((11 <= dataLength) && (dataLength <= 12)) {
                tmSym=0x42;
                tmWidth = 3;
            }
            break;
        case BAR_JAN13:
            if((12 <= dataLength) && (dataLength <= 13)) {
                tmSym=0x43;
                tmWidth = 3;
            }
            break;
        case BAR_JAN8:
            if((7 <= dataLength) && (dataLength <= 8)) {
                tmSym=0x44;
                tmWidth = 3;
            }
            break;
        case BAR_ITF:
            // ITF is accepted only for a non-empty, even number of characters.
            if((1 <= dataLength) && (dataLength%2==0)) {
                tmSym=0x46;
            }
            break;
        case BAR_CODABAR:
            if (1 <= dataLength) {
                tmSym=0x47;
            }
            break;
        case BAR_CODE39:
            if (1 <= dataLength) {
                tmSym=0x45;
            }
            break;
        case BAR_CODE93:
            if (1 <= dataLength) {
                tmSym=0x48;
            }
            break;
        case BAR_CODE128:
            if (1 <= dataLength) {
                tmSym=0x49;
            }
            break;
        default:
            break;
        }

        if (0 != tmSym) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            // Header: GS f 0 selects the text font, GS H places the human-readable text (1 above,
            // 2 below, 0 none), GS h sets the height and GS w the module width. out.write(int)
            // keeps only the low 8 bits of height.
            out.write(GS);
            out.write(0x66);
            out.write(0);

            out.write(GS);
            out.write(0x48);
            switch (text) {
                case BAR_ABOVE:
                    out.write(1);
                    break;
                case BAR_BELOW:
                    out.write(2);
                    break;
                default:
                    out.write(0);
                    break;
            }

            out.write(GS);
            out.write(0x68);
            out.write(height);

            out.write(GS);
            out.write(0x77);
            out.write(tmWidth.byteValue());

            // GS k with the symbol code and a length byte, followed by the data bytes checked one
            // by one.
            out.write(GS);
            out.write(0x6b);
            out.write(tmSym.intValue());
            out.write(dataLength.byteValue());
            for(int ch=0; ch<dataLength; ch++) {
                switch(tmSym) {
                    case 0x42:
                    case 0x41:
                    case 0x44:
                    case 0x43:
                    case 0x46:
                        // UPC, JAN and ITF accept only the digits 0 to 9.
                        if(((0x30 <= barData[ch]) && (barData[ch] <= 0x39))) {
                            out.write(barData[ch]);
                        }
                        else {
                            // An invalid character empties the whole stream, header included, and
                            // setting ch to dataLength ends the loop; a zero-length entry is then
                            // appended instead of a barcode.
                            out.reset();
                            ch = dataLength;
                        }
                        break;
                    case 0x47:
                        // CODABAR accepts digits, A to D and the symbols listed.
                        if(((0x30 <= barData[ch]) && (barData[ch] <= 0x39)) ||
                           ((0x41 <= barData[ch]) && (barData[ch] <= 0x44)) ||
                             (barData[ch] == 0x24) ||   //"$"
                             (barData[ch] == 0x25) ||   //"%"
                             (barData[ch] == 0x2b) ||   //"+"
                             (barData[ch] == 0x2d) ||   //"-"
                             (barData[ch] == 0x2e) ||   //"."
                             (barData[ch] == 0x2f) ||   //"/"
                             (barData[ch] == 0x3a)) {   //":"
                            out.write(barData[ch]);
                        }
                        else {
                            out.reset();
                            ch = dataLength;
                        }
                        break;
                    case 0x45:
                        // CODE39 accepts digits, A to Z, space and the symbols listed.
                        if (((0x30 <= barData[ch]) && (barData[ch] <= 0x39)) ||
                            ((0x41 <= barData[ch]) && (barData[ch] <= 0x5a)) ||
                             (barData[ch] == 0x20) ||   //" "
                             (barData[ch] == 0x24) ||   //"$"
                             (barData[ch] == 0x25) ||   //"%"
                             (barData[ch] == 0x2b) ||   //"+"
                             (barData[ch] == 0x2d) ||   //"-"
                             (barData[ch] == 0x2e) ||   //"."
                             (barData[ch] == 0x2f)) {   //"/"
                            out.write(barData[ch]);
                        }
                        else {
                            out.reset();
                            ch = dataLength;
                        }
                        break;
                    case 0x48:
                    case 0x49:
                        // CODE93 and CODE128 accept any byte from 0 to 127, since bytes from 128
                        // up are negative in Java.
                        if(barData[ch] >= 0) {
                            out.write(barData[ch]);
                        }
                        else {
                            out.reset();
                            ch = dataLength;
                        }
                        break;
                    default:
                        break;
                }
            }
            
            // The previous line is ended with CR LF so the barcode starts on a new line.
            if (buf.size() > 0) {
                buf = addCrLf(buf);
            }
            buf.add(out.toByteArray());
            return buf;
        }

        return buf;
    }

    @Override
    public List<byte[]> cutPaper(List<byte[]> buf, int type) {
        // Appends a zero-length entry; type is not used.
        buf.add(new byte[0]);
        return buf;
    }

    @Override
    public List<byte[]> feedLines(List<byte[]> buf, int line) {
        // The line count is clamped to 0..255 before ESC d, which takes one byte. Example: 300
        // becomes 255, and -5 becomes 0.
        Integer fnum = line;
        if (fnum <= 0) {
            fnum = 0;
        } else if (fnum >= 0xFF) {
            fnum = 0xFF;
        }
        buf.add(new byte[] {ESC, 'd', fnum.byteValue()});
        return buf;
    }

    @Override
    public List<byte[]> feedUnits(List<byte[]> buf, int unit) {
        // Same clamping to 0..255 for ESC J, which feeds by dot units.
        Integer fnum = unit;
        if (fnum <= 0) {
            fnum = 0;
        } else if (fnum >= 0xFF) {
            fnum = 0xFF;
        }
        buf.add(new byte[] {ESC, 'J', fnum.byteValue()});
        return buf;
    }

    @Override
    public List<byte[]> fontSelect(List<byte[]> buf, int font) {
        // Framework font 1 maps to printer font 0 and font 2 to font 1; any other value sends
        // nothing and leaves mFont as it was.
        if ((1 <= font) && (font <= 2)) {
            switch (font) {
            case 2:
                mFont = 1;
                break;
            default:
                mFont = 0;
                break;
            }
            buf.add(new byte[] {ESC, 'M', (byte)mFont});
        }
        return buf;
    }

    @Override
    public List<byte[]> openDrawer(List<byte[]> buf, int num) {
        byte realNum = (byte)((num != 1 && num != 0) ? 0 : num);
        buf.add(new byte[0]);
        return buf;
    }
    
    @Override
    public List<byte[]> printBitmap(List<byte[]> buf, int num) {
        // An image registered by setBitmap wins over a stored image with the same number.
        if (imageMap.containsKey(num)) {
            if (buf.size() > 0) {
                buf = addCrLf(buf);
            }
            ImageData imgData = imageMap.get(num);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // GS v 0 raster command with mode byte '0', byte width and dot height in
            // little-endian. Example: a 384x100 image gives xL 48, xH 0, yL 100, yH 0.
            out.write(GS);
            out.write(0x76);
            out.write('0');
            out.write('0');
            out.write((imgData.mWidth/8)%256);
            out.write((imgData.mWidth/8)/256);
            out.write(imgData.mHeight%256);
            out.write(imgData.mHeight/256);
            // write(byte[]) is declared with IOException by OutputStream even though
            // ByteArrayOutputStream does not throw it. The margin is set to 0 for the image and
            // then put back to getLeftMargin().
            try {
                out.write(imgData.mData);
                changeLeftMargin(buf, 0);
                buf.add(out.toByteArray());
                changeLeftMargin(buf, getLeftMargin());
            } catch (IOException e) { }  // Do nothing
        } else if ((0 < num) && (10 >= num)) {
            byte[] data = {FS, 0x70, (byte)num, 0x30};
            changeLeftMargin(buf, 0);
            buf.add(data);
            changeLeftMargin(buf, getLeftMargin());
        }
        return buf;
    }

    @Override
    public List<byte[]> printBottomLogo(List<byte[]> buf) {
        // Prints stored image 2 with the margin at 0, then restores the configured margin.
        changeLeftMargin(buf, 0);
        buf.add(new byte[] {FS, 0x70, 0x02, 0x00});
        changeLeftMargin(buf, getLeftMargin());
        return buf;
    }

    @Override
    public List<byte[]> printCrLf(List<byte[]> buf) {
        // Ends the last entry with CR LF; with an empty buffer there is no entry to end, so an
        // empty one is added instead.
        if (buf.size() > 0) {
            buf = addCrLf(buf);
        } else {
            buf.add(new byte[0]);
        }
        return buf;
    }

    @Override
    public List<byte[]> printCrLf(List<byte[]> buf, String type) {
        // Only these escape types produce a line break; any other type returns buf unchanged.
        if (type.equals(EscType.ESC_P.toString())
                || type.equals(EscType.ESC_FP.toString())
                || type.equals(EscType.ESC_SP.toString())
                || type.equals(EscType.ESC_LF.toString())
                || type.equals(EscType.ESC_UF.toString())
                || type.equals(EscType.ESC_B.toString())
                || type.equals(EscType.ESC_TL.toString())
                || type.equals(EscType.ESC_BL.toString())) {
            printCrLf(buf);
        }
        return buf;
    }
    
    @Override
    public List<byte[]> printNormal(List<byte[]> buf, String text) {
        // Text is copied to sb up to each ESC char, and the escape sequence starting there is
        // converted by escAnalyze. The final string is encoded once with getBytes and added as one
        // entry if it is not empty.
        String message = text;
        
        if (message.length() == 0) {
            return buf;
        }
        
        StringBuilder sb = new StringBuilder(128);
        int index = 0;
        int length = message.length();
        
        while (length > 0) {
            // indexOf(int) looks for the char 0x1b, so ESC is found as a char in the string.
            index = message.indexOf(ESC);
            if (index == -1) {
                // normal text.
                sb.append(message);
                message = "";
                length = 0;
                continue;
            }
            if (index == 0) {
                // text starts with escape code.
                List<String> escCode = escAnalyze(message);
                // escAnalyze returns fewer than 3 items when the text does not start with a known
                // sequence. The ESC is then kept as a literal character and scanning goes on after
                // it.
                if (escCode.size() < 3) {
                    sb.append(message.substring(0, 1));  // wrong ESC code. add ESC and continue.
                    message = message.substring(1);
                    length = message.length();
                    continue;
                }
                
                // Item 0 is the escape type, item 1 the matched sequence text (its length is
                // skipped at the end), item 2 is "!" to turn an attribute off, and item 3 holds a
                // numeric argument.
                String escType = escCode.get(0);
                char newMode = 0;
                
                if (escType.equals(EscType.ESC_BC.toString())) {
                    newMode = (char)((escCode.get(2).equals("!")) ? 0 : 1);
                    sb.append(String.format("", (byte)0x1b, newMode));
                } else if (escType.equals(EscType.ESC_UC.toString())) {
                    if(escCode.get(2).equals("!")) {
                        newMode = 0;
                    } else {
                        String uc = escCode.get(3);
                        // An underline argument above 1 selects mode 2; an empty or 1 argument
                        // selects mode 1. Integer.valueOf throws NumberFormatException on
                        // non-numeric text.
                        if ((uc.length() > 0) && (1 < Integer.valueOf(uc))) {
                            newMode = 2;
                        } else {
                            newMode = 1;
                        }
                    }
                    sb.append(String.format("", (byte)0x1b, newMode));
                } else if (escType.equals(EscType.ESC_IC.toString())) {
                } else if (escType.equals(EscType.ESC_RC.toString())) {
                } else if (escType.equals(EscType.ESC_RVC.toString())) {
                    newMode = (char)((escCode.get(2).equals("!")) ? 0 : 1);
                    sb.append(String.format("", (byte)0x1d, newMode));
                } else if (escType.equals(EscType.ESC_SC.toString())) {
                } else if (escType.equals(EscType.ESC_1C.toString())) {
                    // The four fixed size types also reset mWidth and mHeight, so a later
                    // horizontal or vertical scale starts from them.
                    mWidth = mHeight = 1;
                    sb.append(String.format("", (byte)GS, 0x00));
                } else if (escType.equals(EscType.ESC_2C.toString())) {
                    mWidth = 2;
                    mHeight = 1;
                    sb.append(String.format("", (byte)GS, 0x10));
                } else if (escType.equals(EscType.ESC_3C.toString())) {
                    mWidth = 1;
                    mHeight = 2;
                    sb.append(String.format("", (byte)GS, 0x01));
                } else if (escType.equals(EscType.ESC_4C.toString())) {
                    mWidth = mHeight = 2;
                    sb.append(String.format("", (byte)GS, 0x11));
                } else if (escType.equals(EscType.ESC_HC.toString())) {
                    // Values outside 1..8 fall back to 1. The size byte packs (width - 1) in the
                    // high nibble and (height - 1) in the low nibble. Example: width 3 with height
                    // 2 gives 0x21.
                    int temp = Integer.valueOf(escCode.get(3));
                    if((1 <= temp) && (temp <= 8)) {
                        mWidth=temp;
                    } else {
                        mWidth=1;
                    }
                    newMode = (char)(((mWidth-1)<<4) | (mHeight-1));
                    sb.append(String.format("", (byte)GS, newMode));
                } else if (escType.equals(EscType.ESC_VC.toString())) {
                    int temp = Integer.valueOf(escCode.get(3));
                    if((1 <= temp) && (temp <= 8)) {
                        mHeight=temp;
                    } else {
                        mHeight=1;
                    }
                    newMode = (char)(((mWidth-1)<<4) | (mHeight-1));
                    sb.append(String.format("", (byte)GS, newMode));
                } else if (escType.equals(EscType.ESC_FC.toString())) {
                } else if (escType.equals(EscType.ESC_CA.toString())) {
                } else if (escType.equals(EscType.ESC_RA.toString())) {
                } else if (escType.equals(EscType.ESC_LA.toString())) {
                } else if (escType.equals(EscType.ESC_N.toString())) {
                    // Normal mode resets both scale factors to 1 so later size changes start from
                    // single size.
                    mWidth = mHeight = 1;
                    sb.append(String.format("", (byte)GS, 0x00));
                    sb.append(String.format("", (byte)ESC, 0x00));  // underline
                    sb.append(String.format("", (byte)ESC, 0x00));  // reverse
                    sb.append(String.format("", (byte)GS, 0x00));  // vertical reverse
                } else if (escType.equals(EscType.ESC_TBC.toString())) {
                } else if (escType.equals(EscType.ESC_TPC.toString())) {
                } else if (escType.equals(EscType.ESC_STC.toString())) {
                }
                // Every recognized type is removed from the text here, including those whose
                // branch above adds nothing.
                message = message.substring(escCode.get(1).length());
                length = message.length();
            } else {
                // add text until escape code.
                sb.append(message.substring(0, index));
                message = message.substring(index);
                length = message.length();
            }
        }
        
        byte[] data = getBytes(sb.toString());
        if (data.length > 0) {
            buf.add(data);
        }
        return buf;
    }

    @Override
    public List<byte[]> printTopLogo(List<byte[]> buf) {
        // Prints stored image 1 with the margin at 0, then restores the configured margin.
        changeLeftMargin(buf, 0);
        buf.add(new byte[] {FS, 0x70, 0x01, 0x00});
        changeLeftMargin(buf, getLeftMargin());
        return buf;
    }

    @Override
    public byte[] setBitmap(int num, Bitmap bit) {
        // A null bitmap removes the registered image with that number.
        if (bit == null) {
            // Delete BMP
            imageMap.remove(Integer.valueOf(num));
        } else {
            int width = bit.getWidth();
            int height = bit.getHeight();
            // The bitmap is converted to grey and then to packed raster data, with 200 passed to
            // gray2imgX. It is stored only; nothing is sent until printBitmap.
            imageMap.put(num, new ImageData(gray2imgX(width, height, bmp2gray(bit), 200), width, height));
        }
        // The empty result means registering an image sends no bytes to the printer.
        return new byte[0];
    }

    @Override
    public byte[] setBitmap(Bitmap[] bit) {
        // Builds a single FS q command holding every bitmap: a count byte, then for each image its
        // width and height in units of 8 dots, little-endian, and its data from gray2imgY.
        // Example: 384x80 gives 48, 0, 10, 0. The caller must send the returned bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(FS);
        out.write(0x71);
        out.write((bit.length));
        for(int ch=0; ch<bit.length;ch++) {
            try {
                int x = bit[ch].getWidth();
                int y = bit[ch].getHeight();
                out.write((x/8)%256);
                out.write((x/8)/256);
                out.write((y/8)%256);
                out.write((y/8)/256);
                out.write(gray2imgY(x, y, bmp2gray(bit[ch]), 200));
            } catch (IOException e) { }  // Do nothing
        }
        return out.toByteArray();
    }

    @Override
    public List<byte[]> twoDimensionCode(List<byte[]> buf, BarCodeSymbology sym,
            int width, int cellSize, int level, int align, int moduleSize,
            BarCodeAlignment type, String data) {
        // Fixed line spacing of 0 lets the QR code be printed in bands with no gaps. A final ESC 2
        // restores the default spacing.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        QREncode qr = new QREncode(mEncoding);
        
        int[] pPixel = new int[1];
        int[] pLineSize = new int[1];
        
        // getBufSize returns the total buffer size and passes back, through one-element arrays,
        // the bytes per dot row (pPixel) and the number of dot rows (pLineSize).
        int size = qr.getBufSize(cellSize, pPixel, pLineSize);
        byte[] barBuf = new byte[size];
        qr.DevelopQRCode(data, barBuf, cellSize);
        byte lineSize = (byte)pPixel[0];
        int dotLine = pLineSize[0];

        out.write(ESC);  // Set Line Space to 0
        out.write(0x33);  // 0x33
        out.write(0);
        
        buf.add(out.toByteArray());
        out.reset();
        int ch = 0;
        // Rows are sent in bands of 24. Example: 58 rows print as bands of 24, 24 and 10, and band
        // ch starts at offset ch * 24 * lineSize in barBuf.
        Integer lineComp = 24;
        while (dotLine > 0) {
            // Image Data
            byte[] tmpBuf = new byte[lineComp * lineSize];
            if(dotLine < lineComp) {
                lineComp = (dotLine & 255);
            }
            System.arraycopy(barBuf, (ch*24 * lineSize), tmpBuf, 0, lineComp*lineSize);

            dotLine -= lineComp;
            ch++;
            
            // Before each band, ESC $ sets the horizontal position to the QR code's left margin,
            // with a high byte of 0.
            out.write(ESC);  //ESC
            out.write(0x24); //0x24
            out.write((qr.getLeftMergin(cellSize)));
            out.write(0);
            
            buf.add(out.toByteArray());
            out.reset();

            // twoDimensionCodeLine adds the band as a raster image and then restores the left
            // margin.
            twoDimensionCodeLine(buf, tmpBuf, lineSize, lineComp);
        }
        out.reset();

        out.write(ESC);  // Set Line Space to Default
        out.write(0x32);  // 0x32
        
        buf.add(out.toByteArray());
        
        return buf;
    }
    
    /**
     * 2次元コードをラスタ画像で印字するラッパー関数
     * @param buf バッファ
     * @param bitData 画像データのバイト配列
     * @param lineSize ラインサイズ(バイトで指定)
     * @param y Y方向サイズ
     * @return 出力されたバイト配列
     */
    public List<byte[]> twoDimensionCodeLine(List<byte[]> buf, byte[] bitData, int lineSize, int y) {
        // Writes one GS v 0 raster band that is lineSize bytes wide and y dots high, then an LF to
        // move past it. It appends the bytes to buf and then adds the configured left margin.
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        out.write(GS);     // GS
        out.write(0x76);   // 'v'
        out.write('0');         // '0'
        out.write('0');         // '0'
        out.write(lineSize % 256);    //nL = x/8%256
        out.write(lineSize / 256);    //nH = x/8/256
        out.write(y % 256);
        out.write(y / 256);
        try {
            out.write(bitData);
            out.write(LF);
            buf.add(out.toByteArray());
            changeLeftMargin(buf, getLeftMargin());
        } catch (IOException e) { }  // Do nothing

        return buf;
    }
    
}
