package jp.co.dradania.vx.framework.device;

// ****************************************************************************
/**
 * MCR class<br>
 * 
 */
public class Mcr implements DeviceCommon.DeviceCommonCallback
	{


	private static final int DEVICE_CMD_OPEN	= 1;
	private static final int DEVICE_CMD_CLOSE	= 2;
	private static final int DEVICE_CMD_READ	= 3;

    /** Open Mode; COMMON */
    public static final int OPENMODE_COMMON    = 1;

    /** Open Mode; EXCLUSIVE */
    public static final int OPENMODE_EXCLUSIVE = 2;

    /** MCR Data Length */
    public static final int MCR_LEN_TRACK1 = 78;

    /** MCR Data Length */
    public static final int MCR_LEN_TRACK2 = 39;

    /** MCR Data Length */
    public static final int MCR_LEN_TRACK3 = 71;

    /** Response code */
    public class Response
    	{
        /** Success */
        public static final int SUCCESS              =   0;

        /** Parameter error */
        public static final int ERR_PARAMETER        =  -1;

        /** Device not opened */
        public static final int ERR_NOTOPEN          =  -2;

        /** Open conflict */
        public static final int ERR_OPENCONFLICT     =  -3;

        /** Service not running */
        public static final int ERR_SERVICE_NOTRUNNING     =  -4;

        /** Service connection error */
        public static final int ERR_SERVICE_CONNECTION     =  -5;

        /** Board not running */
        public static final int ERR_BOARD_NOTRUNNING     =  -6;

        /** Board connection error */
        public static final int ERR_BOARD_CONNECTION     =  -7;

        /** Power failure */
        public static final int ERR_POWER_FAILURE     =  -8;

        /** Device timeout */
        public static final int ERR_TIMEOUT     =  -9;

        }

    /** Data notification callback */
    public interface StatCallback
    	{
    	/**
    	 * Called when MCR data is notified.
    	 */
    	public void onNotifyData();
    	}

	private DeviceCommon DevCom;

	private int DevComFlag;

	/**
	 * Only an event whose first byte equals this value triggers onNotifyData. Other events are
	 * ignored.
	 */
	private byte notifyDataFlag = 0x01; // 1 is only notice

	/** host for device - local host */
	public static final String DEVICE_HOST_LOCALHOST = "localhost";

	/** DeviceCommon: Callback interface. */
	StatCallback mStCB;

	/**
	 * The constructor
	 */
	public Mcr()
		{
		mcrinit();

		if (DevCom == null) DevCom = new DeviceCommon();
		}

	private int mcrinit()
		{
		DevComFlag = 0;
		return (Response.SUCCESS);
		}

	/**
	 * Open サービス.
	 * @param  openMode     ) OPEN MODE  	  (OPENMODE_COMMON / OPENMODE_EXCLUSIVE)
	 * @param  host         ) HOST        (DEVICE_HOST_LOCALHOST or Device Address)
	 * @return Response code (see include jp.co.dradania.vx.framework.device.Mcr.Response)
	 */
	public int open(int openMode, String host)
		{
		// The host argument is not used; null is passed to DevCom. DevComFlag is set only on
		// success, so a failed open keeps every other call returning ERR_NOTOPEN.
		int resp = DevCom.open(DEVICE_CMD_OPEN, DeviceCommon.DEVICE_CMD_MCR_NOTIFYDATA_ASYNC,
				DeviceCommon.DEVICE_TYPE_MCR, 1, openMode, null);

		if (resp == Response.SUCCESS)
			DevComFlag = 1;		// open success
		return (resp);
		}

	/**
	 * close
	 * @return Response code (see include jp.co.dradania.vx.framework.device.Mcr.Response)
	 */
	public int close()
		{
		int resp = Response.SUCCESS;

		if (DevComFlag == 0)
			return (Response.ERR_NOTOPEN);

		// If the device close fails, the open flag is kept so close can be retried.
		resp = DevCom.close(DEVICE_CMD_CLOSE);
		if (resp != Response.SUCCESS)
			return (resp);

		mcrinit();
		return (Response.SUCCESS);
		}

	/***
	 * mainly use to deal with subthread action.
	 * must be called in main thread if want to invoke UI in this callback.
	 */
	@Override
	public void onDeviceCommonEvent(DeviceCommon source,byte[] deviceEventBuffer)
		{
		if (mStCB != null)
			{
			// Runs on whatever thread DevCom delivers events on. The buffer must be non-null and
			// non-empty.
			if (deviceEventBuffer[0] == notifyDataFlag)
				{
				mStCB.onNotifyData();
				}
			}
		}

	/**
	 * コールバックサービス.
	 * @param callback_fn コールバックインタフェイス
	 * @return  Response code (see include jp.co.dradania.vx.framework.device.Mcr.Response)
	 */
	public int setCallback(StatCallback callback_fn)
		{
		// Stored even when registration fails. Passing null unregisters this object from DevCom.
		mStCB = callback_fn;

    	if(DevCom != null)
    		{
    		if(callback_fn == null)
    			{
    			return DevCom.setEventCallback(null);
    			}
    		else
    			{
    			return DevCom.setEventCallback(this);
    			}
    		}

		return (Response.SUCCESS);
		}

	/**
	 * MCR トラックデータ読取.
	 * @param track1 data bytes にコピーされる格納領域
	 * @param track2 data bytes にコピーされる格納領域
	 * @param track3 data bytes にコピーされる格納領域
	 * @return Response code (see include jp.co.dradania.vx.framework.device.Mcr.Response)
	 */
	public int readData(byte track1[], byte track2[], byte track3[])
		{
		int resp;

		if (DevComFlag == 0)
			return (Response.ERR_NOTOPEN);

		byte[] data;
		// The device returns all three tracks back to back in one 256-byte buffer: track 1 at
		// 0–77, track 2 at 78–116 (78 + 39 = 117) and track 3 at 117–187 (117 + 71 = 188).
		data = new byte[DeviceCommon.DEVICE_BUFLEN_256];
		byte[] IOParameter;
		IOParameter = new byte[DeviceCommon.DEVICE_BUFLEN_64];

		if((resp=DevCom.ioctl(DEVICE_CMD_READ,IOParameter,0,data)) != Response.SUCCESS)
			return (resp);

		// Callers must pass arrays of at least 78, 39 and 71 bytes, or the copy throws
		// ArrayIndexOutOfBoundsException. On an ioctl error no array is touched.
		for (int i=0,j=0; i<MCR_LEN_TRACK1; i++)
			track1[j++] = data[i];
		for (int i=0,j=MCR_LEN_TRACK1; i<MCR_LEN_TRACK2; i++)
			track2[i] = data[j++];
		for (int i=0,j=(MCR_LEN_TRACK1+MCR_LEN_TRACK2); i<MCR_LEN_TRACK3; i++)
			track3[i] = data[j++];

		return (Response.SUCCESS);
		}
	}
