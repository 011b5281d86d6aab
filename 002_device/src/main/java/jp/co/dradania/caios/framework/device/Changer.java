/*
 * Drives a change-dispensing unit over a SerialCom link: open() connects and sets SerComFlag, the
 * command methods return -3 until then, and close() clears it again. Each command goes through
 * sendChanger. sendChanger builds a framed request in setChangerCommand (0x02, 0x11, command
 * bytes, 0x03, XOR check byte), writes it, then polls in recvChanger until either a one-byte
 * status or a full 0x10-prefixed framed reply arrives. chkChangerResponse validates the reply data
 * and copies it raw into the caller's byte array, and the int[] overloads then parse its
 * three-digit ASCII fields. LogFlag, set by setLog, makes the steps append to a log file.
 */
package jp.co.dradania.caios.framework.device;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class Changer {
	public static final int CHANGER_REJECT_ERROR = 2;
	public static final int CHANGER_REJECT_ON = 1;
	public static final int CHANGER_REJECT_OFF = 0;
	public static final int CHANGER_UNIT_PON_CON = 1;
	public static final int CHANGER_UNIT_POFF_CON = 2;
	public static final int CHANGER_UNIT_PON_COFF = 3;
	public static final int CHANGER_UNIT_POFF_COFF = 4;
	public static final int CHANGER_LOG_ON = 1;
	public static final int CHANGER_LOG_OFF = 2;

	public static final int CHANGER_COUNT_START = 1;
	public static final int CHANGER_COUNT_END = 2;
	public static final int CHANGER_COUNT_CANCEL = 3;
	public static final int CHANGER_COUNT_STOP = 4;

	public static final int CHANGER_CMD_GETSTATUS = 1;
	public static final int CHANGER_CMD_SETCOUNTMODE = 2;
	public static final int CHANGER_CMD_READCOUNT = 3;
	public static final int CHANGER_CMD_SETPAYMENT = 4;
	public static final int CHANGER_CMD_READCHANGER = 5;
	public static final int CHANGER_CMD_SETUNITMODE = 6;

	/**
	 * Payload byte counts: STATUS, COUNT and CHANGER are the raw data lengths copied out of a
	 * reply. The CHKNUM values are how many leading payload bytes must be ASCII digits, and the
	 * APL values are the int[] sizes the parsing overloads need. HEADEND is the six framing bytes
	 * around a reply's payload.
	 */
	public static final int CHANGER_LEN_STATUS = 51;
	public static final int CHANGER_LEN_COUNT = 35;
	public static final int CHANGER_LEN_COUNT_CHKNUM = 30;
	public static final int CHANGER_LEN_COUNT_APL = 13;
	public static final int CHANGER_LEN_CHANGER = 70;
	public static final int CHANGER_LEN_CHANGER_CHKNUM = 42;
	public static final int CHANGER_LEN_CHANGER_APL = 10;
	public static final int CHANGER_LEN_PAYMENT = 5;
	public static final int CHANGER_LEN_HEADEND = 6;
	public static final int CHANGER_MAX_PAYMENT = 100000;

	/**
	 * Negative results from chk1byteResponse for each one-byte reply other than 0x06, which means
	 * success; FORMAT also covers any malformed framed reply.
	 */
	public static final int CHANGER_STAT_BEL = -27;
	public static final int CHANGER_STAT_BS = -23;
	public static final int CHANGER_STAT_LF = -22;
	public static final int CHANGER_STAT_EM = -21;
	public static final int CHANGER_STAT_ETB = -20;
	public static final int CHANGER_STAT_CAN = -25;
	public static final int CHANGER_STAT_SUB = -24;
	public static final int CHANGER_STAT_NAK = -26;
	public static final int CHANGER_STAT_DC3 = -28;
	public static final int CHANGER_STAT_DC4 = -29;
	public static final int CHANGER_STAT_FORMAT = -30;

	private SerialCom SerCom;
	/**
	 * Set to 1 once open() has connected; each command method checks it before touching SerCom.
	 */
	private int SerComFlag;
	/**
	 * A value of 1 turns on file logging; chginit resets it to 0, so every open or close leaves
	 * logging off.
	 */
	private int LogFlag;

	public Changer() {
		chginit();
	}

	private int chginit() {
		SerComFlag = 0;
		LogFlag = 0;
		return 0;
	}

	public int open(int comno, int mode, String hostname) {
		int response;
		boolean result;

		SerCom = new SerialCom();
		response = SerCom.open(comno, mode, hostname);
		if (response != 0) {
			chginit();
			return response;
		}

		// On a false result the port is closed again and -3 is returned, the same code the other
		// methods use for "not open".
		result = SerCom.connectCom(3, 8, 1, 0, 0);
		if (result != true) {
			SerCom.close();
			chginit();
			return -3;
		}
		SerComFlag = 1;

		return response;
	}

	/**
	 * If disconnect fails, -2 is returned without clearing state, so the object still counts as
	 * open; only a zero result from SerCom.close() resets the flags.
	 */
	public int close() {
		boolean result;
		int response;

		if (SerComFlag == 0) {
			return -3;
		}

		result = SerCom.disconnectCom();
		if (result != true) {
			return -2;
		}

		response = SerCom.close();
		if (response == 0) {
			chginit();
		}

		return response;
	}

	/**
	 * Reports true only while open and only when getControl() returns a non-negative value with
	 * the bit of mask 2 set; a negative control value reads as disconnected.
	 */
	public boolean checkConnect() {
		int control;
		boolean ret = false;

		if(SerComFlag != 0) {
			control = SerCom.getControl();
			if (control >= 0) {
				if ((control & 2) == 2) {
					ret = true;
				}
			}
		}

		return ret;
	}

	/**
	 * On success the 51 raw payload bytes of the status reply land in data[0..50]; a shorter array
	 * gets -1 before anything is sent.
	 */
	public int getStatus(byte[] data) {
		int response;

		if (SerComFlag == 0) {
			return -3;
		}

		if (data.length < CHANGER_LEN_STATUS) {
			return -1;
		}

		response = sendChanger(CHANGER_CMD_GETSTATUS, 0, data);

		return response;
	}
	
	/**
	 * An unknown mode returns -1 without sending anything.
	 */
	public int setCountMode(int mode) {
		int response;

		if (SerComFlag == 0) {
			return -3;
		}

		switch(mode) {
		case CHANGER_COUNT_START:
		case CHANGER_COUNT_END:
		case CHANGER_COUNT_CANCEL:
		case CHANGER_COUNT_STOP:
			response = sendChanger(CHANGER_CMD_SETCOUNTMODE, mode, null);
			break;
		default:
			response = -1;
			break;
		}

		return response;
	}
	
	/**
	 * Reads into a private 35-byte buffer and parses it with chgreadCount; on any nonzero result
	 * the whole caller array is zeroed.
	 */
	public int readCount(int[] data) {
		int response;

		if (SerComFlag == 0) {
			return -3;
		}

		if (data.length < CHANGER_LEN_COUNT_APL) {
			return -1;
		}

		byte[] bytedata = new byte[CHANGER_LEN_COUNT];

		response = sendChanger(CHANGER_CMD_READCOUNT, 0, bytedata);
		if(response == 0) {
			chgreadCount(bytedata, data);
		} else {
			Arrays.fill(data, 0);
		}

		return response;
	}

	/**
	 * Raw variant: the 35 payload bytes land in data unparsed.
	 */
	public int readCount(byte[] data) {
		int response;

		if (SerComFlag == 0) {
			return -3;
		}

		if (data.length < CHANGER_LEN_COUNT) {
			return -1;
		}

		response = sendChanger(CHANGER_CMD_READCOUNT, 0, data);

		return response;
	}

	/**
	 * Encodes the amount as five zero-padded ASCII digits via chgByte, e.g. 1500 becomes "01500";
	 * 100000 and above would need six digits, so they are rejected.
	 */
	public int setPayment(int data) {
		int response;
		byte[] bytedata;
		boolean ret;

		if (SerComFlag == 0) {
			return -3;
		}

		if (data >= CHANGER_MAX_PAYMENT) {
			return -1;
		}

		bytedata = new byte[CHANGER_LEN_PAYMENT];
		ret = chgByte(data, bytedata, CHANGER_LEN_PAYMENT);
		if (ret == true) {
			response = sendChanger(CHANGER_CMD_SETPAYMENT, 0, bytedata);
		} else {
			response = -1;
		}

		return response;
	}

	/**
	 * The caller supplies the five ASCII digits directly; only the first five bytes are checked
	 * and sent.
	 */
	public int setPayment(byte[] data) {
		int response;

		if (SerComFlag == 0) {
			return -3;
		}

		if (data.length < CHANGER_LEN_PAYMENT) {
			return -1;
		}

		if (chkNum(data, 0, CHANGER_LEN_PAYMENT) != true) {
			return -1;
		}

		response = sendChanger(CHANGER_CMD_SETPAYMENT, 0, data);

		return response;
	}
	
	/**
	 * Same pattern as readCount(int[]): a private 70-byte buffer is parsed by chgreadChanger into
	 * ten values, or data is zeroed on failure.
	 */
	public int readChanger(int[] data) {
		int response;

		if (SerComFlag == 0) {
			return -3;
		}

		if (data.length < CHANGER_LEN_CHANGER_APL) {
			return -1;
		}

		byte[] bytedata = new byte[CHANGER_LEN_CHANGER];
		response = sendChanger(CHANGER_CMD_READCHANGER, 0, bytedata);
		if(response == 0) {
			chgreadChanger(bytedata, data);
		} else {
			Arrays.fill(data, 0);
		}

		return response;
	}

	public int readChanger(byte[] data) {
		int response;

		if (SerComFlag == 0) {
			return -3;
		}

		if (data.length < CHANGER_LEN_CHANGER) {
			return -1;
		}

		response = sendChanger(CHANGER_CMD_READCHANGER, 0, data);

		return response;
	}
	
	/**
	 * Only toggles LogFlag and sends nothing to the device, yet it still requires an open port.
	 */
	public int setLog(int mode) {
		int response;

		if (SerComFlag == 0) {
			return -3;
		}
		
		response = 0;
		switch (mode) {
		case CHANGER_LOG_ON:
			LogFlag = 1;
			break;
		case CHANGER_LOG_OFF:
			LogFlag = 0;
			break;
		default:
			response = -1;
			break;
		}
		return response;
	}

	public int setUnitMode(int mode) {
		int response;

		if (SerComFlag == 0) {
			return -3;
		}

		switch (mode) {
		case CHANGER_UNIT_PON_CON:
		case CHANGER_UNIT_POFF_CON:
		case CHANGER_UNIT_PON_COFF:
		case CHANGER_UNIT_POFF_COFF:
			response = sendChanger(CHANGER_CMD_SETUNITMODE, mode, null);
			break;
		default:
			response = -1;
			break;
		}
		
		return response;
	}

	/**
	 * Returns -3 when not open, -1 for an unknown command, -12 when the write or end status fails,
	 * -2 on any exception, and otherwise the result of recvChanger.
	 */
	public int sendChanger(int command, int mode, byte[] data) {
		int response;
		byte[] cmd;
		int len;

		try {
			if(SerComFlag == 0) {
				return -3;
			}

			// The longest frame built, SETPAYMENT, is 2 + 3 + 5 + 2 = 12 bytes.
			cmd = new byte[64];
			len = setChangerCommand(command, mode, cmd, data);
			if (len == 0) {
				return -1;
			}

			response = SerCom.writeData(cmd, len);
			if (response != 0) {
				log("  writeData Error(serial)!!!");
				return -12;
			}

			// A nonzero end status after the write is treated like a write failure.
			response = SerCom.getEndStatus();
			if (response != 0) {
				log("  getEndStatus Error(serial)!!!");
				return -12;
			}

			response = recvChanger(command, mode, data);
		} catch (Exception e) {
			// Any runtime failure, such as a data array too short for the reply copy, becomes -2.
			response = -2;
		}

		return response;
	}

	/**
	 * Parses payload bytes 0-29 as ten three-digit fields into data[0..9], e.g. "012" becomes 12.
	 * Bytes 33 and 34 become reject states in data[11] and data[12].
	 */
	private boolean chgreadCount(byte[] bytedata, int[] data) {
		chgIntArrange(bytedata, 0, 3, data, CHANGER_LEN_COUNT_APL - 3);
		data[CHANGER_LEN_COUNT_APL - 2] = setReject(bytedata[32 + 1]);
		data[CHANGER_LEN_COUNT_APL - 1] = setReject(bytedata[32 + 2]);

		return true;
	}

	/**
	 * '1' maps to ON, '0' to OFF, and any other byte to ERROR.
	 */
	private int setReject(byte data) {
		int ret;

		switch (data & 0xff) {
		case '1':
			ret = CHANGER_REJECT_ON;
			break;
		case '0':
			ret = CHANGER_REJECT_OFF;
			break;
		default:
			ret = CHANGER_REJECT_ERROR;
			break;
		}
		return ret;
	}

	/**
	 * Parses fourteen three-digit fields, then folds them into ten values. data[0..3] are sums of
	 * fields i and i + 4, e.g. fields 0 = 5 and 4 = 12 give data[0] = 17, and data[4..9] copy
	 * fields 8-13.
	 */
	private boolean chgreadChanger(byte[] bytedata, int[] data) {
		int[] tmp = new int[CHANGER_LEN_CHANGER_APL + 4];
		int i;

		chgIntArrange(bytedata, 0, 3, tmp, CHANGER_LEN_CHANGER_APL + 4);

		for (i = 0; i < 4; i++) {
			data[i] = tmp[i] + tmp[i + 4];
		}
		for (i = 4; i < CHANGER_LEN_CHANGER_APL; i++) {
			data[i] = tmp[i + 4];
		}

		return true;
	}

	/**
	 * Field i starts at position + len * i; with len 3 and position 0, field 4 spans bytes 12-14.
	 */
	private boolean chgIntArrange(byte[] bytedata, int position, int len, int[] data, int cnt) {
		int i;

		for (i = 0; i < cnt; i++) {
			data[i] = chgInt(bytedata, len * i + position, len);
		}

		return true;
	}

	/**
	 * Decodes the slice with the platform default charset and parses it. A non-numeric or
	 * out-of-range slice yields 0 instead of throwing, so a result of 0 can mean either.
	 */
	private int chgInt(byte[] data, int position, int len) {
		String str;
		int num;

		num = 0;
		try {
			str = new String(data, position, len);
			num = Integer.parseInt(str);
		} catch (Exception e) {
			num = 0;
		}
		return num;
	}

	/**
	 * Writes each value as gradelen zero-padded digits back to back into bytedata. It stops with
	 * false at the first value not below max, leaving earlier fields already written.
	 */
	private boolean chgByteArrange(int[] data, byte[] bytedata, int gradelen, int datalen, int max) {
		boolean ret;
		byte[] tmp;
		int i;
		int pos;

		tmp = new byte[gradelen];
		pos = 0;
		for (i = 0; i < datalen; i++) {
			if (data[i] >= max) {
				return false;
			}
			ret = chgByte(data[i], tmp, gradelen);
			if (ret != true) {
				return false;
			}
			System.arraycopy(tmp, 0, bytedata, pos, gradelen);
			pos += gradelen;
		}

		return true;
	}

	/**
	 * Builds a format such as "%05d" for len 5, so 42 becomes "00042", and copies only the first
	 * len characters. It returns false only when bytedata is shorter than len.
	 */
	private boolean chgByte(int data, byte[] bytedata, int len) {
		String str;
		boolean ret;
		byte[] tmp;
		int i;

		ret = false;
		if (bytedata.length >= len) {
			str = String.format(String.format("%%0%dd", len), data);
			tmp = str.getBytes();
			for (i = 0; i < len; i++) {
				bytedata[i] = tmp[i];
			}
			ret = true;
		}

		return ret;
	}

	/**
	 * Returns the full frame length, or 0 for an unknown command so sendChanger can reject it
	 * before writing.
	 */
	private int setChangerCommand(int command, int mode, byte[] cmd, byte[] data) {
		int i;
		int len;

		i = 0;
		cmd[i++] = 0x02; /* STX */
		cmd[i++] = 0x11;
		switch (command) {
		case CHANGER_CMD_GETSTATUS: /* ステータス読み込み */
			cmd[i++] = 'H'; /* コマンド種別 */
			cmd[i++] = '0'; /* 処理1 */
			cmd[i++] = '0'; /* 処理2 */
			break;
		case CHANGER_CMD_SETCOUNTMODE: /* カウントモード設定 */
			switch (mode) {
			case CHANGER_COUNT_START:
				cmd[i++] = 'F'; /* コマンド種別 */
				cmd[i++] = '0'; /* 処理1 */
				cmd[i++] = '4'; /* 処理2 */
				cmd[i++] = '5'; /* 処理3 */
				cmd[i++] = '0'; /* 処理4 */
				cmd[i++] = '0'; /* 処理5 */
				cmd[i++] = '0'; /* 処理6 */
				break;
			case CHANGER_COUNT_END:
			case CHANGER_COUNT_CANCEL:
			case CHANGER_COUNT_STOP:
				cmd[i++] = 'I'; /* コマンド種別 */
				cmd[i++] = '0'; /* 処理1 */
				cmd[i++] = '2'; /* 処理2 */
				cmd[i++] = '>'; /* 処理3 */
				switch (mode) {
				case CHANGER_COUNT_END:
					cmd[i++] = '>'; /* 処理4 */
					break;
				case CHANGER_COUNT_CANCEL:
					cmd[i++] = '='; /* 処理4 */
					break;
				case CHANGER_COUNT_STOP:
					cmd[i++] = '<'; /* 処理4 */
					break;
				default:
					break;
				}
				break;
			case -1:
			default:
				/* コマンド種別・処理1・処理2は空のまま */
				i += 3;
				break;
			}
			break;
		case CHANGER_CMD_READCOUNT: /* カウントデータ要求 */
			cmd[i++] = 'o'; /* コマンド種別 */
			cmd[i++] = '0'; /* 処理1 */
			cmd[i++] = '0'; /* 処理2 */
			break;
		case CHANGER_CMD_SETPAYMENT: /* 支払い要求 */
			cmd[i++] = '!'; /* コマンド種別 */
			cmd[i++] = '0'; /* 処理1 */
			cmd[i++] = '5'; /* 処理2 */
			for (len=0; len < CHANGER_LEN_PAYMENT; len++) {
				cmd[i++] = data[len];
			}
			break;
		case CHANGER_CMD_READCHANGER: /* 釣り銭データ要求 */
			cmd[i++] = '"'; /* コマンド種別 */
			cmd[i++] = '0'; /* 処理1 */
			cmd[i++] = '0'; /* 処理2 */
			break;
		case CHANGER_CMD_SETUNITMODE: /* ユニットモード設定 */
			cmd[i++] = 'b'; /* コマンド種別 */
			cmd[i++] = '0'; /* 処理1 */
			cmd[i++] = '2'; /* 処理2 */
			switch (mode) {
			case CHANGER_UNIT_PON_CON:
				cmd[i++] = '0'; /* 処理3 */
				cmd[i++] = '0'; /* 処理4 */
				break;
			case CHANGER_UNIT_POFF_CON:
				cmd[i++] = '1'; /* 処理3 */
				cmd[i++] = '0'; /* 処理4 */
				break;
			case CHANGER_UNIT_PON_COFF:
				cmd[i++] = '0'; /* 処理3 */
				cmd[i++] = '1'; /* 処理4 */
				break;
			case CHANGER_UNIT_POFF_COFF:
				cmd[i++] = '1'; /* 処理3 */
				cmd[i++] = '1'; /* 処理4 */
				break;
			case -1:
			default:
				break;
			}
			break;
		default:
			return 0;
		}

		// Here i is the index just past the last command byte; ETX goes at i and the check byte at
		// i + 1, so the length is i + 2. For GETSTATUS, 0x02, 0x11, 'H', '0', '0' gives i = 5 and
		// len = 7.
		len = i + 2;

		cmd[i++] = 0x03; /* ETX */
		// The check byte XORs cmd[1] through the ETX, leaving out the leading 0x02 and its own
		// slot at len - 1.
		cmd[i] = getBCC(cmd, 1, len); /* BCC */

		// Dumps every frame byte in hex, including the check byte.
		if (LogFlag == 1) {
			String str;

			str = String.format("Command:len=%d data=", len);
			for (i = 0; i < len; i++) {
				str += String.format("%02x ", cmd[i]);
			}

			log(str);
		}

		return len;
	}

	/**
	 * XORs data[pos] through data[len - 2]; len is the frame length, so the last byte, where the
	 * check byte lives, is excluded.
	 */
	private byte getBCC(byte[] data, int pos, int len) {
		byte bcc;
		int i;

		bcc = 0x00;
		for (i = pos; i < len - 1; i++) {
			bcc = (byte) (data[i] ^ bcc);
		}

		return bcc;
	}

	/**
	 * Polls readData up to getResponseTimeout times, sleeping 50 ms after each poll, and appends
	 * chunks to res until chkRecvEnd reports the reply complete. A negative read ends with -12,
	 * zero just waits another round, and running out of rounds gives -6.
	 */
	private int recvChanger(int command, int mode, byte[] data) {
		int i;
		int pos;
		int recvlen;
		int totallen;
		int num;
		byte[] res;
		byte[] com;

		res = new byte[128];
		com = new byte[1300];

		totallen = getResponseLength(command);
		num = getResponseTimeout(command, mode);
		pos = 0;
		for (i = 0; i < num; i++) {
			recvlen = SerCom.readData(com);
			if (recvlen > 0) {
				// Bytes beyond the expected length are dropped, which also keeps res within its
				// 128 bytes, since the longest expected reply is 70 + 6 = 76.
				if (recvlen > totallen - pos) {
					recvlen = totallen - pos;
				}
				System.arraycopy(com, 0, res, pos, recvlen);
				pos += recvlen;
				// A one-byte expected reply goes straight to chk1byteResponse. For framed replies,
				// chkChangerResponse itself falls back to the one-byte table when the first byte
				// is not 0x10.
				if (chkRecvEnd(command, res, pos, totallen) == true) {
					return (totallen == 1) ? chk1byteResponse(command, res[0]) :
						   chkChangerResponse(command, res, pos, totallen, data);
				}
			} else if (recvlen != 0) {
				return -12;
			}
			sleep(50);
		}
		if (LogFlag == 1) {
			log("  Response Error(timeout)!!!");
		}
		return -6;
	}

	/**
	 * Framed replies are payload plus six framing bytes, e.g. status 51 + 6 = 57; commands
	 * answered by a single status byte expect 1.
	 */
	private int getResponseLength(int command) {
		int totallen;

		switch (command) {
		case CHANGER_CMD_GETSTATUS:
			totallen = CHANGER_LEN_STATUS + CHANGER_LEN_HEADEND;
			break;
		case CHANGER_CMD_READCOUNT:
			totallen = CHANGER_LEN_COUNT + CHANGER_LEN_HEADEND;
			break;
		case CHANGER_CMD_READCHANGER:
			totallen = CHANGER_LEN_CHANGER + CHANGER_LEN_HEADEND;
			break;
		case CHANGER_CMD_SETCOUNTMODE:
		case CHANGER_CMD_SETPAYMENT:
		case CHANGER_CMD_SETUNITMODE:
		default:
			totallen = 1;
			break;
		}
		return totallen;
	}

	/**
	 * Converts a millisecond budget into poll rounds at 50 ms each. 60000 gives 1200 rounds for
	 * payment and for count end, cancel or stop, and 1000 gives 20 for the rest. Time spent inside
	 * readData is not counted, so the real wait can be longer.
	 */
	private int getResponseTimeout(int command, int mode) {
		int num;

		switch (command) {
		case CHANGER_CMD_SETPAYMENT:
			num = 60000;
			break;
		case CHANGER_CMD_SETCOUNTMODE:
			switch (mode) {
			case CHANGER_COUNT_END:
			case CHANGER_COUNT_CANCEL:
			case CHANGER_COUNT_STOP:
				num = 60000;
				break;
			case CHANGER_COUNT_START:
			default:
				num = 1000;
				break;
			}
			break;
		case CHANGER_CMD_READCHANGER:
		case CHANGER_CMD_GETSTATUS:
		case CHANGER_CMD_READCOUNT:
		case CHANGER_CMD_SETUNITMODE:
		default:
			num = 1000;
			break;
		}
		return num / 50;
	}

	/**
	 * The reply is complete once the expected byte count has arrived, or at once if the first byte
	 * is not 0x10, since only 0x10 starts a framed reply.
	 */
	private boolean chkRecvEnd(int command, byte[] res, int recvlen, int totallen) {
		if (recvlen >= totallen) {
			return true;
		} else {
			if ((res[0] & 0xff) != 0x10) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Any byte not listed, including 0x10, becomes CHANGER_STAT_FORMAT.
	 */
	private int chk1byteResponse(int command, byte res) {
		int response;

		switch (res & 0xff) {
		case 0x06: 
			response = 0;
			break;
		case 0x07: /* BEL */
			response = CHANGER_STAT_BEL;
			break;
		case 0x08: /* BS */
			response = CHANGER_STAT_BS;
			break;
		case 0x0a: /* LF */
			response = CHANGER_STAT_LF;
			break;
		case 0x19: /* EM */
			response = CHANGER_STAT_EM;
			break;
		case 0x17: /* ETB */
			response = CHANGER_STAT_ETB;
			break;
		case 0x18: /* CAN */
			response = CHANGER_STAT_CAN;
			break;
		case 0x1a: /* SUB */
			response = CHANGER_STAT_SUB;
			break;
		case 0x15: /* NAK */
			response = CHANGER_STAT_NAK;
			break;
		case 0x13: /* DC3 */
			response = CHANGER_STAT_DC3;
			break;
		case 0x14: /* DC4 */
			response = CHANGER_STAT_DC4;
			break;
		default:
			response = CHANGER_STAT_FORMAT;
			break;
		}

		if (LogFlag == 1) {
			String str = String.format("  1byte Response:response=%d", response);
			log(str);
		}
		return response;
	}

	/**
	 * Expects 0x10, 0x02, two ASCII response codes, payload, 0x03 and the check byte. It checks
	 * length, check byte, STX, ETX and the command's response codes in that order, returning
	 * CHANGER_STAT_FORMAT at the first mismatch.
	 */
	private int chkChangerResponse(int command, byte[] res, int recvlen, int totallen,
								   byte[] data) {
		int response;
		byte bcc;
		int tmp;
		int len;
		int i;

		response = CHANGER_STAT_FORMAT;
		if ((res[0] & 0xff) == 0x10) {
			if (recvlen < totallen) {
				if (LogFlag == 1) {
					String str = String.format("  Response Error(len)!!!:recvlen=%d, totallen=%d",
											   recvlen, totallen);
					log(str);
				}
				return response;
			}

			// The reply check byte covers res[2] through the ETX, so it starts after both 0x10 and
			// STX.
			bcc = getBCC(res, 2, recvlen);
			tmp = bcc & 0xff;
			if ((res[recvlen - 1] & 0xff) != tmp) {
				if (LogFlag == 1) {
					String str = String.format("  Response Error(bcc)!!!:bcc=%02x", tmp);
					log(str);
				}
				return response;
			}

			tmp = res[1] & 0xff; /* STX */
			if (tmp != 0x02) {
				if (LogFlag == 1) {
					String str = String.format("  Response Error(STX)!!!:data=%02x", tmp);
					log(str);
				}
				return response;
			}

			tmp = res[recvlen - 2] & 0xff; /* ETX */
			if (tmp != 0x03) {
				if (LogFlag == 1) {
					String str = String.format("  Response Error(ETX)!!!:data=%02x", tmp);
					log(str);
				}
				return response;
			}

			switch (command) {
			case CHANGER_CMD_GETSTATUS: /* ステータス読み込み */
				tmp = res[2] & 0xff; /* 応答コード1 "3" */
				if (tmp != '3') {
					if (LogFlag == 1) {
						String str = String.format("  Response Error(33H)!!!:data=%02x", tmp);
						log(str);
					}
					return response;
				}
				tmp = res[3] & 0xff; /* 応答コード2 "3" */
				if (tmp != '3') {
					if (LogFlag == 1) {
						String str = String.format("  Response Error(33H)!!!:data=%02x", tmp);
						log(str);
					}
					return response;
				}
				len = CHANGER_LEN_STATUS;
				break;
			case CHANGER_CMD_READCOUNT: /* カウントデータ要求 */
				tmp = res[2] & 0xff; /* 応答コード1 "2" */
				if (tmp != '2') {
					if (LogFlag == 1) {
						String str = String.format("  Response Error(32H)!!!:data=%02x", tmp);
						log(str);
					}
					return response;
				}
				tmp = res[3] & 0xff; /* 応答コード2 "3" */
				if (tmp != '3') {
					if (LogFlag == 1) {
						String str = String.format("  Response Error(33H)!!!:data=%02x", tmp);
						log(str);
					}
					return response;
				}
				len = CHANGER_LEN_COUNT;
				// Only the first 30 payload bytes, the ten three-digit count fields, must be
				// digits; the trailing five bytes, which include the reject flags, are not
				// checked.
				if (chkNum(res, 2+2, CHANGER_LEN_COUNT_CHKNUM) != true) {
					if (LogFlag == 1) {
						String str = String.format("  Response Error:chkNum()!!!:len=%d", len);
						log(str);
					}
					return response;
				}
				break;
			case CHANGER_CMD_READCHANGER: /* 釣り銭データ要求 */
				tmp = res[2] & 0xff; /* 応答コード1 "4" */
				if (tmp != '4') {
					if (LogFlag == 1) {
						String str = String.format("  Response Error(34H)!!!:data=%02x", tmp);
						log(str);
					}
					return response;
				}
				tmp = res[3] & 0xff; /* 応答コード2 "6" */
				if (tmp != '6') {
					if (LogFlag == 1) {
						String str = String.format("  Response Error(36H)!!!:data=%02x", tmp);
						log(str);
					}
					return response;
				}
				len = CHANGER_LEN_CHANGER;
				// 42 bytes are the fourteen three-digit fields that chgreadChanger parses.
				if (chkNum(res, 2+2, CHANGER_LEN_CHANGER_CHKNUM) != true) {
					if (LogFlag == 1) {
						String str = String.format("  Response Error:chkNum()!!!:len=%d", len);
						log(str);
					}
					return response;
				}
				break;
			case CHANGER_CMD_SETCOUNTMODE: /* カウントモード設定 */
			case CHANGER_CMD_SETPAYMENT: /* 支払い要求 */
			case CHANGER_CMD_SETUNITMODE: /* ユニットモード設定 */
			default:
				// These commands are answered by one byte, so a framed reply to them counts as a
				// format error.
				return response;
			}

			/* 応答コードより後のデータをdataに格納 */
			for (i = 0; i < len; i++) {
				// The payload starts after 0x10, STX and the two response codes, hence offset 4.
				data[i] = res[i+2+2];
			}
			response = 0;

			if (LogFlag == 1) {
				String str = String.format("  Response SUCCESS:len=%d data=", len);
				for (i = 0; i < len; i++) {
					str += String.format("%02x ", data[i]);
				}

				log(str);
			}
		} else {
			// A reply not starting with 0x10 is decoded as a one-byte status.
			response = chk1byteResponse(command, res[0]);
		}
		return response;
	}

	/**
	 * True when every byte in data[pos .. pos + len - 1] is an ASCII digit; a len of 0 returns
	 * true.
	 */
	private boolean chkNum(byte[] data, int pos, int len) {
		boolean ret;
		int num;
		int i;

		ret = true;
		for (i = pos; i < len + pos; i++) {
			num = data[i] & 0xff;
			if (num > '9' || num < '0') {
				return false;
			}
		}

		return ret;
	}

	/**
	 * Writes the current Asia/Tokyo time as 14 ASCII digits: the year as 4, then month, day, hour,
	 * minute and second as 2 each. cmd needs room for pos + 14 bytes.
	 */
	private boolean setTime(byte[] cmd, int pos) {
		String str;
		byte[] tmp;
		int year;
		int month;
		int day;
		int hour;
		int minute;
		int second;
		int i;
		Calendar cl;

		cl = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
		cl.setTime(new Date());
		year = cl.get(Calendar.YEAR);
		month = cl.get(Calendar.MONTH) + 1;
		day = cl.get(Calendar.DAY_OF_MONTH);
		hour = cl.get(Calendar.HOUR_OF_DAY);
		minute = cl.get(Calendar.MINUTE);
		second = cl.get(Calendar.SECOND);

		str = String.format("%04d%02d%02d%02d%02d%02d", year, month, day, hour, minute, second);
		tmp = str.getBytes();
		for (i = 0; i < 4 + 2 + 2 + 2 + 2 + 2; i++) {
			cmd[pos + i] = tmp[i];
		}

		if (LogFlag == 1) {
			str = String.format("  日時：%d年%d月%d日%d時%d分%d秒",
								year, month, day, hour, minute, second);
			log(str);
		}
		return true;
	}

	/**
	 * Each line is prefixed with a 14-digit Asia/Tokyo timestamp and a colon; nothing is written
	 * unless LogFlag is 1.
	 */
	private void log(String msg) {
		File file;
		PrintStream ps;
		FileOutputStream fos;

		if (LogFlag == 1) {
			file = new File("/mnt/sdcard", "changer.log");
			try {
				String str;
				Calendar cl;
				int year;
				int month;
				int day;
				int hour;
				int minute;
				int second;

				cl = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
				cl.setTime(new Date());
				year = cl.get(Calendar.YEAR);
				month = cl.get(Calendar.MONTH) + 1;
				day = cl.get(Calendar.DAY_OF_MONTH);
				hour = cl.get(Calendar.HOUR_OF_DAY);
				minute = cl.get(Calendar.MINUTE);
				second = cl.get(Calendar.SECOND);
				str = String.format("%04d%02d%02d%02d%02d%02d:",
									year, month, day, hour, minute, second);
				str += msg;

				// Append mode keeps earlier lines, and the file is reopened and closed for each
				// message.
				fos = new FileOutputStream(file, true);
				ps = new PrintStream(fos);
				ps.println(str);

				ps.close();
				fos.close();
			} catch(Exception e) {
				// Write failures are only printed and never reach the caller.
				e.printStackTrace();
			}
		}
	}

	private void sleep(long msec) {
		try {
			Thread.sleep(msec);
		} catch (InterruptedException ex) {
			// passed on, so that the next read fails and the wait ends
			Thread.currentThread().interrupt();
		}
	}
}
