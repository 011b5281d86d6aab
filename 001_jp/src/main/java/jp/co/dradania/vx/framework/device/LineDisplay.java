package jp.co.dradania.vx.framework.device;

import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

/**
 * LineDisplayクラス
 *
 */
public class LineDisplay {

	/** open : common point ) 1 */
	public static final int OPENMODE_COMMON = 1;
	/** open : exclusive point ) 2 */
	public static final int OPENMODE_EXCLUSIVE = 2;
	/** Serial_type : COM1 ) 1 */
	public static final int SERIAL_TYPE_COM1 = 1;
	/** Serial_type : COM2 ) 2 */
	public static final int SERIAL_TYPE_COM2 = 2;
	/** Serial_type : COM3 ) 3 */
	public static final int SERIAL_TYPE_COM3 = 3;
	/** Serial_type : COM4 ) 4 */
	public static final int SERIAL_TYPE_COM4 = 4;
	/** Serial_type : COM5 ) 5 */
	public static final int SERIAL_TYPE_COM5 = 5;
	/** Serial_type : COM6 ) 6 */
	public static final int SERIAL_TYPE_COM6 = 6;
	/** Serial_type : COM7 ) 7 */
	public static final int SERIAL_TYPE_COM7 = 7;

	/** control : operation of a normal indicating part. ) 0 */
	public static final int LCD_CONTROL_NORMAL = 0;
	/** control : flash operation of the 1st row ) 1 */
	public static final int LCD_CONTROL_HEIGHT = 1;
	/** control : reverse operation ) 2 */
	public static final int LCD_CONTROL_REVERSE = 2;
	/** control : scroll operation ) 4 */
	public static final int LCD_CONTROL_SCROLL = 4;
	/** Backlight : Off ) 0 */
	public static final int LCD_BACKLIGHT_OFF = 0;
	/** Backlight : Green ) 1 */
	public static final int LCD_BACKLIGHT_GREEN = 1;
	/** Backlight : White ) 2 */
	public static final int LCD_BACKLIGHT_WHITE = 2;
	/** Backlight : Emeradgreen) 3 */
	public static final int LCD_BACKLIGHT_EMEGREEN = 3;
	/** Backlight : Pink ) 4 */
	public static final int LCD_BACKLIGHT_PINK = 4;
	/** Sleep : Off ) 1 */
	public static final int LCD_SLEEP_OFF = 1;
	/** Sleep : On ) 2 */
	public static final int LCD_SLEEP_ON = 2;

	private SerialCom mCom = null;
	private int DevComFlag;

	private final int DEFAULT_CODE = -1;
	private CodeType mCodeType;

	/** device host - local host */
	public static final String DEVICE_HOST_LOCALHOST = "localhost";

	private int mBaudRate;
	private int mBitLen;
	private int mParityBit;
	private int mStopBit;
	private int mFlowCntl;

	private LastSetData mLastData;

	/** Response status  */
	public class Response {

		/** Success */
		public static final int SUCCESS = 0;

		/** Parameter error */
		public static final int ERR_PARAMETER = -1;

		/** Device not opened */
		public static final int ERR_NOTOPEN = -2;

		/** Open conflict */
		public static final int ERR_OPENCONFLICT = -3;

		/** Service not running */
		public static final int ERR_SERVICE_NOTRUNNING = -4;

		/** Service connection error */
		public static final int ERR_SERVICE_CONNECTION = -5;

		/** Board not running */
		public static final int ERR_BOARD_NOTRUNNING = -6;

		/** Board connection error */
		public static final int ERR_BOARD_CONNECTION = -7;

		/** Power failure */
		public static final int ERR_POWER_FAILURE = -8;

		/** Time out */
		public static final int ERR_TIMEOUT = -9;
	}

	/** bilingual */
	public enum CodeType {

		/** English */
		CODETYPE_ENGLISH,

		/** Chinese */
		CODETYPE_CHINESE,

		/** Taiwanese */
		CODETYPE_TAIWANESE,

		/** Japanese */
		CODETYPE_JAPANESE,

		/** Thailand */
		CODETYPE_THAI,

		/** Arabia */
		CODETYPE_ARABIC,
	}

	/**
	 * LineDisplay initialize。
	 */
	public LineDisplay(){
		ldinit();
	}

	private int getCharacterSet(CodeType codetype){
		  int charSet;

		  switch(codetype) {
		  case CODETYPE_THAI:             // for Thailand
		     charSet = 0;    //USA
			 break;
		  case CODETYPE_ARABIC:           // for Arabic
			 charSet = 0;    //USA
			 break;
		  default:
			 charSet = DEFAULT_CODE;
			 break;
		  }
		  return charSet;
	}

	private int getCodePage(CodeType codetype){
			  int codepage;

			  switch(codetype) {
			  case CODETYPE_THAI:             // for Thailand
				 codepage = 26;      //PC874 ThaiCISA11 Eilt=0
				 break;
			  case CODETYPE_ARABIC:           // for Arabic
				 codepage = 25;      //PC864 Arabic
				 break;
			  default:
				 codepage = DEFAULT_CODE;
			  break;
			  }
			  return codepage;
	}

	/**
	 * Builds the character-set and code-page init sequence into o and returns the same stream. On
	 * COM7 it always writes something, falling back to the locale when mCodeType is null. On other
	 * ports it writes nothing for a null code type, and only Thai and Arabic produce bytes.
	 */
	private ByteArrayOutputStream getCodeType(ByteArrayOutputStream o){

		 
			if(mCom.getComNo()==SERIAL_TYPE_COM7){
				
				CodeType codeType;
				if(mCodeType==null){
					codeType = getCodeType();
				}else{
					codeType = mCodeType;
				}
				
						 o.write(ESC);        //ESC + R
						 o.write('R');

					// Chinese, Taiwanese and Japanese return early, so they never get the trailing
					// FS '.' and FS 'C' 0x00. Thai, Arabic and the default branch fall through to
					// them.
					switch(codeType) {

							case CODETYPE_CHINESE:          // Chinese,Taiwanese
							case CODETYPE_TAIWANESE:
								 o.write(0x0);    //English
								 o.write(ESC);    //ESC + t Code page
								 o.write('t');
								 o.write(0x13);   //PC858 Euro
								 o.write(FS);     //FS &
								 o.write('&');
								 o.write(0x01);
								 return o;
		
							case CODETYPE_THAI:             // for Thailand
								 o.write(0x0);    //English
								 o.write(ESC);    //ESC + t Code page
								 o.write('t');
								 o.write(0x1a);   //PC874 ThaiCISA11 Eilt=0
								 break;
		
							case CODETYPE_ARABIC:           // for Arabic
								 o.write(0x0);    //English
								 o.write(ESC);    //ESC + t Code page
								 o.write('t');
								 o.write(0x32);   //PC864 Arabic
								 break;
		
							case CODETYPE_JAPANESE:         // Japanese
								 o.write(0x08);   //Japanese
								 o.write(ESC);    //ESC + t Code page
								 o.write('t');
								 o.write(0x01);
								 o.write(FS);     //FS &
								 o.write('&');
								 o.write(0x00);
								 o.write(FS);     //C command
								 o.write('C');
								 o.write(0x01);
								 return o;
		
							default:
								 o.write(0x0);    //English
								 o.write(ESC);    //ESC + t Code page
								 o.write('t');
								 o.write(0x13);   //PC858 Euro
								 break;
					 }
					o.write(FS);     //FS .
					o.write('.');

					o.write(FS);     //C command
					o.write('C');
					o.write(0x00);
			  
			 
			}else{

				 // On ports other than COM7 a null code type leaves the device's character set
				 // unchanged.
				 if(mCodeType!=null){
					int charSet = getCharacterSet(mCodeType);
					if(charSet != DEFAULT_CODE) {
					   o.write(ESC);    //ESC + R
					   o.write('R');
					   o.write(charSet);
					}
					
					int codePage = getCodePage(mCodeType);
					if(codePage != DEFAULT_CODE) {
						   o.write(ESC);    //ESC + t Code page
						   o.write('t');
						   o.write(codePage);
					}

				 
				 }

			}
		
		 return o;
	}

	/**
	 * Maps the default locale to a code type. Korean is treated as Chinese. Chinese becomes
	 * Taiwanese only when the country equals that of Locale.TRADITIONAL_CHINESE. Anything
	 * unmatched is English.
	 */
	private CodeType getCodeType(){
			String countryCode = Locale.getDefault().getCountry();
		    String languageCode = Locale.getDefault().getLanguage();

		    CodeType kind = CodeType.CODETYPE_ENGLISH;

		    if(languageCode.equals(Locale.JAPANESE.getLanguage())) {
		        kind = CodeType.CODETYPE_JAPANESE;
		    } else if(languageCode.equals(Locale.CHINESE.getLanguage())
		    		||languageCode.equals(Locale.TRADITIONAL_CHINESE.getLanguage())) {
		    		if(countryCode.equals(Locale.TRADITIONAL_CHINESE.getCountry())) {
		    			kind = CodeType.CODETYPE_TAIWANESE;
		    		}else{
		    			kind = CodeType.CODETYPE_CHINESE;
		    		}
		    } else if(languageCode.equals(Locale.KOREAN.getLanguage())) {
		        kind = CodeType.CODETYPE_CHINESE;
		    } else if(languageCode.equals("th")) {
		        kind = CodeType.CODETYPE_THAI;
		    } else if(languageCode.equals("ar")) {
		        kind = CodeType.CODETYPE_ARABIC;
		    } else {
		        kind = CodeType.CODETYPE_ENGLISH;
		    }
		    return kind;
	}

	/**
	 * Null gives an empty array. For Arabic, each byte of the pairs 0xE9/0xBD and 0xEA/0xC8 is
	 * swapped with its partner into a new array, e.g. {0xE9, 0x41} becomes {0xBD, 0x41}. Any other
	 * code type returns the same array, not a copy. Only the three-line setText uses this.
	 */
	private byte[] getOutputBytes(byte[] str)
	{
		if(str==null){
			return "".getBytes();
		}
	    if(mCodeType!=null&&mCodeType==CodeType.CODETYPE_ARABIC){
		    	byte[] storeBytes = new byte[str.length];
		       for(int i=0; i < str.length; i++)
		       {
		          switch (str[i])
		          {
		          case (byte)0xe9:
		                storeBytes[i] = (byte)0xbd;
		                break;
		          case (byte)0xbd:
		                storeBytes[i] = (byte)0xe9;
		                break;
		          case (byte)0xea:
		                storeBytes[i] = (byte)0xc8;
		                break;
		          case (byte)0xc8:
		                storeBytes[i] = (byte)0xea;
		                break;
		          default:
		                storeBytes[i] = str[i];
		                break;
		           }
		       }
		       return storeBytes;
	    }else{
	           return str;
	    }
	}
	private int ldinit() {

		DevComFlag = 0;

		mCom    = null;
		mBaudRate = 4;
		mBitLen = 8;
		mParityBit = 0;
		mStopBit = 0;
		mFlowCntl = 0;

		mLastData = new LastSetData();
		mLastData.init();

	    return 0;
	}

	/**
	 * The order is fixed: open the port, configure it, set control, then send the code-type
	 * sequence. A failure closes the port again and leaves the object closed.
	 */
	private int open_sub(int comno, int openmode, String host, CodeType codeType) {
		int iRet = Response.SUCCESS;

		SerialCom serialCom = new SerialCom();

		switch (comno) {
		case SERIAL_TYPE_COM1:
		case SERIAL_TYPE_COM2:
		case SERIAL_TYPE_COM3:
		case SERIAL_TYPE_COM4:
		case SERIAL_TYPE_COM5:
		case SERIAL_TYPE_COM6:
		case SERIAL_TYPE_COM7:
			iRet = serialCom.open(comno, openmode, host);
			break;
		default:
			iRet = Response.ERR_PARAMETER;
			break;

		}

		if (iRet != Response.SUCCESS) {
			return iRet;
		}

		//if COM port opened, run port setting

		iRet = serialCom.connectCom(mBaudRate, mBitLen, mParityBit, mStopBit,
				mFlowCntl);

		if (iRet != Response.SUCCESS) {
			serialCom.close();
			return iRet;
		}
		// mCom is assigned here, once the port is open and configured, because setControl and the
		// later writes use it.
		mCom = serialCom;
		// This is the open flag that every public call checks before touching mCom. It is set
		// here so that close() releases the port when a later step fails.
		DevComFlag = 1;
		iRet = mCom.setControl(9);

		if(iRet!=Response.SUCCESS){
			String TAG = this.getClass().getSimpleName();
			Log.e(TAG,"open() error "+iRet);
			close();
		}else if (iRet != Response.SUCCESS) {
			close();
		}

		if (iRet != Response.SUCCESS) {
			return iRet;
		}

		// Must be stored before getCodeType(baos), which reads mCodeType.
		mCodeType = codeType;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		getCodeType(baos);

		// Nothing is written when the sequence is empty, e.g. a non-COM7 port with a null or
		// non-Thai/Arabic code type.
		if ((baos.toByteArray().length > 0))
			iRet = mCom.writeData(baos.toByteArray(), baos.toByteArray().length);

		if (iRet != Response.SUCCESS) {
			close();
			return iRet;
		}

		return iRet;
	}

	/**
	 * Clear.<br>
	 * empty onto all the character strings of the one row of the 1st, and (one blanking)
	 * all the character strings of the one row of the 2nd
	 *@return Response code (LineDisplay.Response result)
	 **/
	public int clear()
	{
	   int result = Response.SUCCESS;

	   if(DevComFlag == 0)
	   {
	       return Response.ERR_NOTOPEN;
	   }

	   if(mCom.getComNo()==SERIAL_TYPE_COM7){
			result = setText( "".getBytes(), "".getBytes(),LCD_CONTROL_NORMAL,LCD_CONTROL_NORMAL);
	   }else{
		    result = setText("".getBytes(), "".getBytes(), "".getBytes(),LCD_CONTROL_NORMAL,LCD_CONTROL_NORMAL);
	   }

	   if(result!=Response.SUCCESS){
		   String TAG = this.getClass().getSimpleName();
		   Log.e(TAG,"clear() error "+result);
	   }
	   return result;
	}

	/**
	 * Close service.<br>
	 * Disconnects and closes the COM port.<br>
	 *@return Response code (LineDisplay.Response result) */
	public int close()
	{
	   int result = Response.SUCCESS;

	   if(DevComFlag == 0)
	   {
	       return Response.ERR_NOTOPEN;
	   }

		result = mCom.disconnectCom();
		if(result!=Response.SUCCESS){
		   mCom.close();
		}else
		   result = mCom.close();
		DevComFlag = 0;

	   return result;
	}

	/**
	 * Open Service.
	 * @param comno         ) COM PORT NO.(SERIAL_TYPE_COM1-SERIAL_TYPE_COM6)
	 * @param openmode      ) OPEN MOD(OPENMODE_COMMON/OPENMODE_EXCLUSIVE)
	 * @param host      ) host
	 * @return Response code (LineDisplay.Response result)
	 */
	public int open(int comno, int openmode, String host) {
		// The explicit-port overloads reject COM7. COM7 is only reached through the overloads that
		// pick the port from Build.MODEL.
		if (comno == SERIAL_TYPE_COM7)
			return Response.ERR_PARAMETER;

		return open_sub(comno, openmode, host, null);
	}

	/**
	 * Open Service.
	 * @param comno               ) COM PORT NO(SERIAL_TYPE_COM1-SERIAL_TYPE_COM6)
	 * @param openmode            ) OPEN MOD(OPENMODE_COMMON/OPENMODE_EXCLUSIVE)
	 * @param host             ) host
	 * @param codeType             ) codepage type (CODETYPE ,null : charset will not be changed )
	 * @return Response code (LineDisplay.Response result)
	 */
	public int open(int comno, int openmode, String host, CodeType codeType) {
		if (comno == SERIAL_TYPE_COM7)
			return Response.ERR_PARAMETER;

		return open_sub(comno, openmode, host, codeType);
	}

	/**
	 * Open Service.
	 * @param openmode      ) OPEN MOD(OPENMODE_COMMON/OPENMODE_EXCLUSIVE)
	 * @param host      		 ) host
	 * @return Response code (LineDisplay.Response result)
	 */
	public int open(int openmode, String host) {

		// Defaults to COM3 and switches to COM7 only when Build.MODEL equals the string below.
		int comno = SERIAL_TYPE_COM3;

		if (Build.MODEL.equals("V-R200"))
			comno = SERIAL_TYPE_COM7;

		return open_sub(comno, openmode, host, null);
	}

	/**
	 * Open Service.
	 * @param openmode      ) OPEN MOD(OPENMODE_COMMON/OPENMODE_EXCLUSIVE)
	 * @param host      ) host
	 * @param codeType  ) codepage type (CODETYPE ,null : charset will not be changed )
	 * @return                Response code (LineDisplay.Response result)
	 */
	public int open(int openmode, String host, CodeType codeType) {

		int comno = SERIAL_TYPE_COM3;

		if (Build.MODEL.equals("V-R200"))
			comno = SERIAL_TYPE_COM7;

		return open_sub(comno, openmode, host, codeType);
	}
	

	/**
	 * Sends ESC '@' followed by the code-type sequence in one write. setSleep uses it to
	 * reinitialize the display before replaying text.
	 */
	protected int openInit(){
		int iRet;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		  baos.write(ESC);
		  baos.write('@');
		  
		  getCodeType(baos);

		iRet = mCom.writeData(baos.toByteArray(), baos.toByteArray().length);
		
		if(iRet!=Response.SUCCESS){
			String TAG = this.getClass().getSimpleName();
			Log.e(TAG,"open initialize error "+iRet);
		}
		return iRet;
	}

	/**
	 * Set the back light color or turn it off.<br>
	 * The last color other than off is kept for setSleep.<br>
	@param backlight_notOff  LCD_BACKLIGHT_OFF, LCD_BACKLIGHT_GREEN, LCD_BACKLIGHT_WHITE,
	LCD_BACKLIGHT_EMEGREEN,  LCD_BACKLIGHT_PINK
	*@return  Response code (LineDisplay.Response result) */
	public int setBacklight(int backlight_notOff)
	{
	  byte param=0;

	  if(DevComFlag == 0)
	  {
	      return Response.ERR_NOTOPEN;
	  }

	  // The public constants do not match the device bytes. For example, LCD_BACKLIGHT_GREEN (1)
	  // is sent as 4 and LCD_BACKLIGHT_PINK (4) is sent as 2.
	  switch(backlight_notOff) {
	     case LCD_BACKLIGHT_OFF:
		param = BACKLIGHT_OFF;
		break;
	     case LCD_BACKLIGHT_GREEN:
		param = BACKLIGHT_GREEN;
		break;
	     case LCD_BACKLIGHT_WHITE:
		param = BACKLIGHT_WHITE;
		break;
	     case LCD_BACKLIGHT_EMEGREEN:
		param = BACKLIGHT_EMEGREEN;
		break;
	     case LCD_BACKLIGHT_PINK:
		param = BACKLIGHT_PINK;
		break;
	     default:
		return Response.ERR_PARAMETER;
	  }

	  ByteArrayOutputStream baos = new ByteArrayOutputStream();
	  baos.write(ESC);
	  baos.write(SQ);
	  baos.write(param);
	  byte[] bufs = baos.toByteArray();

	  int iRet = mCom.writeData(bufs, bufs.length);

	  // Only a successful write of a non-off color is remembered, so setSleep(LCD_SLEEP_ON) can
	  // restore it after LCD_SLEEP_OFF.
	  if (iRet==Response.SUCCESS) {
		  if(param!=BACKLIGHT_OFF)
			  mLastData.backlight_notOff = backlight_notOff;
	  }else{
		  String TAG = this.getClass().getSimpleName();
		  Log.e(TAG,"setBacklight error "+iRet);
	  }

	  return iRet;
	}

	/**
	 * sleep control.<br>
	 * LCD_SLEEP_OFF turns the back light off.<br>
	 * LCD_SLEEP_ON restores the last back light color, or, when none was set,
	 * initializes the display and writes the last text again.<br>
	@param sleepMode             LCD_SLEEP_ON,LCD_SLEEP_OFF
	@return ResponseCode (include LineDisplay.Response.result) */
	public int setSleep(int sleepMode)
	{
	   if(DevComFlag == 0)
	   {
	       return Response.ERR_NOTOPEN;
	   }

	   int iRet;
	   switch(sleepMode) {
	   case LCD_SLEEP_ON:
		   // notdefined means that no color has been set since open. In that case
		   // the display is reinitialized and the stored lines are rewritten. Null stored lines
		   // are written as empty. The result of openInit is not checked.
		   if(mLastData.backlight_notOff!=LastSetData.notdefined){
		   		iRet = setBacklight(mLastData.backlight_notOff);
		   }else{
		   		openInit();
		   		if(mCom.getComNo()==SERIAL_TYPE_COM7){
		   			iRet = setText(mLastData.line1, mLastData.line2,
		   			 mLastData.control1,mLastData.control2);
		   		}else{
		   			iRet = setText(mLastData.line1, mLastData.line2, mLastData.line3,
		   			 mLastData.control1,mLastData.control2);
		   		}
		   }
		   break;
	   case LCD_SLEEP_OFF:
	   		iRet = setBacklight(LCD_BACKLIGHT_OFF);
		   break;
	   default:
		   iRet = Response.ERR_PARAMETER;
	   }

	   return iRet;
	}


	/**
	 * write the display (2 lines, COM7 only).<br>
	 * each line is padded with blanks to 20 characters.<br>
	@param line1             line 1 data (null -> empty)
	@param line2             line 2 data (null -> empty)
	@param control1          line 1 control mode
	@param control2          line 2 control mode
	@return ResponseCode (includeCode include LineDisplay.Response result) */
	public int setText(byte[] line1, byte[] line2, int control1, int control2)
	{
	   int result = Response.SUCCESS;

	   if(DevComFlag == 0)
	   {
	       return Response.ERR_NOTOPEN;
	   }
	   // The two-line form is only for COM7. The three-line form rejects COM7, so clear and
	   // setSleep pick the form by port.
	   if(mCom.getComNo()!=SERIAL_TYPE_COM7){
		   return Response.ERR_PARAMETER;
	   }

	   byte[] linebuf1, linebuf2;

	   if((linebuf1 = line1)== null){
		   linebuf1="".getBytes();
	   }
	   if((linebuf2 = line2)== null){
		   linebuf2="".getBytes();
	   }


	   ByteArrayOutputStream baos = new ByteArrayOutputStream();
	   baos.write(ESC);
	   baos.write('Q');

	   switch(control1) {
	   case LCD_CONTROL_HEIGHT://1
	      baos.write('I');    //flash
	      break;
	   case LCD_CONTROL_REVERSE://2
	      baos.write('E');    //reverse
	      break;
	   case LCD_CONTROL_SCROLL://4
	      baos.write('M');    //scroll
	      break;
	   default:
	      baos.write('A');    //nomal
	      break;
	   }

	   int max1;
	   // Up to 256 bytes are sent. Shorter lines are padded with spaces to 20, so a 5-byte line
	   // sends 5 bytes plus 15 spaces. Lines of 20 bytes or more get no padding.
	   max1 = (linebuf1.length>256)?256:linebuf1.length;
	   baos.write(linebuf1, 0, max1);
	   for (int i=max1; i < 20;i++)
	   {
		   baos.write(' ');
	   }
	   baos.write(CR);
	   byte[] bufs = baos.toByteArray();

	   int iRet = mCom.writeData(bufs, bufs.length);

	   if (iRet == Response.SUCCESS) {
		   mLastData.line1 = linebuf1.clone();
		   mLastData.control1 = control1;
	   }else{
			String TAG = this.getClass().getSimpleName();
			Log.e(TAG,"setText error "+iRet);
	   }
	   result = iRet;

	   baos = new ByteArrayOutputStream();
	   baos.write(ESC);
	   baos.write('Q');

	   switch(control2)   {
	     case LCD_CONTROL_REVERSE:
		baos.write('F');    //reverse
		break;
	     default:
		baos.write('B');    //nomal
		break;
	   }

	   int max2;
	   max2 = (linebuf2.length>256)?256:linebuf2.length;
	   baos.write(linebuf2, 0, max2);
	   for (int i=max2; i < 20;i++)
	   {
		   baos.write(' ');
	   }
	   baos.write(CR);
	   bufs = baos.toByteArray();

	   iRet = mCom.writeData(bufs, bufs.length);

	   if (iRet !=Response.SUCCESS) {
			String TAG = this.getClass().getSimpleName();
			Log.e(TAG,"setText error "+iRet);
			result = iRet;
	   }else{
		  mLastData.line2 = linebuf2.clone();
		  mLastData.control2 = control2;
	   }

	   return result;
	}


	/**
	 * write the display (3 lines, not COM7).<br>
	@param pLine1             line 1 data (null -> empty)
	@param pLine2             line 2 data (null -> empty)
	@param pLine3             line 3 data (null -> empty)
	@param control1           line 1 control mode (LCD_CONTROL_SCROLL: scroll)
	@param control2           line 2 control mode (LCD_CONTROL_SCROLL: scroll)
	@return ResponseCode (include LineDisplay.Response.result) */
	public int setText(byte[] pLine1, byte[] pLine2, byte[] pLine3, int control1, int control2)
	{
		int result = Response.SUCCESS;

	   if(DevComFlag == 0)
	   {
	       return Response.ERR_NOTOPEN;
	   }
	   
	   if(mCom.getComNo()==SERIAL_TYPE_COM7){
		   return Response.ERR_PARAMETER;
	   }


	   byte[] Line1, Line2, Line3;

       // convert the line data for the code type
	   Line1 = getOutputBytes(pLine1);
	   Line2 = getOutputBytes(pLine2);
	   Line3 = getOutputBytes(pLine3);

	   ByteArrayOutputStream baos = new ByteArrayOutputStream();
	   baos.write(ESC);
	   baos.write('Q');
	   baos.write(((control1 & LCD_CONTROL_SCROLL) == 0x00) ? 'A' : 'D');	// “Scroll”

	   baos.write(Line1, 0, ((Line1.length < 256) ? Line1.length : 256));
	   baos.write(CR);

	   byte[] bufs = baos.toByteArray();

	   int iRet = mCom.writeData(bufs, bufs.length);

	   if (iRet==Response.SUCCESS) {
		   mLastData.line1 = (pLine1 == null) ? Line1 : pLine1.clone();
		   mLastData.control1 = control1;
	   }else{
			String TAG = this.getClass().getSimpleName();
			Log.e(TAG,"setText error "+iRet);
	   }
	   // Each line is sent even if an earlier one failed. The last failing line's code is the one
	   // returned.
	   result = iRet;

	   baos = new ByteArrayOutputStream();
	   baos.write(ESC);
	   baos.write('Q');
	   baos.write(((control2 & LCD_CONTROL_SCROLL) == 0x00) ? 'B' : 'E');      // “Scroll”

	   baos.write(Line2, 0, ((Line2.length < 256) ? Line2.length : 256));
	   baos.write(CR);

	   bufs = baos.toByteArray();

	   iRet = mCom.writeData(bufs, bufs.length);

	   if (iRet == Response.SUCCESS) {
		      mLastData.line2 = (pLine2 == null) ? Line2 : pLine2.clone();
			  mLastData.control2 = control2;
	   }else{
			String TAG = this.getClass().getSimpleName();
			Log.e(TAG,"setText error "+iRet);
			result = iRet;
	   }

	   baos = new ByteArrayOutputStream();
	   baos.write(ESC);
	   baos.write('Q');
	   baos.write('C');

	   baos.write(Line3, 0, ((Line3.length < 20) ? Line3.length : 20));
	   baos.write(CR);

	   bufs = baos.toByteArray();

	   iRet = mCom.writeData(bufs, bufs.length);

	   if (iRet==Response.SUCCESS) {		   
		   mLastData.line3 = (pLine3 == null) ? Line3 : pLine3.clone();
	   }else{
			String TAG = this.getClass().getSimpleName();
			Log.e(TAG,"setText error "+iRet);
			result = iRet;
	   }

	   return result;
	}

	//the last writting data
	private class LastSetData{

		/**
		 * Marker for "no backlight color stored yet", checked by setSleep.
		 */
		public static final byte notdefined = -1;

		public byte[] line1;
		public byte[] line2;
		public byte[] line3;

		public int control1;
		public int control2;
		public int backlight_notOff;

		public void init(){
			line1 = null;
			line2 = null;
			line3 = null;
			control1 = 0;
			control2 = 0;
			backlight_notOff = notdefined;
		}
	}

	// control codes
    private static final byte CR =   0x0D;
    private static final byte ESC =  0x1b;
    private static final byte FS =   0x1c;

    private static final byte SQ =   0x27;

    // definition of back light
    private static final byte BACKLIGHT_OFF =       0;
    /**
     * These are device bytes, deliberately different from the public LCD_BACKLIGHT_* values.
     */
    private static final byte BACKLIGHT_GREEN =     4;
    private static final byte BACKLIGHT_PINK =      2;
    private static final byte BACKLIGHT_WHITE =     3;
    private static final byte BACKLIGHT_EMEGREEN =  1;


}
