/*
 * A plain holder for one search result. Each field stays null or 0 until its setter runs, and no
 * setter checks its value.
 */
package jp.co.dradania.vx.framework.device.lineprintertools;

/** A printer found by NetworkPrinterInfo. */
public class PrinterInfo {

    public enum ConnectType {
        /**
         * LAN is the only connection type.
         */
        CONNECTTYPE_LAN,
    }

    public enum DevModel {
        DEVMODEL_TMT88IV,
        DEVMODEL_TMT88V,
        DEVMODEL_TMT82II,
        DEVMODEL_TMU220,
        DEVMODEL_UP400,
    }

    private ConnectType mConnectType;
    private DevModel mDevModel;
    /**
     * This array and mMac are kept as passed, not copied, so later changes by the caller show
     * through the getters.
     */
    private byte[] mIp;
    private byte[] mMac;
    private int mNo;
    private String mName;

    public ConnectType getConnectType() {
        return mConnectType;
    }

    public void setConnectType(ConnectType connectType) {
        mConnectType = connectType;
    }

    public DevModel getDevModel() {
        return mDevModel;
    }

    public void setDevModel(DevModel devModel) {
        mDevModel = devModel;
    }

    public byte[] getIp() {
        return mIp;
    }

    public void setIp(byte[] ip) {
        mIp = ip;
    }

    public byte[] getMac() {
        return mMac;
    }

    public void setMac(byte[] mac) {
        mMac = mac;
    }

    public int getNo() {
        return mNo;
    }

    public void setNo(int no) {
        mNo = no;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }
}
