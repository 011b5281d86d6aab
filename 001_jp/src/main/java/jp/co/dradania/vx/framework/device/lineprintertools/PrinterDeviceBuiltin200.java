/*
 * Drives the built-in printer through a BuiltinPrinter200 handle that open stores and close
 * clears. Device error codes are mapped onto the library's set by errConv. write, init and
 * setImage send bytes through that handle, and getStatus and close return -2 when it is absent.
 * mbufferCnt records whether the last buffer written began with one of the feed commands checked
 * in write; if not, close sends a final line before closing. init sends a command block chosen by
 * mCodeType, with a left margin derived from mLineChars and mWidth, and getLineChars picks 32 or
 * 48 columns from a system property.
 */
package jp.co.dradania.vx.framework.device.lineprintertools;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

import jp.co.dradania.vx.framework.device.BuiltinPrinter200;

/**
 * 内蔵プリンタ(BuiltinPrinter200)のデバイス操作クラス.
 *
 */
public class PrinterDeviceBuiltin200 extends LinePrinterDeviceBase {

    //プリンタ用特殊文字
    private static final byte ESC = 0x1B;  //文字
    private static final byte GS  = 0x1D;
    private static final byte FS  = 0x1C;
    private static final byte FF  = 0x0C;

    //プリンタ用制御コード
    private final static String PROPERTY_PRINTER_WIDTH = "dev.printer.width"; // 印字幅プロパティ
    private final static String PRINTER_WIDTH_58 = "";     // 印字幅58mm
    private final static String PRINTER_WIDTH_80 = "";     // 印字幅80mm

    /** 内蔵プリンタ構造体. */
    private BuiltinPrinter200 mPrinter = null;

    /**
     * Set to 0 by open, by close's final write and by writes that begin with a feed command, and
     * to 1 by any other write. close sends a final line only when it is above 0.
     */
    private int mbufferCnt = 0;   // 未送信バッファ量

    /**
     * コンストラクタ
     */
    public PrinterDeviceBuiltin200() {
        super();
        //パラメータ初期化
        mFeedLines = 4;
        // A value of 0 marks the column count as not yet read. getLineChars fills it on first use,
        // and initCmd skips the margin calculation while it is still 0.
        mLineChars = new int[1];
        mLineChars[0] = 0;
    }

    /* (非 Javadoc)
     * @see jp.co.dradania.vx.framework.device.lineprintertools.LinePrinterDeviceBase
     *          #getConverter()
     */
    @Override
    public LinePrinterConvertBase getConverter() {
        //キャッシュはしない
        LinePrinterConvertBase converter;
        // Returns mLinePrinterConvert when one is set. Otherwise it builds a new
        // ConvertBuiltinPrinter200 on each call without storing it, using an encoding chosen by
        // mCodeType, or ISO-8859-1 for any other type.
        converter = mLinePrinterConvert;
        if (converter == null) {
            String encoding = "ISO-8859-1";    // default

            // 言語設定から取得する
            switch (mCodeType) {
            case CODETYPE_JAPANESE:
                encoding = "";
                break;
            case CODETYPE_CHINESE:
                encoding = "";
                break;
            case CODETYPE_TAIWANESE:
                encoding = "";
                break;
            case CODETYPE_ARABIC:
                encoding = "";
                break;
            case CODETYPE_THAI:
                encoding = "";
                break;
            default:
                break;
            }

            converter = new ConvertBuiltinPrinter200(encoding);
        }
        return converter;
    }

    /**
     * デバイスの接続を確認する.
     * @return 接続エラー情報
     * <ul>
     *   <li>0		: 正常</li>
     *   <li>-2		: 未接続</li>
     * </ul>
     */
    @Override
    public int getStatus() {
        // Returns -2 before open or after close. Otherwise the device status goes through errConv,
        // so an unlisted code comes back as -117.
        if (mPrinter == null) {
            return -2;
        }
        int err = 0;    // ステータス用
        err = mPrinter.getStatus();    // ステータスの取得
        err = errConv(err);

        return err;
    }

    /**
     * プリンタを初期化する.
     * @throws IOException プリンターデバイスのI/Oエラー
     */
    @Override
    public void init() throws IOException {
        //プリンタ初期化コマンドの作成
        byte[] cmd = initCmd();
        write(cmd);   // 初期化コマンドを送信
    }

    /**
     * プリンタを接続する.
     * @return エラー情報
     * <ul>
     *   <li>0		: 正常</li>
     *   <li>-8		: オープン失敗</li>
     * </ul>
     */
    @Override
    public int open() {
        int ret = 0;       //リターン値

        // getDeviceInstance returns a new handle on each call. Because it is protected, a subclass
        // can supply a different instance.
        BuiltinPrinter200 printer = getDeviceInstance();   // プリンター構造体を取得
        ret = printer.open();    // プリンタオープン

        //-8以外のエラーは正常扱いとする
        if(ret != 0){
            // Only -8 is reported as a failure. Any other nonzero code from printer.open is
            // treated as success, so -3 yields 0 and the handle is kept.
            switch(ret){
                case -8:
                    break;
                default:
                    ret = 0;
            }
        }

        // On -8, mPrinter and mbufferCnt keep whatever values they held before this call.
        if (ret == 0) {
            mPrinter = printer;   // プリンター構造体を保持
            mbufferCnt = 0;      // バッファ量の管理を初期化
        }

        return ret;
    }

    /**
     * デバイス制御用インスタンスを取得する.
     * @return デバイス制御用インスタンス
     */
    protected BuiltinPrinter200 getDeviceInstance() {
        return new BuiltinPrinter200();
    }

    /**
     * プリンターデバイスをクローズ（切断）する.
     * @return 結果コード(0:正常)
     */
    @Override
    public int close() {
        int ret = 0;
        if (mPrinter == null) {
            return -2;
        }

        // A final line is written only when the last write left data pending. Its converted error
        // is recorded in mLastError.
        if (mbufferCnt > 0) {
            // 送信データのバッファ量がある場合、改行コードを送る
            byte newLine[] = {};
            ret = mPrinter.write(newLine);
            mbufferCnt = 0;
            ret = errConv(ret);   //エラー変換
        }
        if (ret != 0) {
            // 前処理でエラーがある場合、過去のエラー情報を保存する
            mLastError = ret;
        }
        // A nonzero close code replaces ret, while a zero code leaves the earlier write error in
        // place. Example: the write returns -201, which becomes -109; ret stays -109 if close
        // returns 0 but becomes -5 if close returns -5.
        int retclose = mPrinter.close();
        if (retclose != 0) {
            ret = errConv(retclose);   //クローズ時のエラーを優先する
        }
        // Cleared even when close fails, so a later write throws "not open".
        mPrinter = null;
        return ret;
    }

    /**
     * プリンタへのイメージ印刷メソッド.
     *
     * @param img
     *            イメージのビットマップ
     * @return 印刷時のエラーコード
     * <ul>
     * <li>0 : 正常</li>
     * <li>それ以外 : エラーコード</li>
     * </ul>
     */
    @Override
    public int setImage(byte[] img) {
        int bCnt;        // バッファ量保存
        int ret = -2; //     戻り値

        try {
            // mbufferCnt is saved and restored around the write, so image data never changes the
            // pending-line flag. On failure the method returns the mLastError that write set, or
            // -2 when mLastError is 0.
            bCnt = mbufferCnt;
            write(img);

            mbufferCnt = bCnt;
            ret = 0;
        } catch (Exception e) {
            if (mLastError != 0) {
                // 前処理でエラーがある場合、過去のエラー情報を設定する
                ret = mLastError;
            }
        }

        return ret;
    }

    /**
     * プリンタへの文字列印刷メソッド.
     *
     * @param buf
     *            印刷データのバイト配列
     * @throws IOException プリンターデバイスのI/Oエラー
     */
    @Override
    public void write(byte[] buf) throws IOException {
        // Without an open handle, write sets mLastError to -2 before throwing, so callers that
        // catch the IOException can read the code there.
        if (mPrinter == null) {
            mLastError = -2;
            throw new IOException("The device is not open.");
        }

        // 通常の文字列印刷を行う
        int err = mPrinter.write(buf);  //プリンタ印刷
        if (err != 0) {
            // デバイスエラーからlibraryのエラーを取得する
            mLastError = errConv(err);
            throw new IOException("Device connect error.");
        }

        // 一回の送信データを確認し、バッファ状態を判定する
        byte[] newLine = {};
        byte[] escj = {ESC, 0x4A};     //送紙コード
        byte[] esc_d = {ESC, 0x64}; // FSC_PRINTER_LINEFEED
        // Reached only after a successful device write. byteEquals tests whether buf starts with
        // each command, so any buffer beginning with ESC 0x4A counts as a feed.
        if (byteEquals(buf, newLine) ||
            byteEquals(buf, escj) ||
            byteEquals(buf, esc_d)) {
            mbufferCnt = 0;
        } else {
            mbufferCnt = 1;
        }
    }


    /**
     * プリンタの初期化コマンドを作成する.
     *
     * @return プリンタの初期化コマンド
     */
    private byte[] initCmd() {
        // ByteArrayOutputStream.write(int) keeps only the low 8 bits of its argument, so int
        // constants and margin bytes are sent as single bytes. The three branches differ only in
        // which command constants they emit for the current mCodeType.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        if (mCodeType == CodeType.CODETYPE_CHINESE || mCodeType == CodeType.CODETYPE_TAIWANESE) {
            stream.write(ESC);
            stream.write(0x52);
            stream.write(0x00);    // FSC_FONT_INTERNATIONAL (国際文字セットの選択指定)：0を指定:アメリカ

            stream.write(ESC);
            stream.write(0x74);  // 文字コード指定
            stream.write(0x13);  // 0x13

            stream.write(FS);
            stream.write(0x26);   // 漢字モード
            stream.write(0x01);  // 漢字印字モード 0: 1バイト印字モード, 1:2バイト印字モード

        } else if (mCodeType == CodeType.CODETYPE_JAPANESE) {
            //日本語モード
            stream.write(ESC);
            stream.write(0x52);
            stream.write(0x08);    // FSC_FONT_INTERNATIONAL (国際文字セットの選択指定)：日本

            stream.write(ESC);
            stream.write(0x74);  // 文字コード指定
            stream.write(0x01);  // 0x01

            stream.write(FS);
            stream.write(0x26);   // 漢字モード
            stream.write(0x00);  // 漢字印字モード 0: 1バイト印字モード, 1:2バイト印字モード

            stream.write(FS);
            stream.write(0x43);   // FSC_KANJI_MODE 日本語モードで1を指定）
            stream.write(0x01);  // 日本（JIS漢字）

        } else {
            //デフォルトの「アメリカ」コードページ
            stream.write(ESC);
            stream.write(0x52);
            stream.write(0x00);    // FSC_FONT_INTERNATIONAL (国際文字セットの選択指定)：0を指定:アメリカ

            stream.write(ESC);
            stream.write(0x74);  // 文字コード指定

            if (mCodeType == CodeType.CODETYPE_THAI) {
                //タイ語
                stream.write(0x1A);   //0x1A
            } else if(mCodeType == CodeType.CODETYPE_ARABIC){
                //アラビア
                stream.write(0x32);   //0x32
            }else{
                stream.write(0x13);   //0x13
            }

            stream.write(FS);
            stream.write(0x2E);   // 漢字モード
            stream.write(FS);
            stream.write(0x43);   // FSC_KANJI_MODE (漢字のモードの選択指定）
            stream.write(0x00);    // FSC_KANJI_MODE 初期値のまま
        }

        stream.write(GS);
        stream.write(0x21);   // FSC_TEXTFORMAT  (文字の大きさ指定)：ESC/POSコマンド
        stream.write(0x00);  // 0x00指定: 通常の文字サイズでプリントすることを指定します。

        stream.write(FS);
        stream.write(0x70);
        stream.write(0x00);

        stream.write(0x00);

        // 左マージン調整
        mLeftMargin = 0;
        // Example: with mLineChars[0] = 48 and mWidth = 41, len = 41 + 1 = 42. Because 48 > 42,
        // mLeftMargin = (48 - 42) * 6 = 36. With mWidth = 48, len is 48 and the margin stays 0.
        if (mLineChars[0] != 0) {
            if (mWidth != 0) {
                int len = mWidth + mWidth % 2; // 印字幅を偶数に切り上げる

                if (mLineChars[0] > len) {     // 最大印字桁数が設定した印字幅より大きい
                    // 余った桁数から左マージンを計算
                    mLeftMargin = ((mLineChars[0] - len) * 6);
                }
            }
        }
        stream.write(GS);
        stream.write('L'); // 左マージン設定

        if (mLeftMargin <= 0) {
            stream.write(0x00);
            stream.write(0x00);
        } else {
            // The margin is sent as a low byte then a high byte, and values of 65535 or more are
            // capped to FF FF. Example: 300 is sent as 44 then 1.
            if (0xFFFF <= mLeftMargin) {
                stream.write(0xFF);
                stream.write(0xFF);
            } else {
                stream.write(mLeftMargin % 256);
                stream.write(mLeftMargin / 256);
            }
        }

        stream.write(ESC);
        stream.write(FF); // ページモードでの印字

        return stream.toByteArray();
    }

    /**
     * プリンタから最大印字桁数を取得する.
     *
     * @return 最大印字桁数(取得不可なら48桁)
     */
    @Override
    public int[] getLineChars() {
        // Runs only while the count is 0, so the property is read once. The field's own array is
        // returned, so callers share it with initCmd.
        if (mLineChars[0] == 0) {      // 最大印字桁数の取得
            String printWidth = getPrinterWidth(); // 印字幅取得
            mLineChars = new int[1];
            if (TextUtils.isEmpty(printWidth)) {
                //ERROR
                mLineChars[0] = 48;
            } else if (printWidth.equals(PRINTER_WIDTH_58)) {
                // 58mmの場合
                mLineChars[0] = 32;
            } else {
                // それ以外の場合
                mLineChars[0] = 48;
            }
        }
        return mLineChars;
    }

    /**
     * プロパティからプリンター幅を取得する.
     */
    private String getPrinterWidth() {
        String value = "";
        // android.os.SystemProperties.get(key, default) is reached through reflection. Any
        // exception, such as a missing class or method, returns value unchanged.
        try {
            Class<?> strCls = Class.forName("android.os.SystemProperties");
            Method method = strCls.getMethod("get",
                    new Class[] { String.class,
                    String.class});
            value = (String) method.invoke(null, new Object[] { PROPERTY_PRINTER_WIDTH, ""});
        } catch (Exception e) {
            return value;
        }
        return value;
    }

    /**
     * Builtin200のエラーコードをUniversalLibraryのコードに変換する
     * @param err Builtin200のエラーコード
     * @return UniversalLibraryのエラーコード
     */
    private int errConv(int err) {
        int ret;

        // Codes -201 through -204 and -109 all become -109, and the other listed codes pass
        // through unchanged. Any unlisted code, such as -150 or a positive 1, becomes -117.
        switch(err) {
            case -204:
            case -203:
            case -202:
            case -201:
            case -109:
                ret = -109;
                break;
            case -116:
            case -115:
            case -112:
            case -108:
            case -106:
            case -105:
            case -104:
            case -103:
            case -9:
            case -8:
            case -7:
            case -6:
            case -5:
            case -4:
            case -3:
            case -2:
            case -1:
            case 0:
                ret = err;          //そのまま返す
                break;
            default:
                ret = -117;         //その他エラーは-117に変更
                break;
        }
        return ret;
    }

    /**
     * バイトの比較(配列に対して)
     * @param buf 比較対象データ
     * @param comp 先頭に一致するか確認するバイト列
     * @return 先頭が一致した場合true
     */
    protected static boolean byteEquals(byte[] buf, byte[] comp){
        // Returns true when buf begins with all of comp, and false when buf is shorter than comp.
        // Example: {ESC, 0x4A, 5} against {ESC, 0x4A} returns true.
        if(buf.length >= comp.length){
            for(int i = 0; i < comp.length; i++){
                if(buf[i] != comp[i]) {
                    return false;
                }
            }
        }else{
            return false;
        }
        return true;
    }

}
