/*
 * Discovers LAN printers over UDP on the fixed port PORT and returns their descriptions. search
 * runs the UP400 discovery first and then, unless cancelled, the Epson-style broadcast discovery.
 * It merges both lists and sorts them with PrinterInfoComparator. Each discovery binds its own
 * socket to PORT, sends one query, and collects replies until a receive times out. The UP400 path
 * then closes that socket and queries every address it found again, filling in number, name and
 * model. cancel sets a volatile flag that the UP400 loops and search check, so another thread can
 * stop a search.
 */
package jp.co.dradania.vx.framework.device.lineprintertools;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * ネットワークプリンタ情報を取得するクラス.
 *
 */
public class NetworkPrinterInfo{

    /** 設定ポート. */
    static final int PORT = 3289;

    /** バッファサイズ. */
    static final int BUFSIZE = 1024;

    /**
     * Written by cancel and read by the searching thread, so volatile makes the write visible
     * there without locking. Nothing resets it to false, so after one cancel every later search on
     * this instance stops early.
     */
    private volatile boolean mIsCancel = false;

    public void cancel() {
        mIsCancel = true;
    }

    /**
     * エプソン製のプリンターを検索する。
     * @return プリンタ情報リスト
     */
    private List<PrinterInfo> epsonPrinterSearch(){
        // Broadcasts one query and keeps each accepted reply until the socket has been silent for
        // 1000 ms. A failure while opening or configuring the socket returns an empty list instead
        // of throwing. Each entry gets LAN type, the sender's IP, a MAC from the local interface
        // lookup, a number from byte 16 and a name from bytes 19 to 110.
        ArrayList<PrinterInfo> printerInfoList = new ArrayList<>();
        DatagramSocket socket = null;

        try{
            //ソケットを開く
            socket = new DatagramSocket(PORT);
        }catch(SocketException e) {
            e.printStackTrace();
            return printerInfoList;
        }

        try{
            //タイムアウトの処理を入れとく
            socket.setSoTimeout(1000);
            // Broadcast has to be enabled on the socket before the query is sent to a broadcast
            // address.
            socket.setBroadcast(true);
        }catch(SocketException e){
            e.printStackTrace();
            socket.close();
            return printerInfoList;
        }
        try{
            byte[] responseData = null;
            byte[] escposeq = {0x45,0x50,0x53,0x4F,0x4E,0x51,0x03,0,0,0,0,0,0,0};
            //UDP ブロードキャストアドレスを用意
            InetAddress broadcastAddr = InetAddress.getByName("");

            // One receive packet is reused for every reply. getData returns its whole 1024-byte
            // buffer, so reading byte 16 and bytes 19 to 110 stays in bounds whatever the reply's
            // length.
            DatagramPacket inPacket = new DatagramPacket(new byte[BUFSIZE], BUFSIZE);

            //アダプターに対象となるデータのパケットを作成
            DatagramPacket outPacket = new DatagramPacket(
                    escposeq, escposeq.length, broadcastAddr, PORT);

            socket.send(outPacket);  // 送信命令

            // ループ開始
            while(true) {
                try {
                    socket.receive(inPacket);
                } catch (SocketTimeoutException ex) {
                    break;
                }


                responseData = inPacket.getData();

                byte[] expectCmd = {};

                //「バイト配列部分一致」で比較
                if (responseCheck(responseData, expectCmd)) {
                    //OK,一致しない応答は無視する

                    PrinterInfo printerInfo = new PrinterInfo();

                    printerInfo.setConnectType(PrinterInfo.ConnectType.CONNECTTYPE_LAN);
                    // Holds the sender's raw address bytes, which the comparator indexes from 0 to
                    // 3.
                    printerInfo.setIp(inPacket.getAddress().getAddress());

                    //MACアドレス
                    try {
                        // getByInetAddress returns null when no local interface has this address.
                        // The resulting NullPointerException is caught, and the entry is kept
                        // without a MAC.
                        NetworkInterface ni = NetworkInterface.getByInetAddress(InetAddress.getByAddress(printerInfo.getIp()));
                        byte[] mac = ni.getHardwareAddress();
                        printerInfo.setMac(mac);
                    } catch (SocketException e) {
                        e.printStackTrace();
                    } catch(NullPointerException ex){
                        ex.printStackTrace();
                    }
                    printerInfo.setNo(responseData[16]);
                    // The name uses the platform default charset and spans 92 bytes, offsets 19
                    // through 110. trim strips leading and trailing bytes at or below space, NUL
                    // included.
                    String name = new String(responseData, 19, 92).trim();
                    printerInfo.setName(name);

                    //機種確認
                    if("".equals(name)){
                        printerInfo.setDevModel(PrinterInfo.DevModel.DEVMODEL_TMT88IV);
                    } else if ("".equals(name)) {
                        printerInfo.setDevModel(PrinterInfo.DevModel.DEVMODEL_TMT88V);
                    } else if ("".equals(name)) {
                        printerInfo.setDevModel(PrinterInfo.DevModel.DEVMODEL_TMT82II);
                    } else if ("".equals(name)) {
                        printerInfo.setDevModel(PrinterInfo.DevModel.DEVMODEL_TMU220);
                    }

                    printerInfoList.add(printerInfo);
                }
            }
        }catch(IOException ioe) {
        }catch(Exception e) {
             e.printStackTrace();
        }
        // Both catch blocks swallow their exception, so the socket is also closed after any
        // Exception thrown inside the loop.
        socket.close();

        return printerInfoList;
    }

    /**
     * 複数のバイト配列で一致判定する関数
     * @param data 対象データ受信データ
     * @param check1 チェック対象バイト列(順番に続けて判定する)
     * @return 先頭が一致した場合true
     */
    protected boolean responseCheck(byte[] data, byte[] check1)
    {
        // Checks that data starts with check1 byte for byte. cnt equals the number of matched
        // bytes, so the final test holds only when the loop ran to the end. data must be at least
        // as long as check1. Example: data {1,2,3} with check1 {1,2} gives cnt 2 and returns true,
        // while check1 {1,9} returns false at i = 1.
        int cnt = 0;

        // チェック対象バイトが合致しているか確認する
        int answerLength = check1.length;

        for (int i=0; i<answerLength; i++) {
            if (data[i] != check1[i]) {
                return false;
            }
            cnt = i + 1;
        }

        // cntとanswerLengthが同値の場合は、全部の判定が完了という意味となります
        return (cnt >= answerLength);
    }

    /**
     * UP400のデータを読み取る
     * @param printerInfoList プリンタ情報リスト
     * @return 読み取りを完了した場合true
     */
    private boolean up400ReadInfo(ArrayList<PrinterInfo> printerInfoList){
        // Sends one 148-byte request to each entry's own IP and waits up to 500 ms for a single
        // reply. A cancel closes the socket and returns false; otherwise the method returns true.
        // Each entry must hold a MAC of at least six bytes, because offsets 0 to 5 are copied.
        DatagramSocket socket = null;
        // アダプターポート設定
        try{
            socket = new DatagramSocket(PORT);
        }catch(SocketException e) {
            return false;
        }

        try{
            //タイムアウトの処理を入れとく
            socket.setSoTimeout(500);
        }catch(SocketException e){
            socket.close();
            return false;
        }

        //こっからがUDP通信
        //プリンタの数だけループを回す
        for(int i = 0; i < printerInfoList.size(); i++){
            if(mIsCancel){
                socket.close();
                return false;
            }
            byte[] inData = new byte[BUFSIZE];
            DatagramPacket inPacket = new DatagramPacket(inData, BUFSIZE);
            // New arrays are zero-filled, so bytes 7 to 12 and 20 to 147 go out as zero. The
            // entry's MAC fills bytes 14 to 19.
            byte[] escposeq = new byte[148];
            escposeq[0] = 0x54;
            escposeq[1] = 0x48;
            escposeq[2] = 0x50;
            escposeq[3] = 0x52;
            escposeq[4] = 0x4E;
            escposeq[5] = 0x51;
            escposeq[6] = 0x03;
            escposeq[13] = (byte)0x86;
            byte[] data = printerInfoList.get(i).getMac();
            for(int j = 0; j < 6; j++){
                escposeq[j+14] = data[j];
            }
            byte[] recvData = {};

            try {
                InetAddress broadcastAddr = InetAddress.getByAddress(printerInfoList.get(i).getIp());
                DatagramPacket outPacket = new DatagramPacket(escposeq, escposeq.length, broadcastAddr, PORT);
                socket.send(outPacket);
                // SocketTimeoutException is an IOException, so a printer silent for 500 ms is
                // skipped by continue and keeps its earlier data.
                socket.receive(inPacket);
            }catch(IOException ex){
                continue;
            }

            // Only a 147-byte reply is used. The name read from offset 19 with length 128 then
            // ends exactly at the reply's last byte, since 19 + 128 = 147.
            if(inPacket.getLength()==147){
                recvData = inPacket.getData();
                byte[] check = {};
                if (responseCheck(recvData, check)) {
                    //OK,命令が正常に受け取られた場合

                    printerInfoList.get(i).setDevModel(PrinterInfo.DevModel.DEVMODEL_UP400);

                    printerInfoList.get(i).setNo(recvData[16]);
                    String name = new String(recvData,19,128);
                    printerInfoList.get(i).setName(name.trim());

                }
            }
        }

        // アダプターポートを閉じる
        socket.close();

        return true;
    }


    /**
     * UP400を検索する。
     * @return プリンタ情報リスト
     */
    private List<PrinterInfo> up400Search(){
        // Broadcasts a 14-byte query and gathers 68-byte replies until 1000 ms of silence or a
        // cancel. Each reply becomes a LAN entry with the sender's IP and the MAC from bytes 54 to
        // 59. The entries are then enriched by up400ReadInfo and sorted. A cancel returns what was
        // found so far, without that second pass or sorting.
        ArrayList<PrinterInfo> printerInfoList = new ArrayList<>();
        DatagramSocket socket = null;

        try{
            //ソケットを開く
            socket = new DatagramSocket(PORT);
        }catch(SocketException e) {
            return printerInfoList;
        }

        try{
            //タイムアウトの処理を入れとく
            socket.setSoTimeout(1000);
            socket.setBroadcast(true);
        }catch(SocketException e){
            socket.close();
            return printerInfoList;
        }
        try{

            byte[] inData = new byte[BUFSIZE];
            byte[] escposeq = {0x54,0x48,0x50,0x52,0x4E,0x50,0x00,(byte)0xff,0,0,0,0,0,0};
            //UDP ブロードキャストアドレスを用意
            InetAddress broadcastAddr = InetAddress.getByName("");

            DatagramPacket inPacket = new DatagramPacket(inData, BUFSIZE);

            //アダプターに対象となるデータのパケットを作成
            DatagramPacket outPacket = new DatagramPacket(
                    escposeq, escposeq.length, broadcastAddr, PORT);

            socket.send(outPacket);  // 送信命令

            // ループ開始
            while(true) {
                // Checked before every receive, so a cancel takes effect within one 1000 ms
                // timeout.
                if(mIsCancel){
                    break;
                }
                try {
                    socket.receive(inPacket);
                } catch (SocketTimeoutException ex) {
                    break;
                }
                if(inPacket.getLength() == 68){
                    // Copies exactly the received bytes, so recvData has length 68 and MAC offsets
                    // 54 to 59 fall inside it.
                    byte[] recvData = new byte[inPacket.getLength()];
                    System.arraycopy(inData, 0, recvData, 0, recvData.length);
                    //受信データからIPアドレス、MACアドレスを取得
                    byte[] check = {};
                    if (responseCheck(recvData, check)) {
                        PrinterInfo printerInfo = new PrinterInfo();

                        printerInfo.setConnectType(PrinterInfo.ConnectType.CONNECTTYPE_LAN);
                        printerInfo.setIp(inPacket.getAddress().getAddress());
                        byte[] mac = new byte[6];
                        for(int i = 0; i < 6; i++){
                            mac[i] = recvData[i+54];
                        }
                        printerInfo.setMac(mac);
                        printerInfoList.add(printerInfo);
                    }
                }
            }
            if(mIsCancel){
                socket.close();
                return printerInfoList;
            }
        }catch(IOException ioe) {
        }
        // Closed before up400ReadInfo runs, because that method binds a new socket to the same
        // PORT.
        socket.close();

        // The boolean result is not used. Entries that got no 147-byte reply keep only their IP
        // and MAC.
        up400ReadInfo(printerInfoList);

        //アドレス順にソートを行う(プリンタ番号＋IPアドレス順にソートを行う)
        Collections.sort(printerInfoList, new PrinterInfoComparator());

        return printerInfoList;
    }

    /**
     * プリンタ情報を返すクラス
     * UP400とEPSONのプリンタを両方検索し、プリンタ情報を返す。
     * @return プリンタ情報リスト
     */
    public List<PrinterInfo> search(){
        // list1 is null only when the cancel check skips the Epson search, because both search
        // methods return a list on every path.
        List<PrinterInfo> printerInfoList = new ArrayList<>();

        //UP400を検索
        List<PrinterInfo> list1 = up400Search();
        if(list1 != null) {
            printerInfoList.addAll(list1);
        }
        // EPSONのプリンタを検索 (not after a cancel)
        list1 = mIsCancel ? null : epsonPrinterSearch();
        if(list1 != null) {
            printerInfoList.addAll(list1);
        }

        //アドレス順にソートを行う(プリンタ番号＋IPアドレス順にソートを行う)
        Collections.sort(printerInfoList, new PrinterInfoComparator());

        return printerInfoList;
    }

    //ソート用比較クラス
    private class PrinterInfoComparator implements Comparator<PrinterInfo> {

        /**
         * Builds a text key per entry from getNo and the four IP bytes and compares the keys with
         * String.compareTo. Masking with 0xFF turns each signed byte into 0 to 255, so byte -64
         * reads as 192. Each IP must have at least four bytes.
         */
        @Override
        public int compare(PrinterInfo left, PrinterInfo right) {
            // ソートに使用するオブジェクトの数値を文字列型にする
            byte[] ip = left.getIp();
            String value0 = String.format("",left.getNo(),(ip[0]&0xFF),(ip[1]&0xFF),(ip[2]&0xFF),(ip[3]&0xFF));
            ip = right.getIp();
            String value1 = String.format("",right.getNo(),(ip[0]&0xFF),(ip[1]&0xFF),(ip[2]&0xFF),(ip[3]&0xFF));
            // 文字列型で数値を比較する
            int result = value0.compareTo(value1);
            return result;
        }
    }
}
