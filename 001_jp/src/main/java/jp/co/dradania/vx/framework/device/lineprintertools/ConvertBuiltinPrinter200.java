/*
 * Turns printer requests (text with embedded escape markers, barcodes, QR codes, logos, feeds,
 * cuts, receipts and bitmap uploads) into raw printer command bytes. Each list-returning method
 * appends byte arrays to the caller's command list and returns that same list. Most of them put
 * empty byte arrays around a command, while printCrLf extends the last entry instead of adding a
 * new one. printNormal keeps the character width and height in mWidth and mHeight across calls, so
 * a size set in one call shapes the size bytes of later calls. receipt uses getSJis and
 * MULTIBYTETBL to lay out fixed-width fields, and setBitmap builds a standalone FS 0x71 image
 * payload from up to six bitmaps.
 */
package jp.co.dradania.vx.framework.device.lineprintertools;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ConvertBuiltinPrinter200 extends LinePrinterConvertBase {

    /**
     * Current horizontal character magnification, kept at 1 or 2 by printNormal and carried over
     * between its calls.
     */
    private int mWidth = 1;
    /**
     * Current vertical magnification, 1 or 2. printNormal only changes it while no plain text has
     * been stored in the current call.
     */
    private int mHeight = 1;
    /**
     * Maps exactly 15 half-width characters (the ten digits, backslash, yen, minus, comma and
     * space) to full-width forms for the receipt amount field. Any other character makes receipt
     * add nothing.
     */
    private HashMap<Character, Character> MULTIBYTETBL = new HashMap<Character, Character>() {{put('0', '０');
                                                                                          put('1', '１');
                                                                                          put('2', '２');
                                                                                          put('3', '３');
                                                                                          put('4', '４');
                                                                                          put('5', '５');
                                                                                          put('6', '６');
                                                                                          put('7', '７');
                                                                                          put('8', '８');
                                                                                          put('9', '９');
                                                                                          put('\\','￥');
                                                                                          put('￥','￥');
                                                                                          put('-', '－');
                                                                                          put(',', '，');
                                                                                          put(' ', '　');}};
    /**
     * ASCII control codes used as command prefixes; ESC is also the marker that printNormal
     * searches for in its text.
     */
    private static final byte ESC = 27;
    private static final byte FS = 28;
    private static final byte GS = 29;
    private static final byte LF = 10;
    private static final byte FF = 12;

    /**
     * Passes the encoding name to the base class, then switches on the matching code-page flag on
     * mEncoding.
     */
    public ConvertBuiltinPrinter200(String encoding) {
        super(encoding);
        
        // An ISO-8859-1 encoding selects the PC858 flag.
        if( encoding.equals("ISO-8859-1")){
            mEncoding.setPC858 (true);
        }
        else if( encoding.equals("")){
            mEncoding.setGB2312(true);
        }
        else if( encoding.equals("")){
            mEncoding.setBIG5(true);
        }
        else if( encoding.equals("")){
            mEncoding.setSJIS(true);
        }
        else if( encoding.equals("")){
            mEncoding.setTIS620(true);
        }
        else if( encoding.equals("")){
            mEncoding.setCP864(true);
        }
    }



    /**
     * Builds a QR code as two blocks: the bytes up to the first CR or LF go in the first block,
     * and the rest after the line breaks goes in the second. Only command, type and value are read
     * here.
     */
    private List<byte[]> twoDimensionCode1(List<byte[]> command, BarCodeSymbology type, int width , int cel , int span 
            ,int column , int pageWidth , BarCodeAlignment align , String value) {

        // The limit below is checked on the encoded byte count, not on the character count.
        byte[] data = getBytes(value);
        Integer length = data.length;
        int function = 0;
        
        switch(type) {
        case BAR_QRCODE:
            // Only QR codes of 1 to 256 bytes are handled. Any other length or symbology returns
            // the list unchanged.
            if (1 <= length && length <= 256) {
                function = 31;
            }
            break;
        default:
            break;
        }
        
        if (function != 0) {
            // Fixed 300-byte buffer: an 8-byte header plus at most 256 data bytes always fits, and
            // the unused tail stays zero and is sent as part of the entry.
            byte[] print = new byte[300];

            int cnt = 0;
            // The 8-byte header differs from the second block's header only in its seventh byte
            // (0x50 here, 0x51 below).
            print[cnt++] = GS;
            print[cnt++] = 0x28;
            print[cnt++] = 0x6b;
            print[cnt++] = 0;
            print[cnt++] = 0;
            print[cnt++] = 0x31;
            print[cnt++] = 0x50;
            print[cnt++] = 0x34;
            
            // first line of the data, up to the first line break
            int i;
            // Copies bytes until the first CR or LF. For "ABC\r\nDEF", i stops at 3 with ABC
            // copied.
            for (i=0; i<length; i++) {
                if( data[i] == 0x0A || data[i] == 0x0D )
                {
                    break;
                }
                print[cnt++] = data[i];
            }
            
            // The first block is added before the second part is scanned, so it is emitted even
            // when no second part follows.
            command.add(print);
            
            // skip line breaks; a NUL byte means there is no second part
            int mag = i;
            
           // Moves mag past consecutive CR and LF bytes. In the "ABC\r\nDEF" example mag goes from
           // 3 to 5. A NUL byte found first sets mag to -1, which leaves the second block with
           // only its header.
           while(mag < length)
           {
                if( data[mag] == 0x00 )            
                {
                    mag = -1;
                    break;
                }
                else if( data[mag] == 0x0A || data[mag] == 0x0D )
                {
                    mag++;
                    continue;
                }
                
                break;
            }
            
            // The second block also uses 300 bytes, which holds the longest possible remainder of
            // 256 minus one byte.
            byte[] next = new byte[300];
            cnt = 0;
            next[cnt++] = GS;
            next[cnt++] = 0x28;
            next[cnt++] = 0x6b;
            next[cnt++] = 0;
            next[cnt++] = 0;
            next[cnt++] = 0x31;
            next[cnt++] = 0x51;
            next[cnt++] = 0x34;

            
            // Copies everything from mag to the end, including any later line breaks, so only the
            // first break splits the data.
            if( mag != -1 )
            {
                while(mag<length) {
                    next[cnt++] = data[mag++];
                }
            }
  
           
            // The second block is sent between empty entries, matching the pattern of the other
            // command builders.
            command.add(new byte[]{});
            
            command.add(next);
            

            command.add(new byte[]{});
            
            return command;
        } else {
            return command;
        }
        
        
    }



    /**
     * Builds a single-block QR code for up to 646 bytes. As in twoDimensionCode1, only command,
     * type and value are used.
     */
    private List<byte[]> twoDimensionCode2(List<byte[]> command, BarCodeSymbology type, int brackets, int separator, int pitch, int release, 
            int pageWidth, BarCodeAlignment align, String value) {

        byte[] data = getBytes(value);
        Integer length = data.length;
        int function = 0;
        switch(type) {
        case BAR_QRCODE:
            // 646 data bytes plus the 8-byte header give the 654-byte buffer allocated below.
            if (1 <= length && length <= 646) {
                function = 31;
            }
            break;
        default:
            break;
        }
        
        if (function != 0) {
            // The whole buffer is added, so a short value leaves trailing zero bytes in the entry.
            byte[] print = new byte[654];


            int cnt = 0;
            print[cnt++] = GS;
            print[cnt++] = 0x28;
            print[cnt++] = 0x6b;
            print[cnt++] = 0;
            print[cnt++] = 0;
            print[cnt++] = 0x31;
            print[cnt++] = 0x52;
            print[cnt++] = 0x34;
            
            // Copies the data unchanged, line breaks included, unlike the splitting in
            // twoDimensionCode1.
            for (int i=0; i<length; i++) {
                print[cnt++] = data[i];

            }
            
            command.add(print);

            // Three empty entries follow the block.
            command.add(new byte[]{});
            command.add(new byte[]{});
            command.add(new byte[]{});
            
                        
            return command;
            
        } else {
            return command;
        }
   }
 
    /**
     * Chooses the QR layout by moduleWidth: 1 selects the single-block form, and any other value
     * selects the form split at the first line break. The remaining arguments are passed by
     * position into differently named parameters.
     */
    @Override
    public List<byte[]> twoDimensionCode(List<byte[]> command, BarCodeSymbology type, int moduleWidth, int barHeight,
            int maxLength, int pitch, int rotation, BarCodeAlignment align, String value) {
        
        
        
        // For example, moduleWidth 1 with a 300-byte value can be printed, while moduleWidth 2
        // with the same value adds nothing because it exceeds 256.
        if(moduleWidth == 1){
            return twoDimensionCode2(command, type, moduleWidth, barHeight, maxLength, pitch, rotation, align, value);
        }else{
            return twoDimensionCode1(command, type, moduleWidth, barHeight, maxLength, pitch, rotation, align, value);
        }
        
    }

    
    /**
     * Emits an FS 0x70 n 0 command, the same shape used by printBitmap, printTopLogo and
     * printBottomLogo, with n picked from black and logo.
     */
    @Override
    public List<byte[]> background(List<byte[]> command, boolean black, int logo) {
        // An empty entry goes before the command.
        command.add(new byte[]{});
        byte[] commandTemp;
        commandTemp = new byte[4];
        commandTemp[0] = FS;
        commandTemp[1] = 0x70;
        commandTemp[2] = 0;
        // n is 6 for black with logo 2 and 5 for black with any other logo. When black is false, n
        // stays 0.
        if( black ){
            switch( logo )
            {
            case 2:
                commandTemp[2] = 6;
                break;
            default:
                commandTemp[2] = 5;
                break;
            }
        }
        
        commandTemp[3] = 0;
        
        command.add(commandTemp);
        
        return command;
    }

    /**
     * Emits GS 'k', a symbology code, a length byte and the data, for the symbologies listed.
     * Unsupported types or lengths leave the list unchanged.
     */
    @Override
    public List<byte[]> barCode(List<byte[]> command, BarCodeSymbology type,
            int moduleWidth, int barHeight, BarCodeAlignment align,
            BarCodeTextPosition HRI, String value) {

        byte[] data = getBytes(value);
        // The length is the character count of value, while data holds the encoded bytes. The loop
        // below copies length bytes from data.
        Integer length = value.length();
        int function = 0;

        
        switch(type) {
        case BAR_JAN8:
            // JAN8 only needs at least 8 characters, with no upper bound.
            if (8 <= length ) {
                function = 0x44;
            }
            break;

        case BAR_JAN13:
            // JAN13 needs exactly 13 characters.
            if (13 <= length && length <= 13) {
                function = 0x43;
            }
            break;

        case BAR_ITF:
            if (1 <= length && length <= 32) {
                function = 0x46;
            }
            break;
            
        case BAR_CODABAR:
            if (1 <= length && length <= 32) {
                function = 0x47;
            }
            break;
            
        case BAR_CODE39:
            if (1 <= length && length <= 32) {
                function = 0x45;
            }
            break;
            
        default:
            break;
        }
        
        if (function != 0) {
            // The 4 extra bytes hold GS, 'k', the symbology code and the length.
            byte[] print = new byte[length + 4];

            print[0] = GS;
            print[1] = 0x6b;
            print[2] = (byte)function;
            // The length is written as one byte. With the 32-character limit of the other types it
            // stays below 0x80, but a long JAN8 value wraps.
            print[3] = (byte)(length.byteValue() & 0xFF);
            for (int i=0; i<length; i++)
            {
                // For 0x43 the if condition holds for every byte, so each case copies the byte
                // unchanged.
                switch(function)
                {
                case 0x43:
                    if( 0x30 <= data[i] || data[i] <= 0x39 )
                    {
                        print[i + 4] = data[i];
                        break;
                    }
                case 0x44:
                case 0x45:
                case 0x46:
                case 0x47:
                    print[i + 4] = data[i];
                    break;
                default:
                    print = new byte[0];
                    i = length;
                }
            }
            // The barcode block is bracketed by empty entries.
            command.add(new byte[]{});

            command.add(print);
            command.add(new byte[]{});
            
            return command;
        } else {
            return command;
        }
    }

    /**
     * Adds an empty entry and then ESC 'i'. cutPosition does not change the bytes.
     */
    @Override
    public List<byte[]> cutPaper(List<byte[]> command, int cutPosition) {

        byte[] commandTemp;

        command.add(new byte[]{});
        
        commandTemp = new byte[2];
        commandTemp[0] = ESC;
        commandTemp[1] = 'i';
        command.add(commandTemp);
        return command;
    }

    /**
     * Emits ESC 'd' with the line count as one byte.
     */
    @Override
    public List<byte[]> feedLines(List<byte[]> command, int numberOfLines) {
        byte[] commandTemp;

        // Clamps the count to 0..255. The value 255 is stored as the byte 0xFF.
        numberOfLines = numberOfLines <= 0 ? 0 : numberOfLines;
        numberOfLines = numberOfLines >= 255 ? 255 : numberOfLines;
        commandTemp = new byte[3];

        commandTemp[0] = ESC;
        commandTemp[1] = 'd';
        commandTemp[2] = (byte) numberOfLines;

        command.add(commandTemp);
        return command;
    }

    /**
     * Rounds the dot count up to whole steps of 28 and emits ESC 'J' with the step count times 28.
     */
    @Override
    public List<byte[]> feedUnits(List<byte[]> command, int dots) {
        byte[] commandTemp;
        // Ceiling division: 30 dots gives 1 + 1 = 2 steps, and 56 gives exactly 2. A negative
        // count such as -5 gives 0 + 1 = 1 step, because the Java remainder is -5.
        int lines = dots / 28 + (dots % 28 == 0 ? 0 : 1);
        lines = lines <= 0 ? 0 : lines;
        // The cap of 9 steps keeps the product at 9 * 28 = 252, which fits in the single parameter
        // byte.
        lines = lines >= 9 ? 9 : lines;
        commandTemp = new byte[3];

        commandTemp[0] = ESC;
        commandTemp[1] = 'J';
        commandTemp[2] = (byte) (lines * 0x1C);

        command.add(commandTemp);
        return command;
    }
    
    /**
     * Encodes value into exactly len bytes, padded with spaces and cut at len, so receipt fields
     * keep fixed widths.
     */
    protected byte[] getSJis(String value, int len) {
        byte[] buffer = new byte[len];
        byte[] temp = null;

        for (int i = 0; i < len; i++) {
            // Pre-filling with 0x20 supplies the padding. For len 6, "AB" becomes A, B and four
            // spaces.
            buffer[i] = 0x20;
        } 
        
        String st;
        int cnt = 0;
        
        // Encodes one character at a time, so a two-byte character is never split across the field
        // end.
        for (int idx = 0; idx < value.length(); idx++) {

            st = value.substring(idx, idx + 1);
            try {
                temp = st.getBytes("");
                // A one-byte character takes one slot. Otherwise only the first two encoded bytes
                // are copied, and only when both fit.
                if (temp.length == 1) {
                    buffer[cnt] = temp[0];
                } else {
                    // When a two-byte character would pass len, encoding stops and the remaining
                    // slots keep their spaces.
                    if ((cnt + 2) > len) {
                        break;
                    }
                    buffer[cnt] = temp[0];
                    buffer[++cnt] = temp[1];
                }
                cnt++;
                
                // Stops once the field is full, which drops the rest of the characters. A
                // character whose encoding throws is skipped without advancing cnt.
                if (cnt >= len) {
                    break;
                }
            } catch (UnsupportedEncodingException e) {
            }
        }
        return buffer;
    }

    /**
     * Emits FS 0x70 with the logo number, between empty entries, for numbers 1 to 4 and 7 to 9.
     * Any other number leaves the list unchanged.
     */
    @Override
    public List<byte[]> printBitmap(List<byte[]> command, int logoNumber) {

        switch (logoNumber) {
        case 1:
        case 2:
        case 3:
        case 4:
        case 7:
        case 8:
        case 9:
            command.add(new byte[]{});
            command.add(new byte[]{FS,0x70,(byte)logoNumber,0});
            
            command.add(new byte[]{});
            
            break;
        default:
            break;
        }

        return command;
    }

    /**
     * Prints logo number 2 with the same FS 0x70 n 0 command, between empty entries.
     */
    @Override
    public List<byte[]> printBottomLogo(List<byte[]> command) {
        command.add(new byte[]{});
        byte[] commandTemp;
        commandTemp = new byte[4];
        commandTemp[0] = FS;
        commandTemp[1] = 0x70;
        // The expression evaluates to 2, the same n that printBitmap sends for logo 2.
        commandTemp[2] = 0*5*16+2;
        commandTemp[3] = 0;
        command.add(commandTemp);
        
        command.add(new byte[]{});
        
        return command;
    }

    /**
     * Ends the current line by appending LF to the last entry, so it travels with the preceding
     * bytes instead of as a separate entry.
     */
    @Override
    public List<byte[]> printCrLf(List<byte[]> command) {

        int size = command.size();
        // With an existing entry, its bytes are copied into a new array with 0x0A added. If that
        // entry is an empty separator, it becomes just {0x0A}.
        if (size > 0) {
            ByteArrayOutputStream storedCommand = new ByteArrayOutputStream();
            // The catch is needed only because write(byte[]) declares IOException.
            try {
                storedCommand.write(command.get(size - 1));
            } catch (IOException e) {
                
            }
            storedCommand.write(0x0A);
            // The last element is replaced, so the list size does not change.
            command.set(size - 1, storedCommand.toByteArray());
        } else {
            // An empty list gets a lone LF entry.
            command.add(new byte[]{0x0A});
        }
        return command;
    }

    /**
     * Copies plain text through and replaces escape markers with character-size bytes, building
     * one string that is encoded and added as a single entry.
     */
    @Override
    public List<byte[]> printNormal(List<byte[]> command, String value) {
        // An empty value adds nothing and leaves mWidth and mHeight unchanged.
        if (value.length() == 0) {
            return command;
        }
        
        StringBuilder storedCommand = new StringBuilder(128);
        StringBuilder onlyStoredValue = new StringBuilder(128);

         // Each pass consumes either plain text up to the next ESC character or one escape
         // sequence, until value is empty.
         while (value.length() > 0) {
             String esc = "";
             int pos = value.indexOf(ESC);

             // No ESC remains, so the rest is plain text. It is recorded in both builders, and
             // onlyStoredValue later decides whether the height may change.
             if (pos == -1) {
                 storedCommand.append(value);
                 onlyStoredValue.append(value);
                 pos = value.length();
             } else if (pos == 0) {
                 List<String> tokens = escAnalyze(value);
                 // Fewer than three tokens means the ESC is not a recognised sequence. It is kept
                 // as a literal character and scanning resumes one character later.
                 if (tokens.size() < 3) {
                     storedCommand.append(value.substring(0,1));
                     onlyStoredValue.append(value.substring(0,1));
                     value = value.substring(1);
                     esc = "";
                     continue;
                 }
                
                 String type = tokens.get(0);
                 // Sequence types with empty branches are consumed below and produce no output,
                 // which removes them from the text.
                 if (type.equals(EscType.ESC_BC.toString())) {
                 } else if (type.equals(EscType.ESC_UC.toString())) {
                 } else if (type.equals(EscType.ESC_IC.toString())) {
                 } else if (type.equals(EscType.ESC_RC.toString())) {
                 } else if (type.equals(EscType.ESC_RVC.toString())) {
                 } else if (type.equals(EscType.ESC_SC.toString())) {
                 } else if (type.equals(EscType.ESC_1C.toString())) {
                     // For the size markers the value is clen = (mWidth - 1) << 4 | (mHeight - 1).
                     // Width 2 with height 1 gives 0x10, and width 2 with height 2 gives 0x11.
                     // Before any text, the height is also reset, and the fixed values in the else
                     // branches match this formula.
                     mWidth = 1;
                     if (onlyStoredValue.length() > 0) {
                         int clen = 0;
                         clen |= mWidth - 1;
                         clen <<= 4;
                         clen |= mHeight - 1;
                         esc = String.format(Locale.US, "", (byte)0x1D, (char)clen);
                     } else {
                         mHeight = 1;
                         esc = String.format(Locale.US, "", (byte)0x1D, 0x00);
                     }
                 } else if (type.equals(EscType.ESC_2C.toString())) {
                     mWidth = 2;
                     if (onlyStoredValue.length() > 0) {
                         int clen = 0;
                         clen |= mWidth - 1;
                         clen <<= 4;
                         clen |= mHeight - 1;
                         esc = String.format(Locale.US, "", (byte)0x1D, (char)clen);
                     } else {
                         mHeight = 1;
                         esc = String.format(Locale.US, "", (byte)0x1D, 0x10);
                     }
                 } else if (type.equals(EscType.ESC_3C.toString())) {
                     mWidth = 1;
                     if (onlyStoredValue.length() > 0) {
                         int clen = 0;
                         clen |= mWidth - 1;
                         clen <<= 4;
                         clen |= mHeight - 1;
                         esc = String.format(Locale.US, "", (byte)0x1D, (char)clen);
                     } else {
                         mHeight = 2;
                         esc = String.format(Locale.US, "", (byte)0x1D, 0x01);
                     }
                 } else if (type.equals(EscType.ESC_4C.toString())) {
                     mWidth = 2;
                     if (onlyStoredValue.length() > 0) {
                         int clen = 0;
                         clen |= mWidth - 1;
                         clen <<= 4;
                         clen |= mHeight - 1;
                         esc = String.format(Locale.US, "", (byte)0x1D, (char)clen);
                     } else {
                         mHeight = 2;
                         esc = String.format(Locale.US, "", (byte)0x1D, 0x11);
                     }
                 } else if (type.equals(EscType.ESC_HC.toString())) {
                     // The width comes from the fourth token. Values outside 1..2 fall back to 1,
                     // and a non-numeric token makes Integer.valueOf throw NumberFormatException.
                     // Unlike the fixed markers, the size is emitted whether or not text has been
                     // stored.
                     int hc = Integer.valueOf(tokens.get(3));
                     if (1 <= hc && hc <= 2) {
                         mWidth = hc;
                     } else {
                         mWidth = 1;
                     }
                     int clen = 0;
                     clen |= mWidth - 1;
                     clen <<= 4;
                     clen |= mHeight - 1;
                     esc = String.format(Locale.US, "", (byte)0x1D, (char)clen);
                 } else if (type.equals(EscType.ESC_VC.toString())) {
                     // A height change is honoured only before any plain text in this call.
                     // Otherwise the sequence is consumed with no output and mHeight is kept.
                     if (onlyStoredValue.length() == 0) {
                         int vc = Integer.valueOf(tokens.get(3));
                         if (1 <= vc && vc <= 2) {
                             mHeight = vc;
                         } else {
                             mHeight = 1;
                         }
                         int clen = 0;
                         clen |= mWidth - 1;
                         clen <<= 4;
                         clen |= mHeight - 1;
                         esc = String.format(Locale.US, "", (byte)0x1D, (char)clen);
                     }
                 } else if (type.equals(EscType.ESC_FC.toString())) {
                 } else if (type.equals(EscType.ESC_CA.toString())) {
                 } else if (type.equals(EscType.ESC_RA.toString())) {
                 } else if (type.equals(EscType.ESC_LA.toString())) {
                 } else if (type.equals(EscType.ESC_N.toString())) {
                     mWidth = 1;
                     if (onlyStoredValue.length() > 0) {
                         int clen = 0;
                         clen |= mWidth - 1;
                         clen <<= 4;
                         clen |= mHeight - 1;
                         esc = String.format(Locale.US, "", (byte)0x1D, (char)clen);
                     } else {
                         mHeight = 1;
                         esc = String.format(Locale.US, "", (byte)0x1D, 0x00);
                     }
                 } else if (type.equals(EscType.ESC_TBC.toString())) {
                 } else if (type.equals(EscType.ESC_TPC.toString())) {
                 } else if (type.equals(EscType.ESC_STC.toString())) {
                 } 
                 // Only a non-empty esc is appended, so consumed sequences with no effect add
                 // nothing.
                 if (esc.length() > 0) {
                     storedCommand.append(esc);
                 }
                 // The second token's length is how many characters the sequence occupies, which
                 // are then skipped.
                 pos = tokens.get(1).length();
             } else {
                 // Text before an ESC further on is consumed first, and the ESC is handled on the
                 // next pass.
                 storedCommand.append(value.substring(0,pos));
                 onlyStoredValue.append(value.substring(0,pos));                 
             }
             // Every branch that reaches this line has set pos to the number of characters
             // consumed, so the loop always advances.
             value = value.substring(pos);
         }
        
        // The output is encoded once at the end. If encoding gives no bytes, the list is left
        // unchanged.
        byte[] storedCharacter = getBytes(storedCommand.toString());
        if (storedCharacter.length > 0) {
            command.add(storedCharacter);
        }       
        
        return command;
    }

    /**
     * Prints logo number 1 with FS 0x70 n 0, between empty entries.
     */
    @Override
    public List<byte[]> printTopLogo(List<byte[]> command) {

        command.add(new byte[]{});
        byte[] commandTemp;
        commandTemp = new byte[4];
        commandTemp[0] = FS;
        commandTemp[1] = 0x70;
        // The expression evaluates to 1.
        commandTemp[2] = 0*5*16+1;
        commandTemp[3] = 0;
        command.add(commandTemp);
        
        command.add(new byte[]{});
        
        return command;
    }

    /**
     * Lays out a 222-character receipt record as 17 fixed-width fields after ESC 'r'. A shorter
     * value makes substring throw StringIndexOutOfBoundsException.
     */
    @Override
    public List<byte[]> receipt(List<byte[]> command, String value) {

        // Field boundaries: 20, 6, 6, 6, 12, 8, 12, 8 and 12 characters, four 1-character flags,
        // then four 32-character fields, for a total of 222.
        String [] sec = new String[17];
        sec[0] = value.substring(0, 20);
        sec[1] = value.substring(20, 26);
        sec[2] = value.substring(26, 32);
        sec[3] = value.substring(32, 38);
        sec[4] = value.substring(38, 50);
        sec[5] = value.substring(50, 58);
        sec[6] = value.substring(58, 70);
        sec[7] = value.substring(70, 78);
        sec[8] = value.substring(78, 90);
        sec[9] = value.substring(90, 91);
        sec[10] = value.substring(91, 92);
        sec[11] = value.substring(92, 93);
        sec[12] = value.substring(93, 94);
        sec[13] = value.substring(94, 126);
        sec[14] = value.substring(126, 158);
        sec[15] = value.substring(158, 190);
        sec[16] = value.substring(190, 222);
        
        // The first two flags must be "0" or "1" and the last two must be "0", "3" or "4". Any
        // other value adds nothing.
        if (sec[9].equals("0") || sec[9].equals("1")) {
        } else {
            return command;
        }
        if (sec[10].equals("0") || sec[10].equals("1")) {
        } else {
            return command;
        }
        if (sec[11].equals("0") || sec[11].equals("3") || sec[11].equals("4")) {
        } else {
            return command;
        }
        if (sec[12].equals("0") || sec[12].equals("3") || sec[12].equals("4")) {
        } else {
            return command;
        }
        
        
        // The output is 2 + 20 + 6 + 6 + 6 + 24 + 8 + 12 + 8 + 12 + 4 + 128 = 236 bytes, because
        // each field is forced to its width by getSJis.
        ByteArrayOutputStream storedCommand = new ByteArrayOutputStream();
        try {
            // ESC 'r' goes before the fields, inside the same entry.
            storedCommand.write(new byte[]{ESC,'r'});
            
            storedCommand.write(getSJis(sec[0], 20));
            storedCommand.write(getSJis(sec[1], 6));
            storedCommand.write(getSJis(sec[2], 6));
            storedCommand.write(getSJis(sec[3], 6));
            StringBuilder string = new StringBuilder(30);
            // Each of the 12 amount characters is converted to full width, and the result gets 24
            // bytes, two per converted character.
            for (int i = 0; i < 12; i ++){
                Character ch = MULTIBYTETBL.get(sec[4].charAt(i));
                // A character missing from MULTIBYTETBL, such as a letter, aborts the receipt with
                // nothing added.
                if (ch == null) {
                    return command;
                } else {
                    string.append(ch);
                }
            }
            // The flags are written back as the same single characters that were checked above.
            storedCommand.write(getSJis(string.toString(),24));
            storedCommand.write(getSJis(sec[5], 8));
            storedCommand.write(getSJis(sec[6], 12));
            storedCommand.write(getSJis(sec[7], 8));
            storedCommand.write(getSJis(sec[8], 12));
            storedCommand.write(getSJis(sec[9], 1));
            storedCommand.write(getSJis(sec[10], 1));
            storedCommand.write(getSJis(sec[11], 1));
            storedCommand.write(getSJis(sec[12], 1));
            storedCommand.write(getSJis(sec[13], 32));
            storedCommand.write(getSJis(sec[14], 32));
            storedCommand.write(getSJis(sec[15], 32));
            storedCommand.write(getSJis(sec[16], 32));
            // The receipt is one entry followed by an empty one. An IOException instead falls
            // through and returns the list without it.
            command.add(storedCommand.toByteArray());
            command.add(new byte[]{});
            return command;
            
        } catch (IOException e) {
            e.printStackTrace();
        }

        return command;
    }

    /**
     * Builds an image upload payload: FS 0x71 followed by each bitmap as converted by bmp2gray and
     * gray2imgX with the value 200. The payload is returned, not added to a list.
     */
    @Override
    public byte[] setBitmap(Bitmap[] bitmaps) {
        
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        
        // At most six bitmaps are used, and any beyond the sixth are ignored.
        int insertCount = bitmaps.length > 6 ? 6 : bitmaps.length;

        // The two-byte prefix is written once before all images.
        buffer.write(FS);
        buffer.write(0x71);
        int x;
        int y;
        
        for (int i=0;i<insertCount;i=i+1)
        {
            try {
                // Bitmaps at indexes 2 and 3 are fitted to a 576 x 168 area, and the others are
                // written at their own size.
                if( i == 2 || i == 3 )
                {
                    x = bitmaps[i].getWidth();
                    y = bitmaps[i].getHeight();
                    // A bitmap already 576 wide and 168 high is written unrotated.
                    if( x == 576 && y ==168 ){
                        buffer.write(gray2imgX(bitmaps[i].getWidth(), bitmaps[i].getHeight(), bmp2gray(bitmaps[i]),200));
                        continue;
                    }
                    // Any other size is rotated 90 degrees and passed with width and height
                    // swapped. A 168 x 576 bitmap becomes 576 x 168.
                    Matrix matrix = new Matrix();
                    matrix.postRotate(90);
                    Bitmap rotatedBitmap = Bitmap.createBitmap(bitmaps[i],0,0,x,y,matrix,true);
                    // Zero bytes equal to (576 * 168 - x * y) / 8 follow. 168 x 576 needs none,
                    // and 100 x 100 adds (96768 - 10000) / 8 = 10846 bytes.
                    buffer.write(gray2imgX(y, x, bmp2gray(rotatedBitmap),200));
                    // pad the rotated image up to a full 576x168 area
                    buffer.write(new byte[(576 * 168 - x * y) / 8]);
                }
                else
                {
                    // An IOException here or above ends the current bitmap's writes, and the loop
                    // continues with the next bitmap.
                    buffer.write(gray2imgX(bitmaps[i].getWidth(), bitmaps[i].getHeight(), bmp2gray(bitmaps[i]),200));
                }
            } catch (IOException e) {
            }

        }
        // The result holds the prefix plus every image written before or despite any exception.
        return buffer.toByteArray();
    }

}
