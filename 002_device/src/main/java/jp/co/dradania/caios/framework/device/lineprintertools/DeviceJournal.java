/*
 * Buffers print lines in memory between open and close, then on close assembles one journal record
 * and inserts it through the journal content provider under a file name built from prefix, name
 * and suffix. A non-null mFileName marks the open state: write needs it, while readAll,
 * getInputStream and delete refuse to work during it. The line ending (CR LF or LF only) is chosen
 * at open by asking the converter, and write and close both use it. Static helpers list stored
 * journals from the provider or from external storage and find the newest one that holds print
 * data. They also copy or write journals to external storage, keeping one .bak backup.
 */
package jp.co.dradania.caios.framework.device.lineprintertools;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Journalデバイス管理クラス
 *
 */
public class DeviceJournal extends LinePrinterDeviceBase {

	/** JournalProviderのURI */
	private static final String PROVIDER = "jp.co.dradania.caios.framework.database.journalprovider";

	/** UTF-8 */
	private static final String CHARSETNAME = "UTF-8";

	/** ファイル名のパターン */
	private static final String FILEPATTERN = "^[0-9a-zA-Z_\\-]+$";

	/** 改行コード CR(OD) */
	private static final byte CR = 0x0D;

	/** 改行コード LF(OA) */
	private static final byte LF = 0x0A;

	/** 帳票名 */
	private String mName = null;

	/** 帳票ファイル名の頭文字 */
	private String mFilePrefix = "";

	/** 帳票ファイル名の拡張子 */
	private String mFileSuffix = "";

	/** 帳票ファイル保存サブフォルダ */
	private String mSubFolder = "";

	/** 帳票ファイル名 */
	private String mFileName = null;

	/** ヘッダ情報 */
	private TreeMap<String, String> mHeaderData = null;

	/** ユーザ定義ヘッダ情報 */
	private List<String> mUserData = null;

	/** 印字情報 */
	private ArrayList<byte[]> mWriteData = null;

	/** SDカードモード */
	private boolean isSd = false;

	/** 改行コードの種類 */
	private boolean isCRLF;

	/** コンテントプロバイダー */
	private ContentResolver mContentResolver = null;

	/**
	 * コンストラクタ
	 * @param cr コンテントリゾルバ
	 * @param name 帳票名
	 */
	public DeviceJournal(ContentResolver cr, String name) {
		// Header entries go into a TreeMap, so close emits them sorted by key. The user list
		// starts empty so close can iterate it before setUserData is ever called.
		super();
		mContentResolver = cr;
		mName = name;
		mHeaderData = new TreeMap<String, String>();
		mUserData = new ArrayList<String>();
	}

	/**
	 * SDカードモード指定
	 */
	public void setSdMode() {
		// Only readAll, getInputStream and delete consult this flag; open and close always store
		// through the content provider.
		isSd = true;
	}

	/* (非 Javadoc)
	 * @see jp.co.dradania.caios.framework.device.lineprintertools.LinePrinterDeviceBase#open()
	 */
	@Override
	public int open() {
		// 100 means success. 101 is returned both when already open and when the name is rejected,
		// and state is left unchanged in both cases.
		int ans = 100;
		if (mFileName != null) {
			// 既にopen済みの場合
			ans = 101;
		}
		else {
			// Example: prefix "J", name "0001", suffix "txt" gives "J0001.txt". An empty name, or
			// any part holding characters other than letters, digits, underscore or hyphen, gives
			// an empty string.
			String fName = makeFileName(mName, mFilePrefix, mFileSuffix);
			if (fName.length() == 0) {
				// 帳票名が異常
				ans = 101;
			}
			else {
				// 開くファイル名をセット
				mFileName = fName;
				// 印字情報配列を準備
				mWriteData = new ArrayList<byte[]>();

				// 改行コードの種類(CR+LF/LF)を設定します
				isCRLF = true;
				// The converter's CR/LF output for an empty list reveals the line ending. If its
				// first chunk is a single byte, lines end in LF only; otherwise CR LF is kept.
				List<byte[]> dmy = new ArrayList<byte[]>();
				dmy = getConverter().printCrLf(dmy);
				// If the converter returns no chunk at all, the CR LF default stays in force.
				if (dmy.size() > 0) {
					if (dmy.get(0).length == 1) {
						// LF
						isCRLF = false;
					}
				}
			}
		}
		return ans;
	}

	/* (非 Javadoc)
	 * @see jp.co.dradania.caios.framework.device.lineprintertools.LinePrinterDeviceBase#close()
	 */
	@Override
	public int close() {
		// Closing a device that was never opened returns 102 and stores nothing.
		int ans = 100;
		if (mFileName == null) {
			// openされていない場合
			ans = 102;
		}
		else {
			// The record is built in this order: an S line, one H line per header entry, one U
			// line per non-empty user entry, one B-prefixed chunk per buffered write, then an E
			// line. With LF endings, header FROM=1 and one write of "ABC", the bytes are
			// S\nHFROM=1\nBABC\nE\n.
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			try {
				// ヘッダ出力
				bao.write('S');
				if (isCRLF) bao.write(CR);
				bao.write(LF);
				// 帳票ヘッダを出力
				for (Map.Entry<String, String> me : mHeaderData.entrySet()) {
					StringBuilder sb = new StringBuilder(32);
					sb.append("H");
					sb.append(me.getKey());
					sb.append("=");
					sb.append(me.getValue());
					if (isCRLF) sb.append("\r");
					sb.append("\n");
					bao.write(sb.toString().getBytes(CHARSETNAME));
				}
				// ユーザー定義情報を出力
				for (String m : mUserData) {
					// Empty user strings are skipped so no bare U line is emitted.
					if (m.length() > 0) {
						StringBuilder sb = new StringBuilder(32);
						sb.append("U");
						sb.append(m);
						if (isCRLF) sb.append("\r");
						sb.append("\n");
						bao.write(sb.toString().getBytes(CHARSETNAME));
					}
				}
				// 印字内容を出力
				for (byte[] b0 : mWriteData) {
					// Every chunk from write already ends in LF, so only the B marker is prepended
					// here.
					bao.write('B');
					bao.write(b0);
				}
				// フッタ出力
				bao.write('E');
				if (isCRLF) bao.write(CR);
				bao.write(LF);
			} catch (UnsupportedEncodingException e) {
				Log.e(this.getClass().getSimpleName(),
					"UnsupportedEncodingException");
				ans = 101;
			} catch (IOException e) {
				Log.e(this.getClass().getSimpleName(), "IOException write");
				ans = 101;
			}

			try {
				bao.flush();
			} catch (IOException e) {
				Log.e(this.getClass().getSimpleName(), "IOException flush");
				ans = 101;
			}

			// 印字データが存在すれば帳票データを保存
			if (ans == 100) {
				if (bao.size() > 0) {
					ContentValues cv = new ContentValues();
					cv.put("data", bao.toByteArray());
					try {
						Uri.Builder ub = new Uri.Builder();
						ub.scheme("content");
						ub.authority(PROVIDER);
						ub.path("/" + mFileName);
						Uri uri = ub.build();
						// Only an IllegalArgumentException from the resolver changes the result
						// here, to 101.
						mContentResolver.insert(uri, cv);
					} catch (IllegalArgumentException e) {
						// URIパスが不正の場合
						ans = 101;
					}
				}
			}
			try {
				bao.close();
				// Clearing the buffer makes later write calls throw until open creates a new one.
				mWriteData = null;
			} catch (IOException e) {
				Log.e(this.getClass().getSimpleName(),
					"IOException close");
				ans = 101;
			}
			// The file name is cleared even when an error code is returned, so a failed close
			// still leaves the device closed and able to reopen.
			mFileName = null;
		}
		return ans;
	}

	/* (非 Javadoc)
	 * @see jp.co.dradania.caios.framework.device.lineprintertools.LinePrinterDeviceBase#write(byte[])
	 */
	@Override
	public void write(byte[] data) throws IOException {
		// A null buffer means open has not run or close already has. This is reported as an
		// IOException rather than a status code.
		if (mWriteData == null) {
			Log.e(this.getClass().getSimpleName(), "The device is not open.");
			// openされていない、もしくは既にcloseされている場合はエラー
			throw new IOException();
		}
		// 引数が0バイトの場合は無視します。
		// 引数の終端が改行の場合は改行コードを追加しません。
		if (data.length > 0) {
			// Each accepted call becomes one buffered chunk that ends in LF, with CR before an
			// added LF in CR LF mode. Data longer than 2 bytes is kept and terminated unless its
			// last byte is already LF.
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			int DATALEN = data.length;
			// 引数のバイト数を判定します
			if (DATALEN > 2) {
				// 2バイトより大きい場合
				bao.write(data);
				// Example in CR LF mode: "ABC" becomes A B C CR LF, while "AB" followed by LF (3
				// bytes) is stored unchanged.
				if (data[DATALEN - 1] != LF) {
					// 印字内容の後ろに改行コードを追加します
					if (isCRLF) bao.write(CR);	// 0x0D
					bao.write(LF);	// 0x0A
				}
				mWriteData.add(bao.toByteArray());
			}
			else {
				// A 2-byte call starting with CR, such as a bare CR LF pair, is dropped. {'A', LF}
				// is kept as is, and {'A','B'} becomes A B CR LF in CR LF mode.
				if (DATALEN == 2) {
					// 引数が2バイトの場合(先頭が0x0Dの場合は無視)
					if (data[0] != CR) {
						bao.write(data);
						if (data[1] != LF) {
							if (isCRLF) bao.write(CR);
							bao.write(LF);
						}
						mWriteData.add(bao.toByteArray());
					}
				}
				else {
					// A lone LF byte is dropped, so single-byte blank lines add nothing. Any other
					// byte, e.g. 'X', becomes X CR LF or X LF.
					if (DATALEN == 1) {
						// データが1バイトの場合
						if (data[0] != LF) {
							bao.write(data);
							if (isCRLF) bao.write(CR);
							bao.write(LF);
							mWriteData.add(bao.toByteArray());
						}
					}
					else {
						// 1バイト未満の場合
						bao.write(data);
						if (isCRLF) bao.write(CR);
						bao.write(LF);
						mWriteData.add(bao.toByteArray());
					}
				}
			}
		}
	}

	/* (非 Javadoc)
	 * @see jp.co.dradania.caios.framework.device.lineprintertools.LinePrinterDeviceBase#getStatus()
	 */
	@Override
	public int getStatus() {
		// Status depends only on whether a name was given at construction: 102 for null, otherwise
		// 100. No provider or storage state is checked.
		if (mName == null) {
			// 帳票名が未設定
			return 102;
		}
		else {
			// 常に正常を返します
			return 100;
		}
	}

	/* (非 Javadoc)
	 * @see jp.co.dradania.caios.framework.device.lineprintertools.LinePrinterDeviceBase#getLineChars()
	 */
	@Override
	public int[] getLineChars() {
		return new int[]{0};
	}

	/* (非 Javadoc)
	 * @see jp.co.dradania.caios.framework.device.lineprintertools.LinePrinterDeviceBase#getConverter()
	 */
	@Override
	public LinePrinterConvertBase getConverter() {
		// Returns the stored converter when set. Otherwise a new UTF-8 ConvertJournal is built on
		// each call, and its check charset is chosen from the multibyte mode.
		LinePrinterConvertBase ans = mLinePrinterConvert;
		if (ans == null) {
			ConvertJournal tmp = new ConvertJournal(CHARSETNAME);
			// The mapping as coded: JIS kanji mode uses GB2312, BIG5 uses BIG5, Shift JIS uses
			// MS932, TIS620 uses TIS620, and any other mode uses ISO-8859-1.
			if(this.mMulticharMode == MultiCharMode.MULTICHARMODE_JISKANJI) {
				tmp.setCheckCharsetName("GB2312");
			}
			else if(this.mMulticharMode == MultiCharMode.MULTICHARMODE_BIG5) {
				tmp.setCheckCharsetName("BIG5");
			}
			else if(this.mMulticharMode == MultiCharMode.MULTICHARMODE_SHIFTJIS) {
				tmp.setCheckCharsetName("MS932");
			}
			else if(this.mMulticharMode == MultiCharMode.MULTICHARMODE_TIS620) {
				tmp.setCheckCharsetName("TIS620");
			}
			else {
				tmp.setCheckCharsetName("ISO-8859-1");
			}
			ans = tmp;
		}
		return ans;
	}

	/**
	 * 帳票ファイル削除
	 * @return 100:正常 / 101:異常 / 109:URI不正
	 */
	public int delete() {
		int ans = 100;
		if (mFileName != null) {
			// openされている
			return 101;
		}
		if (isSd) {
			// SDカードは削除できません
			return 101;
		}
		String fName = makeFileName(mName, mFilePrefix, mFileSuffix);
		if (fName.length() == 0) {
			// 帳票名が異常
			return 101;
		}
		Uri.Builder ub = new Uri.Builder();
		ub.scheme("content");
		ub.authority(PROVIDER);
		ub.path("/FILE/" + fName);
		Uri uri = ub.build();
		try {
			// A zero row count means the provider removed nothing and gives 101; 109 is kept for a
			// URI the resolver rejects.
			if (mContentResolver.delete(uri, null, null) == 0) {
				// ファイル名が存在しない
				ans = 101;
			}
		} catch (IllegalArgumentException e) {
			// URIが不正
			ans = 109;
		}
		return ans;
	}

	/**
	 * 帳票ファイル内の最終印字領域の内容を返します。
	 * ファイル存在しない、もしくは印字領域がない場合は印字領域に0バイトのJournalDataを返します。
	 * ファイルが存在し、印字領域が１つ以上存在する場合は最後のJournalDataを返します。
	 * @param cr コンテントリゾルバ
	 * @param filePrefix 先頭文字
	 * @param fileSuffix 拡張子
	 * @return JournalData
	 */
	public static JournalData getLastData(ContentResolver cr,
			String filePrefix, String fileSuffix) {
		JournalData ans;

		// getFileList returns bare names in ascending order, so the reverse walk tries the
		// greatest name first. For example, 0001, 0002, 0010 are read as 0010, 0002, 0001. The
		// first journal with any print data wins, and its cursor is moved to the last entry.
		String[] fList = getFileList(cr, filePrefix, fileSuffix);
		if (fList.length > 0) {
			// ファイルが存在する場合
			// 最終ファイルから読み込み
			for (int i = fList.length - 1; i >= 0; i--) {
				FileJournal jObj = new FileJournal(cr, fList[i]);
				jObj.setPrefix(filePrefix);
				jObj.setSuffix(fileSuffix);
				ans = jObj.readAll();
				if (ans.getCount() > 0) {
					// 印字データがあれば終了
					ans.moveToLast();
					return ans;
				}
			}
		}
		// ファイルが存在しない、もしくは印字データがない場合
		ans = new JournalData();
		return ans;
	}

	/**
	 * 帳票ファイル内の最終印字領域の内容を返します。
	 * ファイル存在しない、もしくは印字領域がない場合は印字領域に0バイトのJournalDataを返します。
	 * ファイルが存在し、印字領域が１つ以上存在する場合は最後のJournalDataを返します。
	 * @param cr コンテントリゾルバ
	 * @param filePrefix 先頭文字
	 * @param fileSuffix 拡張子
	 * @param subFolder SDカードフォルダ名
	 * @return JournalData
	 */
	public static JournalData getLastData(ContentResolver cr,
			String filePrefix, String fileSuffix, String subFolder) {
		JournalData ans;

		// Both lists are merged into one map keyed by bare name, where false means internal
		// storage. A name found in both places keeps its internal entry, because SD names are
		// added only when absent.
		String[] fil = getFileList(cr, filePrefix, fileSuffix);
		String[] fis = getFileListSd(cr, filePrefix, fileSuffix, subFolder);
		// キーがダブらないようにデータを固め、SDかをマークする
		HashMap<String, Boolean> m = new HashMap<String, Boolean>();
		for (int i = 0; i < fil.length; i++) {
			m.put(fil[i], false);
		}
		for (int i = 0; i < fis.length; i++) {
			if (m.containsKey(fis[i])) {
				// 内部データが存在
			}
			else {
				// SDデータのみ存在
				m.put(fis[i], true);
			}
		}
		// ファイル名の配列をListにし降順でソートします
		ArrayList<String> fl = new ArrayList<String>();
		fl.addAll(m.keySet());
		// DescComparator puts the greatest name first, matching the reverse walk of the
		// three-argument overload.
		Collections.sort(fl, new DescComparator());

		// デバイスを生成し、読み込みを実行します
		for (String s : fl) {
			FileJournal jObj = new FileJournal(cr, s);
			// The stored flag decides whether the reader for this name looks on external storage.
			if (m.get(s)) {
				// SD
				jObj.setSdMode();
			}
			jObj.setPrefix(filePrefix);
			jObj.setSuffix(fileSuffix);
			ans = jObj.readAll();
			if (ans.getCount() > 0) {
				// 印字データがあれば終了
				ans.moveToLast();
				return ans;
			}
		}
		// ファイルが存在しない、もしくは印字データがない場合
		ans = new JournalData();
		return ans;
	}

	/**
	 * データの降順比較用Comparator
	 * 例：
	 * ArrayList<String> fl = 配列
	 * Collections.sort(fl, new DescComparator());
	 */
	private static class DescComparator implements Comparator<String> {
		/**
		 * 文字列のソート(昇順)を行い、符号を逆転して処理
		 */
		@Override
		public int compare(String left, String right) {
			// Negating String.compareTo reverses natural order. "0002" against "0010" gives -1,
			// negated to 1, so "0010" sorts first.
			return (left.compareTo(right) * (-1));
		}
	}

	/**
	 * ファイル名を生成する
	 * 空でない引数が"^[0-9a-zA-Z_\-]+$"にマッチしない場合、または名称が空の場合は空の文字列を返す
	 * @param name 名称
	 * @param fileHead ファイル名の先頭文字
	 * @param fileTail 拡張子
	 * @return ファイル名
	 */
	protected static String makeFileName(String name, String fileHead,
			String fileTail) {
		// Prefix and suffix are checked only when non-empty. The name must be non-empty and use
		// the same characters, and the joined result is then matched against makePattern; any
		// failure leaves the empty string.
		String ans = "";
		// 先頭・拡張子のチェック
		if (fileHead.length() > 0) {
			Pattern p = Pattern.compile(FILEPATTERN);
			Matcher m = p.matcher(fileHead);
			if (!m.find()) {
				// 先頭文字が指定の文字列ではない場合は終了
				return ans;
			}
		}
		if (fileTail.length() > 0) {
			Pattern p = Pattern.compile(FILEPATTERN);
			Matcher m = p.matcher(fileTail);
			if (!m.find()) {
				// 拡張子が指定の文字列ではない場合は終了
				return ans;
			}
		}

		// 名称のチェック
		if (name.length() > 0) {
			Pattern p = Pattern.compile(FILEPATTERN);
			Matcher m = p.matcher(name);
			if (!m.find()) {
				// ファイル指定が誤っている場合は空の文字列を返す
			}
			else {
				// フル帳票名を生成
				StringBuilder fileName = new StringBuilder();
				// Example: head "J", name "0001", tail "txt" joins to "J0001.txt", which matches
				// ^J[0-9a-zA-Z_\-]+\.txt$ and is returned.
				fileName.append(fileHead);
				fileName.append(name);
				if (fileTail.length() > 0) {
					fileName.append(".");
					fileName.append(fileTail);
				}
				// 正規表現を準備
				Pattern pattern = makePattern(fileHead, fileTail);
				// 入力文字列と比較
				Matcher matcher = pattern.matcher(fileName);
				if (!matcher.find()) {
					// 不正な場合
				}
				else {
					// 正常の場合
					ans = fileName.toString();
				}
			}
		}
		return ans;
	}

	/**
	 * 帳票ファイル名のパターンを生成する
	 *   パターン文字列："^" + fileHead + "[0-9a-zA-Z_\-]+" + "\." + fileTail + "$"
	 *   fileTailが存在しない場合は"\." + fileTailの文字列はカット
	 * @param fileHead ファイル名の先頭文字
	 * @param fileTail 拡張子
	 * @return パターン
	 */
	protected static Pattern makePattern(String fileHead, String fileTail) {
		// Prefix and suffix are inserted into the expression as given, not quoted. Head "J" with
		// tail "txt" gives ^J[0-9a-zA-Z_\-]+\.txt$, and an empty tail gives ^J[0-9a-zA-Z_\-]+$.
		StringBuilder sb = new StringBuilder();
		sb.append("^");
		sb.append(fileHead);
		sb.append("[0-9a-zA-Z_\\-]+");
		if (fileTail.length() > 0) {
			sb.append("\\.");
			sb.append(fileTail);
		}
		sb.append("$");
		return Pattern.compile(sb.toString());
	}

	/**
	 * Journalヘッダデータ登録
	 * @param key ヘッダーキー(FROM,TO,HANDLING,TOTAL等)
	 * @param val 値
	 */
	public void setHeaderData(String key, String val) {
		// Keys are unique and sorted, so setting a key again replaces its value, and close writes
		// headers in key order rather than insertion order. A null key makes TreeMap throw
		// NullPointerException.
		mHeaderData.put(key, val);
	}

	/**
	 * Journalヘッダデータ取得
	 * @param key ヘッダーキー(FROM,TO,HANDLING,TOTAL等)
	 * @return 値 (該当なければnull)
	 */
	public String getHeaderData(String key) {
		return mHeaderData.get(key);
	}

	/**
	 * Journalユーザ定義ヘッダデータ登録
	 * @param userData ユーザ定義ヘッダ
	 */
	public void setUserData(List<String> userData) {
		// Null is replaced by an empty list so close can iterate without a check. A non-null list
		// is kept by reference, so the caller's later changes appear in the next close.
		if (userData == null) {
			mUserData = new ArrayList<String>();
		}
		else {
			mUserData = userData;
		}
	}

	/**
	 * Journalユーザ定義ヘッダデータ取得
	 * @return ユーザ定義ヘッダ
	 */
	public List<String> getUserData() {
		// Returns the stored list itself, so changes through it affect what close writes.
		return mUserData;
	}

	/**
	 * 先頭文字の指定
	 * @param filePrefix 先頭文字 指定文字は"^[0-9a-zA-Z_\-]+$"
	 */
	public void setPrefix(String filePrefix) {
		// Not checked here. open and delete pass it through makeFileName, while readAll and
		// getInputStream join it into the file name directly.
		mFilePrefix = filePrefix;
	}

	/**
	 * 拡張子の指定
	 * @param fileSuffix 任意の拡張子 指定文字は"^[0-9a-zA-Z_\-]+$"
	 */
	public void setSuffix(String fileSuffix) {
		mFileSuffix = fileSuffix;
	}

	/**
	 * SDカードサブフォルダ指定
	 * @param subFolder サブフォルダ名
	 */
	public void setSubFolder(String subFolder) {
		// Read only by readAll and getInputStream in SD mode, to locate the file under the
		// external storage root.
		mSubFolder = subFolder;
	}

	/**
	 * journalの帳票ファイル一覧を取得する
	 * @param cr コンテントリゾルバ
	 * @param filePrefix 先頭文字 指定文字は"^[0-9a-zA-Z_\-]+$"
	 * @param fileSuffix 任意の拡張子 指定文字は"^[0-9a-zA-Z_\-]+$"
	 * @return ファイルリスト(昇順でソートして返します)
	 */
	public static String[] getFileList(ContentResolver cr,
			String filePrefix, String fileSuffix) {
		// Queries the provider's /FILELIST path and keeps FILENAME values that match makePattern.
		// It strips the prefix and the dot plus suffix to get bare names, and the TreeSet removes
		// duplicates and sorts them ascending. A null cursor gives an empty array.
		String[] ans = null;
		TreeSet<String> response = new TreeSet<String>();

		// コンテントプロバイダへの問い合わせ
		Uri.Builder ub = new Uri.Builder();
		ub.scheme("content");
		ub.authority(PROVIDER);
		ub.path("/FILELIST");
		Cursor c = cr.query(ub.build(), null, null, null, null);
		if (c == null) {
			ans = new String[0];
		}
		else {
			// 正規表現を準備
			Pattern pattern = makePattern(filePrefix, fileSuffix);
			int pos = c.getColumnIndex("FILENAME");
			int cnt = c.getCount();
			Matcher matcher;
			String fName, tName;
			int len;
			int st = filePrefix.length();

			// Rows are visited by count from the first row, not by the return value of moveToNext.
			c.moveToFirst();
			for (int i = 0; i < cnt; i++) {
				// 該当するファイル名を格納
				fName = c.getString(pos);
				matcher = pattern.matcher(fName);
				if (!matcher.find()) {
					// 不正な場合
				}
				else {
					// 帳票名を切り出し
					len = fName.length();
					if (fileSuffix.length() > 0) {
						// Example: prefix "J", suffix "txt", file "J0001.txt" of length 9. len
						// becomes 9 - 4 = 5, and substring(1, 5) yields "0001".
						len -= fileSuffix.length() + 1;
					}
					tName = fName.substring(st, len);
					response.add(tName);
				}
				c.moveToNext();
			}
			c.close();

			ans = response.toArray(new String[0]);
		}
		return ans;
	}

	/**
	 * SDカードのjournal帳票ファイル一覧を取得する
	 * @param cr コンテントリゾルバ
	 * @param filePrefix 先頭文字 指定文字は"^[0-9a-zA-Z_\-]+$"
	 * @param fileSuffix 任意の拡張子 指定文字は"^[0-9a-zA-Z_\-]+$"
	 * @param subFolder サブフォルダ指定
	 * @return ファイルリスト(昇順でソートして返します)
	 */
	public static String[] getFileListSd(ContentResolver cr,
			String filePrefix, String fileSuffix, String subFolder) {
		// Uses the same filtering and stripping as getFileList, but over the names File.list
		// returns for the external storage root or root/subFolder. An unmounted card or an
		// unlistable folder gives an empty array.
		String[] ans = null;
		TreeSet<String> res = new TreeSet<String>();

		if (!checkSdCard()) {
			ans = new String[0];
		}
		else {
			String folderName;
			// フォルダ名を設定
			folderName = Environment.getExternalStorageDirectory().getAbsolutePath();
			if (subFolder.length() > 0) {
				folderName += "/" + subFolder;
			}
			File f = new File(folderName);
			// 該当フォルダの配下のファイル指定を取得
			String[] fileList = f.list();
			String tName;
			Matcher matcher;
			Pattern pattern = makePattern(filePrefix, fileSuffix);
			int len;
			int st = filePrefix.length();
			if (fileList == null) {
				ans = new String[0];
			}
			else {
				for (int i = 0; i < fileList.length; i++) {
					String fName = fileList[i];
					matcher = pattern.matcher(fName);
					if (!matcher.find()) {
						// 不正な場合
					}
					else {
						// 帳票名を切り出し
						len = fName.length();
						if (fileSuffix.length() > 0) {
							len -= fileSuffix.length() + 1;
						}
						tName = fName.substring(st, len);
						res.add(tName);
					}
				}
				ans = res.toArray(new String[0]);
			}
		}
		return ans;
	}

	/**
	 * SDカードに帳票ファイルの書き込みを行う
	 * @param data.getRawData()で取得した帳票ファイルの内容
	 * @param filePrefix 先頭文字 指定文字は"^[0-9a-zA-Z_\-]+$"
	 * @param fileSuffix 任意の拡張子 指定文字は"^[0-9a-zA-Z_\-]+$"
	 * @param subFolder サブフォルダ指定
	 * @return true:成功 / false:失敗
	 */
	public static boolean writeSd(JournalData data, String filePrefix,
			String fileSuffix, String subFolder) {
		// Nothing is written when no card is mounted, when free space is below data.getSize(), or
		// when the data has no file name. Past those checks ans starts true, and any later step
		// can clear it.
		boolean ans = false;

		if (!checkSdCard()) {
			// SDカード無し
		}
		else {
			// フリースペースサイズをチェック
			long size = DeviceJournal.getSdFreeSize();
			if (size < data.getSize()) {
				// フリースペース不足
			}
			else {
				String fileName = data.getFileName();
				if (fileName == null || fileName.length() == 0) {
					// ファイル名に不正
				}
				else {
					ans = true;
					// フォルダ名を設定
					String folderName = Environment.getExternalStorageDirectory().getAbsolutePath();
					if (subFolder.length() > 0) {
						folderName += "/" + subFolder;
					}
					// フォルダ存在チェック
					File f = new File(folderName);
					// The folder, including missing parents, is created only when it does not
					// already exist; failure to create it gives false.
					if (!f.exists() && !f.mkdirs()) {
						// フォルダ作成失敗
						ans = false;
					}
					else {
						// ファイル指定の変換
						fileName = makeFileName(fileName, filePrefix, fileSuffix);
						String fileFullPath = f.getPath() + "/" + fileName;
						String bakName = fileFullPath + ".bak";
						// バックアップファイルの存在確認と削除
						File bak = new File(bakName);
						if (bak.exists()) {
							bak.delete();
						}
						// ファイル存在確認とリネーム
						f = new File(fileFullPath);
						f.renameTo(new File(bakName));
						// ファイルOutputStream生成
						FileOutputStream fos;
						try {
							// FileOutputStream creates or truncates the target. If it cannot be
							// opened, false is returned at once, after the old file has already
							// moved to .bak.
							fos = new FileOutputStream(fileFullPath);
						} catch (FileNotFoundException e) {
							// ファイル作成失敗
							return false;
						}
						try {
							// 帳票ファイル書き込み
							byte[] rawdata = data.getRawData();
							// Null or empty raw data sets false, and the newly created file is
							// left empty.
							if (rawdata == null || rawdata.length <= 0) {
								ans = false;
							}
							else {
								fos.write(rawdata, 0, rawdata.length);
							}
						} catch (IOException e) {
							// 書込み時にエラー発生
							ans = false;
						}
						try {
							fos.close();
						} catch (IOException e) {
							// クローズ時にエラー発生
							ans = false;
						}
					}
				}
			}
		}
		return ans;
	}

	/**
	 * SDカードコピー
	 * @param cr コンテントリゾルバ
	 * @param name 帳票名
	 * @param filePrefix 先頭文字 指定文字は"^[0-9a-zA-Z_\-]+$"
	 * @param fileSuffix 任意の拡張子 指定文字は"^[0-9a-zA-Z_\-]+$"
	 * @param subFolder サブフォルダ指定
	 * @return true:成功 / false:失敗
	 */
	public static boolean copySd(ContentResolver cr, String name,
			String filePrefix, String fileSuffix, String subFolder) {
		/** バッファサイズ */
		final int BUFFSIZE = 4096;

		// Streams the provider file /<full name> to external storage in 4096-byte chunks, using
		// the same .bak rotation as writeSd.
		boolean ans = false;

		if (!checkSdCard()) {
			// SDカード無し
		}
		else {
			String fileName = makeFileName(name, filePrefix, fileSuffix);
			Uri.Builder ub = new Uri.Builder();
			ub.scheme("content");
			ub.authority(PROVIDER);
			ub.path("/" + fileName);
			Uri uri = ub.build();
			InputStream is;
			try {
				is = cr.openInputStream(uri);
			} catch (IOException e) {
				// 入力ストリームのオープン失敗
				return ans;
			}
			int isize;
			try {
				// available() is used as the file size for the free-space check; 10,000 bytes
				// available needs at least 10,000 bytes free on the card.
				isize = is.available();
			} catch (IOException e) {
				// ファイルサイズ取得失敗
				try {
					is.close();
				} catch (IOException e1) {
				}
				return ans;
			}
			// フリースペースサイズをチェック
			long size = DeviceJournal.getSdFreeSize();
			if (size < isize) {
				// フリースペース不足
				try {
					is.close();
				} catch (IOException e) {
				}
			}
			else {
				// From here ans starts true and a read or write error clears it. Close errors on
				// either stream are only printed and do not change the result.
				ans = true;
				// フォルダ名を設定
				String folderName = Environment.getExternalStorageDirectory().getAbsolutePath();
				if (subFolder.length() > 0) {
					folderName += "/" + subFolder;
				}
				// フォルダ存在チェック
				File f = new File(folderName);
				if (!f.exists() && !f.mkdirs()) {
					// フォルダ作成失敗
					try {
						is.close();
					} catch (IOException e) {
					}
					ans = false;
				}
				else {
					String fileFullPath = f.getPath() + "/" + fileName;
					String bakName = fileFullPath + ".bak";
					// バックアップファイルの存在確認と削除
					File bak = new File(bakName);
					if (bak.exists()) {
						bak.delete();
					}
					// ファイル存在確認とリネーム
					f = new File(fileFullPath);
					f.renameTo(new File(bakName));
					// ファイルOutputStream生成
					FileOutputStream fos;
					try {
						fos = new FileOutputStream(fileFullPath);
					} catch (FileNotFoundException e) {
						// ファイル作成失敗
						try {
							is.close();
						} catch (IOException e1) {
						}
						return false;
					}
					// ファイルコピー
					byte[] data = new byte[BUFFSIZE];
					try {
						// read returns -1 at end of stream. Each chunk is written with its actual
						// length v, so the last partial buffer is not padded.
						while (true) {
							int v = is.read(data);
							if (v == -1) {
								break;
							}
							// ファイル書き込み
							fos.write(data, 0, v);
						}
					} catch (IOException e) {
						e.printStackTrace();
						ans = false;
					}
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return ans;
	}

	/**
	 * SDカードのフリースペースを取得する
	 * @return フリースペースサイズ
	 */
	protected static long getSdFreeSize() {
		// Measures the external storage root, not a subfolder. Both values are long before
		// multiplying, so 1,000 blocks of 4,096 bytes gives 4,096,000 without int overflow.
		// Returns 0 when no card is mounted.
		long ans = 0;
		if (!checkSdCard()) {
			// SDカード無し
		}
		else {
			// フォルダ名を設定
			String folderName = Environment.getExternalStorageDirectory().getAbsolutePath();
			// 使用可能ブロック数 * ブロックサイズ
			StatFs fsw = new StatFs(folderName);
			long blockSize = fsw.getBlockSize();
			long availableBlocks = fsw.getAvailableBlocks();
			ans = availableBlocks * blockSize;
		}
		return ans;
	}

	/**
	 * 帳票データ読み込み
	 * @return JournalData
	 */
	public JournalData readAll() {
		JournalData ans;

		if (mFileName != null) {
			// openしている
			ans = new JournalData();
		}
		else {
			// 帳票ファイル名を準備
			StringBuilder fileName = new StringBuilder();
			// デフォルト設定
			fileName.append(mFilePrefix);
			fileName.append(mName);
			if (mFileSuffix.length() > 0) {
				fileName.append(".");
				fileName.append(mFileSuffix);
			}

			if (isSd) {
				if (!checkSdCard()) {
					// SDカード無し
					ans = new JournalData();
				}
				else {
					try {
						// フォルダ名を準備
						String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
						if (mSubFolder.length() > 0) {
							filePath += mSubFolder + "/";
						}
						filePath += fileName;
						FileInputStream fis = new FileInputStream(filePath);
						// The buffer is sized by available(). A read of zero or fewer bytes, a
						// missing file or any I/O error all give an empty JournalData.
						byte[] readData = new byte[fis.available()];
						int len = fis.read(readData);
						fis.close();
						if (len <= 0) {
							ans = new JournalData();
						}
						else {
							// The result is tagged with the bare name, not the full file name.
							ans = new JournalData(mName, readData);
						}
					} catch (FileNotFoundException e) {
						ans = new JournalData();
					} catch (IOException e) {
						ans = new JournalData();
					}
				}
			}
			else {
				Uri.Builder ub = new Uri.Builder();
				ub.scheme("content");
				ub.authority(PROVIDER);
				ub.path("/" + fileName);
				Uri uri = ub.build();
				try {
					InputStream is = mContentResolver.openInputStream(uri);
					byte[] readData = new byte[is.available()];
					int len = is.read(readData);
					is.close();
					if (len <= 0) {
						ans = new JournalData();
					}
					else {
						ans = new JournalData(mName, readData);
					}
				} catch (FileNotFoundException e) {
					ans = new JournalData();
				} catch (IOException e) {
					ans = new JournalData();
				}
			}
		}
		return ans;
	}

	/**
	 * 帳票データストリーム取得
	 * 最後にクローズを呼び出す必要があります。
	 * @return InputStream
	 */
	public InputStream getInputStream() {
		// Returns null while open, when the card is not mounted in SD mode, or when the file
		// cannot be opened. A non-null stream belongs to the caller, who must close it.
		InputStream ans = null;

		if (mFileName == null) {
			// 帳票ファイル名を準備
			StringBuilder fileName = new StringBuilder();
			// デフォルト設定
			fileName.append(mFilePrefix);
			fileName.append(mName);
			if (mFileSuffix.length() > 0) {
				fileName.append(".");
				fileName.append(mFileSuffix);
			}

			if (isSd) {
				// 外部ストレージ
				if (checkSdCard()) {
					// フォルダ名を準備
					String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
					// 空でない場合、サブフォルダを指定
					if (mSubFolder.length() > 0) {
						filePath += mSubFolder + "/";
					}
					filePath += fileName;
					try {
						ans = new FileInputStream(filePath);
					} catch (FileNotFoundException e) {
					}
				}
			}
			else {
				// 内部ストレージ
				Uri.Builder ub = new Uri.Builder();
				ub.scheme("content");
				ub.authority(PROVIDER);
				ub.path("/" + fileName);
				Uri uri = ub.build();
				try {
					ans = mContentResolver.openInputStream(uri);
				} catch (FileNotFoundException e) {
				}
			}
		}
		return ans;
	}

	/**
	 * SDカードチェック
	 * @return true=SDあり
	 */
	protected static boolean checkSdCard() {
		// Only the mounted state counts. A card mounted read-only reports a different state string
		// and is treated as absent.
		boolean ans = false;
		// 外部ストレージをマウントしているかをチェックします。
		String state = Environment.getExternalStorageState();
		if (state.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			ans = true;
		}
		return ans;
	}
}
