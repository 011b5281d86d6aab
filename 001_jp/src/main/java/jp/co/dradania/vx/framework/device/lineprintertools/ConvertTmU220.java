/*
 * Turns print requests into printer command bytes, mostly ESC/POS, for a line printer: each public
 * method appends one or more byte arrays to the caller's list and returns that same list.
 * printNormal either passes text through with converted escape sequences, or, in the Thai mode set
 * by the constructor, hands off to printNormalThai. printNormalThai splits the text into an
 * upper-mark line, a base line and a lower-mark line, using the static mark tables and fontMap.
 * printCrLf then ends a line by adding CR LF to whatever entry is last in the list, so it must
 * follow the text it terminates. The only per-instance state is the Thai-mode flag and the font
 * chosen by fontSelect.
 */
package jp.co.dradania.vx.framework.device.lineprintertools;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class that converts the registered string to printer control commands.
 */
public class  ConvertTmU220 extends LinePrinterConvertBase{

    /* ESC/POS of printer command */
    private static final byte LF = 0x0a;			//Print and Line Feed
    private static final byte CR = 0x0d;			//Print and Carriage Return

    private static final byte ESC = 0x1b;			//ESC
    private static final byte FS = 0x1c;			//FS
    private static final byte GS = 0x1d;			//GS

    private int mWidth=1;					//font width
    private int mHeight=1;					//font height
    /**
     * Font number last chosen by fontSelect, 0 or 1; it is sent as the parameter of the font
     * command and starts at 0.
     */
    private int mFont=0;					//font

    /**
     * Tone marks. fontMap keys every vowel entry by these four, and the constructor copies them to
     * the front of combiningChars and upperMarkers.
     */
    private static final char[] tones = {(char)0xE8, (char)0xE9, (char)0xEA, (char)0xEB};
    /** The upper vowels, each of which fontMap joins with a following tone into one glyph. */
    private static final char[] superscripts = {'Ñ', 'Ô', 'Õ', 'Ö', '×'};
    /**
     * Marks that printNormalThai moves to the lower line, below the base character they follow.
     */
    private static final char[] subscripts = {(char)0xD8, (char)0xD9, (char)0xDA};
    /**
     * Static initializers run in textual order, so this line relies on tones being declared above;
     * moved higher, InitCustomThaiFont would index a null tones array.
     */
    static final Map<Character, HashMap<Character, Character>> fontMap = InitCustomThaiFont();
    /**
     * Twelve slots (4 tones, 5 superscripts, 3 subscripts), static and so shared by every
     * instance; only the Thai-mode constructor fills them.
     */
    private static char[] combiningChars = new char[tones.length + superscripts.length
            + subscripts.length];
    /**
     * Nine slots holding the marks that go on the upper line: tones followed by superscripts.
     */
    private static char[] upperMarkers = new char[tones.length + superscripts.length];
    /**
     * Chooses between the plain path and the three-line path in printNormal; set once in the
     * constructor.
     */
    private boolean isThai3PassMode = false;

    /**
     * Builds a two-level table: upper vowel, then the tone that follows it, then the single
     * replacement byte printed for the pair. 'Ô' also accepts 0xEC as its second character.
     * printNormalThai looks up the vowel here and merges it with the next byte when that byte is a
     * key of the inner map.
     */
    private static Map<Character, HashMap<Character, Character>> InitCustomThaiFont()
    {
        Map<Character, HashMap<Character, Character>> map = new HashMap<Character, HashMap<Character, Character>>();
        map.put('Ñ', new HashMap<Character, Character>());
        map.get('Ñ').put(tones[0], (char)0x80);
        map.get('Ñ').put(tones[1], (char)0x81);
        map.get('Ñ').put(tones[2], (char)0x82);
        map.get('Ñ').put(tones[3], (char)0x83);

        map.put('Ô', new HashMap<Character, Character>());
        map.get('Ô').put(tones[0], (char)0x84);
        map.get('Ô').put(tones[1], (char)0x85);
        map.get('Ô').put(tones[2], (char)0x86);
        map.get('Ô').put(tones[3], (char)0x87);
        map.get('Ô').put((char)0xEC, (char)0x88);

        map.put('Õ', new HashMap<Character, Character>());
        map.get('Õ').put(tones[0], (char)0x89);
        map.get('Õ').put(tones[1], (char)0x8A);
        map.get('Õ').put(tones[2], (char)0x8B);
        map.get('Õ').put(tones[3], (char)0x8C);

        map.put('Ö', new HashMap<Character, Character>());
        map.get('Ö').put(tones[0], (char)0x8D);
        map.get('Ö').put(tones[1], (char)0x8E);
        map.get('Ö').put(tones[2], (char)0x8F);
        map.get('Ö').put(tones[3], (char)0x90);

        map.put('×', new HashMap<Character, Character>());
        map.get('×').put(tones[0], (char)0x91);
        map.get('×').put(tones[1], (char)0x92);
        map.get('×').put(tones[2], (char)0x93);
        map.get('×').put(tones[3], (char)0x94);

        return map;
    }

    /*
     * Constructor(Parameter:encode)
     * 
     */
    public ConvertTmU220(String encoding){
        super(encoding);

        // Only the first matching branch of this else-if chain sets a flag on mEncoding;
        // "ISO-8859-1" selects the PC858 flag.
        if (encoding.equals("ISO-8859-1")){
            mEncoding.setPC858(true);
        }
        else if (encoding.equals("")){
            mEncoding.setGB2312(true);
        }
        else if (encoding.equals("")){
            mEncoding.setBIG5(true);
        }
        else if (encoding.equals("")){
            mEncoding.setSJIS(true);
        }
        else if (encoding.equals("")){
            mEncoding.setTIS620(true);
        }
        else if (encoding.equals("")){
            mEncoding.setCP864(true);
        }

        if (encoding.equals(""))
        {
            isThai3PassMode = true;
            // Copy order matters: combiningChars holds tones, then superscripts, then subscripts,
            // and upperMarkers holds tones, then superscripts. printNormalThai only tests
            // membership in these arrays, but it depends on them being filled.
            System.arraycopy(tones, 0, combiningChars, 0, tones.length);
            System.arraycopy(superscripts, 0, combiningChars, tones.length, superscripts.length);
            System.arraycopy(subscripts, 0, combiningChars, tones.length+superscripts.length, subscripts.length);
            System.arraycopy(tones, 0, upperMarkers, 0, tones.length);
            System.arraycopy(superscripts, 0, upperMarkers, tones.length, superscripts.length);
        }
        else
        {
            isThai3PassMode = false;
        }
    }

    /*
     * [private method] addCrLf
     * Append CR/LF to the last entry of the list
     *
     * Parameter	:(list<byte[]>)list
     * Return Value	:(list<byte[]>)list
     */
    private List<byte[]> addCrLf(List<byte[]> list){
        // Precondition: the list must not be empty, or get(size - 1) throws
        // IndexOutOfBoundsException; printCrLf checks this before calling.
        int size = list.size();
        ByteArrayOutputStream bytesCrLf = new ByteArrayOutputStream();
        // ByteArrayOutputStream.write(byte[]) inherits the IOException declaration from
        // OutputStream, so the catch is needed only to compile.
        try {
            bytesCrLf.write(list.get(size - 1));
        } catch (IOException e) {
        }
        bytesCrLf.write(CR);
        bytesCrLf.write(LF);

        // The last entry is replaced rather than a new entry added, so CR LF travels in the same
        // array; for example, {0x41} becomes {0x41, 0x0d, 0x0a}.
        list.set(size-1, bytesCrLf.toByteArray());
        return list;
    }

    /*
     * [private method] changeLeftMargin
     * Change left margin
     *
     * Parameter	:(int)margin
     * Return Value	:(list<byte[]>)list
     */
    private List<byte[]> changeLeftMargin(List<byte[]> list, int margin){
        // Returns the list as it is, so the margin calls in the logo methods add no bytes.
        return list;
    }

    /*
     * [private method] printNormalThai
     * Print Thai text as separate upper, base and lower lines
     *
     * Parameter	:(list<byte[]>)list
     * 				 (String)printString
     * Return Value	:(list<byte[]>)list
     */
    private List<byte[]> printNormalThai(List<byte[]> list, String printString){
        // Empty text adds nothing; the Thai path in printNormal reaches this check before
        // printNormal's own one.
        if (printString.length()==0){
            return list;
        }

        // ESCBuffer collects text plus converted escape sequences, while buffer collects only the
        // text. The lines printed at the end are built from buffer alone; ESCBuffer only decides
        // whether anything is printed.
        StringBuilder ESCBuffer = new StringBuilder(128);
        StringBuilder buffer = new StringBuilder(128);
        String workString, beforeEsc;
        workString = printString;

        int pos=0;
        String analyzedEsc = "";
        List<String> escList = null;
        String escType;
        int modeSwitch = 0;
        int escLength = 0;
        while (workString.length()>0) {
            // ESC is widened from byte to int, so indexOf searches for the character with code
            // 0x1b.
            pos = workString.indexOf(ESC);
            if ( pos == -1 ) {
                ESCBuffer.append(workString);
                buffer.append(workString);	//Add a string corresponding to the current font
                workString = "";
                continue;
            }

            if ( pos == 0 ){
                // As used here, escAnalyze's result holds the type name at index 0 and the matched
                // sequence text at index 1. Index 2 is "!" on a parameter error, and index 3 is
                // the underline parameter; fewer than three items means the sequence could not be
                // parsed.
                escList = escAnalyze(workString);
                if(escList.size()<3){
                    // format error
                    ESCBuffer.append(workString.substring(0, 1));
                    workString = workString.substring(1);
                    escLength = workString.length();
                    continue;
                }
                escType = escList.get(0);

                if( escType.equals(EscType.ESC_BC.toString()) ) {
                    char bcNum;
                    if(escList.get(2).equals("!")){
                        // parameter error
                        bcNum = '\0';
                    } else {
                        // macro setting
                        bcNum = 1;
                    }
                    analyzedEsc = String.format("",ESC,bcNum);
                    ESCBuffer.append(analyzedEsc);
                } else if(escType.equals(EscType.ESC_UC.toString())) {
                    int underNum;
                    if(escList.get(2).equals("!")){
                        // parameter error
                        underNum = 0;
                    } else {
                        String uc2 = escList.get(3);
                        // The length check stops Integer.valueOf from parsing an empty string. For
                        // example, "2" gives underNum 2, while "1" or "0" gives 1; non-numeric
                        // text throws NumberFormatException.
                        if(uc2.length() > 0 && 1 < Integer.valueOf(uc2)){
                            underNum = 2;
                        } else {
                            underNum = 1;
                        }
                    }
                    analyzedEsc = String.format("",ESC,(char)underNum);
                    ESCBuffer.append(analyzedEsc);
                } else if( (escType.equals(EscType.ESC_IC.toString()))		//invert
                        || (escType.equals(EscType.ESC_RC.toString())) 		//46:Reverse font printing
                        || (escType.equals(EscType.ESC_RVC.toString())) 		//cc++ Upside-down character printing
                        || (escType.equals(EscType.ESC_SC.toString())) 		//cc++ special character font
                        || (escType.equals(EscType.ESC_1C.toString())) 		//cc++ Strikethrough
                        || (escType.equals(EscType.ESC_2C.toString())) 		//cc++ Overline
                        || (escType.equals(EscType.ESC_3C.toString())) 		//cc++ Double Underline
                        || (escType.equals(EscType.ESC_4C.toString())) 		//cc++ Double strikethrough
                        || (escType.equals(EscType.ESC_HC.toString())) 		//cc++ Horizontal double expansion
                        || (escType.equals(EscType.ESC_VC.toString())) 		//cc++ vertical expansion
                        || (escType.equals(EscType.ESC_FC.toString())) 		//cc++ m printing out of m for n characters
                        || (escType.equals(EscType.ESC_CA.toString())) 		//cc++ Center alignment printing without scrolling
                        || (escType.equals(EscType.ESC_RA.toString())) 		//cc++ Right Alignment printing without scrolling
                        || (escType.equals(EscType.ESC_LA.toString())) ) 	//cc++ left alignment printing without scrolling
                {
                    // not supported
                } else if(escType.equals(EscType.ESC_N.toString())) {
                    String escInstance;

                    // font 58
                    escInstance = String.format("", ESC, 0);

                    ESCBuffer.append(escInstance);
                    escInstance = String.format("", ESC, modeSwitch);
                    ESCBuffer.append(escInstance);

                } else if((escType.equals(EscType.ESC_TBC.toString()))//cc++ backup replacement character setting_TBC
                        || (escType.equals(EscType.ESC_TPC.toString())) ) {//cc++ Replacement character setting_TPC
                    //BMP-Part 4 do not support
                }
                // Skips exactly the characters escAnalyze matched, so the next pass starts at the
                // text after the sequence.
                workString = workString.substring(escList.get(1).length());
            } else {//if
                // Text before the next ESC goes to both buffers, and scanning resumes at the ESC
                // itself so the pos == 0 branch handles it.
                beforeEsc = workString.substring(0, pos);
                ESCBuffer.append(beforeEsc);
                buffer.append(beforeEsc);
                workString = workString.substring(pos);
            }

            escLength = workString.length();
        }//while

        // printByte is never added to the list; it is only checked for being non-empty.
        byte[] printByte = getBytes(ESCBuffer.toString());
        if((printByte.length>0) && (buffer.length()>0)) {
            // Fixed sizes set the input limits: at most 128 base bytes, and mark columns below 40;
            // larger input throws ArrayIndexOutOfBoundsException. Both mark lines start as spaces
            // so unused columns print blank.
            byte base[] = new byte[128];
            byte tmpUpper[] = new byte[40];
            Arrays.fill(tmpUpper, (byte) 0x20);

            byte lf[] = new byte[2];
            lf[0] = '\r';
            lf[1] = '\n';

            byte blank[] = new byte[40];
            Arrays.fill(blank, (byte) 0x20);

            byte tmpLower[] = new byte[40];
            Arrays.fill(tmpLower, (byte) 0x20);

            boolean lastWasThai = false;
            byte[] value = getBytes(buffer.toString());
            int baseEndIndex = 0;
            for (int i = 0, length = value.length; i < length; i++)
            {
                byte b = value[i];
                // The mask stops sign extension, so byte 0xD4 becomes char 0x00D4 ('Ô') rather
                // than 0xFFD4 and can match the Latin-1 characters in the mark tables.
                char value_c = (char)(value[i] & 0xFF);
                //thai
                int tone = String.valueOf(combiningChars).indexOf(String.valueOf(value_c));

                //upper mark(tone and super script)
                int toneOrSmark = String.valueOf(upperMarkers).indexOf(String.valueOf(value_c));

                int subScript = String.valueOf(subscripts).indexOf(String.valueOf(value_c));

                if (tone != -1)
                {
                    // A mark belongs to the column of the base byte just placed, baseEndIndex - 1.
                    // If the previous byte was itself a mark, the column is baseEndIndex, one to
                    // the right.
                    int lumIndex = lastWasThai ? baseEndIndex - 1 : baseEndIndex;

                    if (toneOrSmark != -1)
                    {
                        tmpUpper[lumIndex] = b;
                        // Merge example: a base byte at column 0, then 'Ô', then tone 0xE8. Here
                        // lumIndex is 0, fontMap maps 'Ô' with 0xE8 to 0x84, and so tmpUpper[0]
                        // becomes 0x84.
                        Map<Character, Character> matches = fontMap.get(value_c);
                        if (null != matches)
                        {
                            int pos2 = i + 1;
                            if ((pos2 < length) && (matches.containsKey((char)(value[pos2] & 0xFF))))
                            {
                                tmpUpper[lumIndex] = (byte)(matches.get((char)(value[pos2] & 0xFF)) & 0xFF);
                                // Moves past the merged tone so the loop does not place it a
                                // second time.
                                i = pos2;
                            }
                        }
                    }
                    if (subScript != -1)
                    {
                        // A subscript goes on the lower line in the same column an upper mark
                        // would use.
                        tmpLower[lumIndex] = b;
                    }
                    // Cleared so a further mark after this one lands one column to the right, not
                    // on top of this mark.
                    lastWasThai = false;
                }
                else
                {
                    // Any byte that is not in combiningChars, including spaces and Latin text,
                    // takes the next base column.
                    base[baseEndIndex] = b;
                    baseEndIndex++;
                    lastWasThai = true;
                }
            }

            // Trims the base line to the bytes used, unlike the mark lines, which always send all
            // 40 bytes.
            byte[] newBase = new byte[baseEndIndex];
            for (int i = 0; i < baseEndIndex; i++)
            {
                newBase[i] = base[i];
            }

            // An upper line is emitted only if some column differs from a space, so plain text
            // gives a single entry.
            if(!Arrays.equals(blank, tmpUpper)) {
                list.add(tmpUpper);
                list.add(lf);
            }

            // Order is upper, CR LF, base, then CR LF and lower. The base line has no line end of
            // its own, so a later printCrLf ends the lower line when one exists.
            list.add(newBase);

            if(!Arrays.equals(blank, tmpLower)) {
                list.add(lf);
                list.add(tmpLower);
            }
        }

        return list;

    }//printNormalThai()

    /*
     * barCode
     * 
     *
     * Parameter	:(list<byte[]>)list
     * 				:(BarCodeSymbology)symbology
     * 				 (int)barcodeWidth
     * 				 (int)barcodeHeight
     * 				 (BarCodeAlignment)place
     * 				 (BarCodeTextPosition)hri
     * 				 (String)str
     * Return Value	:(list<byte[]>)list
     */
    @Override
    public List<byte[]> barCode(List<byte[]> list, BarCodeSymbology symbology, int barcodeWidth, int barcodeHeight,
                                BarCodeAlignment place, BarCodeTextPosition hri, String str){
        // Adds nothing and returns the list unchanged for any symbology or parameters.
        return list;
    }

    /*
     * twoDimensionCode
     * ex.PDF417
     * 
     * Parameter	:(list<byte[]>)list
     * 				 (BarCodeSymbology)symbology
     * 				 (int)dotWidth
     * 				 (int)rowNumber
     * 				 (int)columnNumber
     * 				 (int)errorCorrection
     * 				 (int)escapeSequencye
     * 				 (BarCodeAlignment)place
     * 				 (String)str
     * Return Value	:(list<byte[]>)list
     */
    @Override
    public List<byte[]> twoDimensionCode(List<byte[]> list, BarCodeSymbology symbology, int dotWidth,
                                         int rowNumber, int columnNumber,
                                         int errorCorrection, int escapeSequencye,
                                         BarCodeAlignment place, String str){
        // Adds nothing and returns the list unchanged for any parameters.
        return list;
    }

    /*
     * printTopLogo
     * Top logo setting
     * 
     * Parameter	:(list<byte[]>)list
     * Return Value	:(list<byte[]>)list
     */
    @Override
    public List<byte[]> printTopLogo(List<byte[]> list){
        //set default left margin
        changeLeftMargin(list, 0);
        // The fourth byte is left at 0 from array initialization; the third byte 0x01 is what
        // separates this command from printBottomLogo's.
        byte[] result = new byte[4];
        result[0] = FS;
        result[1] = 0x70;
        result[2] = 0x01;
        list.add(result);
        //set left margin
        changeLeftMargin(list, super.getLeftMargin());
        return list;
    }

    /*
     * printBottomLogo
     * Bottom logo setting
     * 
     * Parameter	:(list<byte[]>)list
     * Return Value	:(list<byte[]>)list
     */
    @Override
    public List<byte[]> printBottomLogo(List<byte[]> list){
        //set default left margin
        changeLeftMargin(list, 0);
        // Same four-byte layout as printTopLogo, with 0x02 in the third byte and 0 in the fourth.
        byte[] result = new byte[4];
        result[0] = FS;
        result[1] = 0x70;
        result[2] = 0x02;
        list.add(result);
        //set left margin
        changeLeftMargin(list, super.getLeftMargin());
        return list;
    }


    /*
     * fontSelect
     *
     * Parameter	:(list<byte[]>)list
     * 				 (int)select
     * Return Value	:(list<byte[]>)list
     */
    @Override
    public List<byte[]> fontSelect(List<byte[]> list, int select){
        byte[] printText;
        // Only 1 and 2 are accepted: 1 gives font 0 and 2 gives font 1. Any other value adds
        // nothing and leaves mFont unchanged.
        if(((1 <= select) && (select <= 2))) {	//select valid number
            switch (select) {
                case 2:
                    mFont = 1;
                    break;
                case 1:
                default:
                    mFont = 0;
                    break;
            }

            printText = new byte[3];
            printText[0] = ESC;
            printText[1] = 0x4d;
            printText[2] = (byte) mFont;
            list.add(printText);
        }
        return list;
    }


    /*
     * cutPaper
     * Paper cut (adds empty data)
     *
     * Parameter	:(list<byte[]>)list
     * 				:(int)mode
     * Return Value	:(list<byte[]>)list
     */
    @Override
    public List<byte[]> cutPaper(List<byte[]> list,int mode){
        // mode is not read; the call always adds one empty entry, which adds a list element but no
        // bytes.
        byte[] printData = new byte[]{};
        list.add(printData);
        return list;
    }

    /*
     * printNormal
     * 
     *
     * Parameter	:(list<byte[]>)list
     * 				:(String)word
     * Return Value	:(list<byte[]>)list
     */
    @Override
    public List<byte[]> printNormal(List<byte[]> list, String word){

        // In Thai mode all text goes through the three-line path, including the empty-string
        // check.
        if (isThai3PassMode)
            return printNormalThai(list, word);

        if (word.length()==0){
            return list;
        }

        StringBuilder buffer = new StringBuilder(128);
        String workString, beforeEsc;
        workString = word;

        int pos=0;
        String analyzedEsc = "";
        List<String> escList = null;
        String escType;
        int modeSwitch = 0;
        int escLength = 0;
        while (workString.length()>0) {
            pos = workString.indexOf(ESC);
            if ( pos == -1 ) {
                buffer.append(workString);
                workString = "";
                continue;
            }
            if ( pos == 0 ){
                escList = escAnalyze(workString);
                if(escList.size()<3){
                    // format error
                    buffer.append(workString.substring(0, 1));
                    workString = workString.substring(1);
                    escLength = workString.length();
                    continue;
                }
                escType = escList.get(0);

                if( escType.equals(EscType.ESC_BC.toString()) ) {
                    char bcNum;
                    if(escList.get(2).equals("!")){
                        // parameter error
                        bcNum = '\0';
                    } else {
                        // macro setting
                        bcNum = 1;
                    }
                    analyzedEsc = String.format("",ESC,bcNum);
                    buffer.append(analyzedEsc);
                } else if(escType.equals(EscType.ESC_UC.toString())) {
                    int underNum;
                    if(escList.get(2).equals("!")){
                        // parameter error
                        underNum = 0;
                    } else {
                        String uc2 = escList.get(3);
                        if(uc2.length() > 0 && 1 < Integer.valueOf(uc2)){
                            underNum = 2;
                        } else {
                            underNum = 1;
                        }
                    }
                    analyzedEsc = String.format("",ESC,(char)underNum);
                    buffer.append(analyzedEsc);
                } else if( (escType.equals(EscType.ESC_IC.toString()))		//invert
                        || (escType.equals(EscType.ESC_RC.toString())) 		//46:Reverse font printing
                        || (escType.equals(EscType.ESC_RVC.toString())) 		//cc++ Upside-down character printing
                        || (escType.equals(EscType.ESC_SC.toString())) 		//cc++ special character font
                        || (escType.equals(EscType.ESC_1C.toString())) 		//cc++ Strikethrough
                        || (escType.equals(EscType.ESC_2C.toString())) 		//cc++ Overline
                        || (escType.equals(EscType.ESC_3C.toString())) 		//cc++ Double Underline
                        || (escType.equals(EscType.ESC_4C.toString())) 		//cc++ Double strikethrough
                        || (escType.equals(EscType.ESC_HC.toString())) 		//cc++ Horizontal double expansion
                        || (escType.equals(EscType.ESC_VC.toString())) 		//cc++ vertical expansion
                        || (escType.equals(EscType.ESC_FC.toString())) 		//cc++ m printing out of m for n characters
                        || (escType.equals(EscType.ESC_CA.toString())) 		//cc++ Center alignment printing without scrolling
                        || (escType.equals(EscType.ESC_RA.toString())) 		//cc++ Right Alignment printing without scrolling
                        || (escType.equals(EscType.ESC_LA.toString())) ) 	//cc++ left alignment printing without scrolling
                {
                    // not supported
                } else if(escType.equals(EscType.ESC_N.toString())) {
                    String escInstance;

                    // font 58
                    escInstance = String.format("", ESC, 0);

                    buffer.append(escInstance);
                    escInstance = String.format("", ESC, modeSwitch);
                    buffer.append(escInstance);

                } else if((escType.equals(EscType.ESC_TBC.toString()))//cc++ backup replacement character setting_TBC
                        || (escType.equals(EscType.ESC_TPC.toString())) ) {//cc++ Replacement character setting_TPC
                    //BMP-Part 4 do not support
                }
                // Advances past the whole matched sequence, whose length comes from
                // escList.get(1).
                workString = workString.substring(escList.get(1).length());
            } else {//if
                beforeEsc = workString.substring(0, pos);
                buffer.append(beforeEsc);
                workString = workString.substring(pos);
            }

            escLength = workString.length();
        }//while

        // All text and converted sequences become one list entry; an empty result adds nothing.
        byte[] printByte = getBytes(buffer.toString());
        if(printByte.length>0) {
            list.add(printByte);
        }

        return list;

    }//printNormal()

    /*
     * printBitmap
     * 
     *
     * Parameter	:(list<byte[]>)list
     * 				 (int)logoPrintNumber
     * Return Value	:(list<byte[]>)list
     */
    @Override
    public List<byte[]> printBitmap(List<byte[]> list, int logoPrintNumber){
        // Only logo numbers 1 to 10 are accepted; others return the list unchanged.
        if( (logoPrintNumber < 1) || (10 < logoPrintNumber) ) {
            return list;
        }
        // Fixed fourth byte of the command; logoPrintNumber goes in the third byte.
        int logoNumer = 0x30;
        byte[] printText = new byte[4];
        printText[0] = FS;
        printText[1] = 0x70;
        printText[2] = (byte)logoPrintNumber;
        printText[3] = (byte)logoNumer;
        //set default left margin
        changeLeftMargin(list, 0);
        list.add(printText);
        //set left margin
        changeLeftMargin(list, super.getLeftMargin());

        return list;
    }

    /*
     * printCrLf
     * Append CR/LF to the last entry
     * 
     *
     * Parameter	:(list<byte[]>)list
     * Return Value	:(list<byte[]>)list
     */
    @Override
    public List<byte[]> printCrLf(List<byte[]> list){

        // With entries present, CR LF is added to the last one. An empty list instead gets one
        // empty entry with no CR LF, so a later call has an entry to extend.
        if(list.size() > 0){
            list = addCrLf(list);
        } else{
            byte[] printData = new byte[]{};
            list.add(printData);
        }

        return list;
    }

    /*
     * printCrLf
     * Append CR/LF for line-ending escape types
     *
     * Parameter	:(list<byte[]>)list
     * 				 (String)escInstance
     * Return Value	:(list<byte[]>)list
     */
    @Override
    public List<byte[]> printCrLf(List<byte[]> list, String escInstance){

        // Only these escape types end a line; for any other type the list is returned unchanged.
        if( escInstance.equals(EscType.ESC_P.toString())
                || escInstance.equals(EscType.ESC_FP.toString())
                || escInstance.equals(EscType.ESC_SP.toString())
                || escInstance.equals(EscType.ESC_LF.toString())
                || escInstance.equals(EscType.ESC_UF.toString())
                || escInstance.equals(EscType.ESC_B.toString())
                || escInstance.equals(EscType.ESC_TL.toString())
                || escInstance.equals(EscType.ESC_BL.toString())
                ){
            list = printCrLf(list);
        }
        return list;
    }

    /*
     * feedLines
     * Feed paper by lines
     *
     * Parameter	:(int)lines
     * Return Value	:(list<byte[]>)list
     */
    @Override
    public List<byte[]> feedLines(List<byte[]> list, int lines){
        //range check
        if(lines <= 0) {
            // Clamps to 0..255 so the count fits one unsigned byte; for example, 300 becomes 255,
            // stored as (byte) 0xFF, and -5 becomes 0.
            lines = 0;
        } else if(lines >= 255){
            lines = 255;
        }
        byte[] printData = new byte[]{ESC, 0x64, (byte) lines};
        list.add(printData);

        return list;
    }

    /*
     * feedUnits
     * Feed paper by units
     * 
     *
     * Parameter	:(int)units
     * Return Value	:(list<byte[]>)list
     */
    @Override
    public List<byte[]> feedUnits(List<byte[]> list, int units){
        //range check
        if(units <= 0) {
            // Same clamping as feedLines, so the unit count fits the single parameter byte.
            units = 0;
        } else if(units >= 255){
            units = 255;
        }
        byte[] printData = new byte[]{ESC, 0x4a, (byte) units};
        list.add(printData);

        return list;
    }

    /*
     * openDrawer
     * 
     * Parameter	:(list<byte[]>)list
     * 				:(int)portNo
     * Return Value	:(list<byte[]>)list
     */
    @Override
    public List<byte[]> openDrawer(List<byte[]> list, int portNo){
        byte port = (byte)((portNo != 1 && portNo != 0) ? 0 : portNo);
        // The entry added is empty, so this call adds one list element and no bytes.
        byte[] printData = new byte[]{};
        list.add(printData);

        return list;
    }

    /*
     * setBitmap
     * 
     *
     * Parameter	:(list[])image
     * Return Value	:(byte[])byteimage
     */
    @Override
    public byte[] setBitmap(Bitmap[] image){
        ByteArrayOutputStream byteimage = new ByteArrayOutputStream();

        // Header: FS, 'q', then the image count. write(int) keeps only the low 8 bits, so the
        // count must stay below 256.
        byteimage.write(FS);
        byteimage.write('q');
        byteimage.write(image.length);
        for (int k = 0; k < image.length; k++) {
            try{
                int width = image[k].getWidth();
                int height = image[k].getHeight();
                // Size in units of 8 pixels, written low byte then high byte; for example, width
                // 384 gives 48, written as 48 then 0.
                byteimage.write((width/8)%256);
                byteimage.write((width/8)/256);
                byteimage.write((height/8)%256);
                byteimage.write((height/8)/256);
                // Image data follows each image's size bytes; images are written in array order.
                byteimage.write(gray2imgY( width, height, bmp2gray(image[k]),200));
            } catch (IOException e) {
            }
        }
        return byteimage.toByteArray();
    }

}
