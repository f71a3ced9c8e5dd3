/*
 * Defines the payload classes that parts of the app pass to each other as events, plus the int
 * codes that fill their fields. Each nested static class only stores values; no class here has any
 * behavior beyond reading and writing them. Constructors set only some fields, and the rest keep
 * Java defaults (0 or null), so a receiver can tell which overload built an event only by which
 * fields are non-default. Some events add data after construction through setters. Arrays and
 * other objects are stored by reference, so later changes by the sender show through the getters.
 */
package se.jalnobex.espressolog.android;

import java.net.URL;

public class ApplicationEvent {
	/**
	 * General application event. Overload choice decides which field a second number fills: new
	 * OnEvent(5, 2) resolves to (int, int) and sets source, so reaching extra needs a short-typed
	 * argument such as (short) 2. Fields a constructor skips read as 0 or null.
	 */
	public static class OnEvent {
		private int action;
		private int source;
		private short extra;
		/**
		 * Set only by the array constructor, which leaves action at 0
		 * (APPLICATION_STATE_BACKGROUND).
		 */
		private Object[] info;
		
		public Object[] getInfo() {
			return info;
		}
		public int getAction() {
			return action;
		}
		public int getSource() {
			return source;
		}
		public short getExtra() {
			return extra;
		}
		public OnEvent (Object [] info) {
			this.info = info;
		}
		public OnEvent (int action) {
			this.action = action;
		}
		public OnEvent (int action, int source) {
			this.action = action;
			this.source = source;
		}
		public OnEvent (int action, short extra) {
			this.action = action;
			this.extra = extra;
		}
		
	}
	
	/**
	 * Target is fixed once built because it has no setter, and action is final. The public action
	 * field and getAction() return the same value.
	 */
	public static class OnServiceEvent {
		private int target;
		public final int action;
		public int getTarget() {
			return target;
		}
		public int getAction() {
			return action;
		}
		public OnServiceEvent(int target, int action) {
			this.target = target;
			this.action = action;
		}
	}
	
	/**
	 * Constructors set only source, action, pipe and byteData. Target, info, data, error and
	 * message can only be attached afterwards through setters, so a receiver sees 0 or null for
	 * any the sender skipped. An error of 0 cannot be told apart from no error set.
	 */
	public static class OnSensorEvent {
		private int target;
		private int action;
		private int source;
		private int pipe;
		private Object info[];
		private Object data[];
		private byte byteData[];
		private int error;
		private String message;
		
		public int getPipe() {
			return pipe;
		}
		public int getSource() {
			return source;
		}
		public int getTarget() {
			return target;
		}
		public int getAction() {
			return action;
		}
		public byte[] getByteData() {
			return byteData;
		}
		public Object[] getData() {
			return data;
		}
		public Object[] getInfo() {
			return info;
		}
		public int getError() {
			return error;
		}
		public String getMessage() {
			return message;
		}
		public OnSensorEvent(int source, int action, byte byteData[]) {
			this.source = source;
			this.action = action;
			this.byteData = byteData;
		}
		public OnSensorEvent(int source, int action) {
			this.source = source;
			this.action = action;
		}
		/**
		 * Parameter order here is (source, pipe, action). All three are ints, so mixing it up with
		 * the (source, action) overload compiles and silently stores the wrong pipe.
		 */
		public OnSensorEvent(int source, int pipe, int action) {
			this.source = source;
			this.pipe = pipe;
			this.action = action;
		}
		public void setTarget(int target) {
			this.target = target;
		}
		public void setInfo(Object info[]) {
			this.info = info;
		}
		public void setData(Object data[]) {
			this.data = data;
		}
		public void setError(int error) {
			this.error = error;
		}
		public void setMessage(String message) {
			this.message = message;
		}
		/**
		 * Source stays 0, which equals SOURCE_UNKNOWN.
		 */
		public OnSensorEvent(int action) {
			this.action = action;
		}
		public OnSensorEvent(Object [] info) {
			this.info = info;
		}
	}
	
	/**
	 * Touch event whose trigger field is read and written through getConfig and setConfig.
	 * Request, trigger and data are only set through setters after construction.
	 */
	public static class OnTouchEvent {
		private int request;
		private int trigger;
		private int parent;
		private int source;
		/**
		 * Starts at -1 so an unset length differs from TOUCH_LENGTH_SHORT (0) and
		 * TOUCH_LENGTH_LONG (1).
		 */
		private int length = -1;
		private Object [] info;
		private Object [] data;
		/**
		 * Parent stays 0, which equals TOUCH_PARENT_NONE.
		 */
		public OnTouchEvent(int source) {
			this.source = source;
		}
		public OnTouchEvent (int parent, int source) {
			this.parent = parent;
			this.source = source;
		}
		/**
		 * TOUCH_PARENT_NONE and TOUCH_ANY_FINGER are both 0, so the result matches the defaults,
		 * but the values stay tied to those constants if they change.
		 */
		public OnTouchEvent (Object []info) {
			this.info = info;
			this.parent = ApplicationTypes.TOUCH_PARENT_NONE;
			this.source = ApplicationTypes.TOUCH_ANY_FINGER;
		}
		public int getRequest() {
			return request;
		}
		public int getConfig() {
			return trigger;
		}
		public int getParent() {
			return parent;
		}
		public int getSource() {
			return source;
		}

		public void setInfo(Object[] info) {
			this.info = info;
		}

		public Object [] getInfo() {
			return info;
		}

		public void setData(Object[] data) {
			this.data = data;
		}

		public Object[] getData() {
			return data;
		}
		public void setConfig(int trigger) {
			this.trigger = trigger;
		}
		public void setRequest(int request) {
			this.request = request;
		}
		public void setLength(int length) {
			this.length = length;
		}
		public int getLength() {
			return length;
		}
	}
	
	/**
	 * The final field can't be reassigned, but the array's elements can still be changed by anyone
	 * holding it. The same holds for OnScrollEvent.
	 */
	public static class OnDatabaseEvent {
		public final Object [] info;
		public OnDatabaseEvent(Object [] info) {
			this.info = info;
		}
	}
	
	public static class OnScrollEvent {
		public final Object [] info;
		public OnScrollEvent(Object [] info) {
			this.info = info;
		}
	}
	
	public static class OnSearchEvent {
		public final String query;
		public OnSearchEvent(String query) {
			this.query = query;
		}
	}
	
	/**
	 * Both fields are public and non-final, so code can change them directly without going through
	 * the setter.
	 */
	public static class OnTimerEvent {
		public int action;
		public Object[] info;
		public int getAction() {
			return action;
		}
		public Object[] getInfo() {
			return info;
		}
		public OnTimerEvent(int action) {
			this.action = action;
		}
		public void setInfo(Object[] info) {
			this.info = info;
		}
	}
	
	public static class OnHttpEvent {
		private URL url;
		private String response;
		public URL getURL() {
			return url;
		}
		public String getResponse() {
			return response;
		}
		public OnHttpEvent(URL url, String response) {
			this.url = url;
			this.response = response;
		}
	}
	
	public static class OnNfcEvent {
		private int action;
		private Object [] data;
		public void setData(Object[] data) {
			this.data = data;
		}
		public Object[] getData() {
			return data;
		}
		public int getAction() {
			return action;
		}
		public OnNfcEvent(int action) {
			this.action = action;
		}
	}
	
	/**
	 * The array constructor leaves action and error at 0. The (action) constructor leaves error at
	 * 0 and data null.
	 */
	public static class OnRefractometerEvent {
		private int action;
		private int error;
		private Object [] data;
		public void setData(Object[] data) {
			this.data = data;
		}
		public Object[] getData() {
			return data;
		}
		public int getAction() {
			return action;
		}
		public int getError() {
			return error;
		}
		public OnRefractometerEvent(int action) {
			this.action = action;
		}
		public OnRefractometerEvent(int action, int error) {
			this.action = action;
			this.error = error;
		}
		public OnRefractometerEvent(Object [] data) {
			this.data = data;
		}
		
	}
	
	public static class OnSortEvent {
		private Object [] data;

		public Object[] getData() {
			return data;
		}
		public OnSortEvent(Object [] data) {
			this.data = data;
		}
	}

	public static class OnTabEvent {
		private int source;
		private int tab;

		public int getTab() {
			return tab;
		}
		public int getSource() {
			return source;
		}
		public OnTabEvent(int source, int tab) {
			this.source = source;
			this.tab = tab;
		}
	}

	/**
	 * The values constructor leaves action at 0, which equals GOOGLE_API_NOTIFICATION, and leaves
	 * info null, so getInfo() returns null for it.
	 */
	public static class OnGoogleApiEvent {
		private int action;
		private int reason;
		private Object[] values;
		private Object[] info;

		public Object[] getInfo() {
			return info;
		}
		public int getAction() {
			return action;
		}
		public int getReason() {
			return reason;
		}
		public OnGoogleApiEvent(int action) {
			this.action = action;
		}
		public OnGoogleApiEvent(Object[] values) {
			this.values = values;
		}
		public OnGoogleApiEvent(int action, Object[] info) {
			this.action = action;
			this.info = info;
		}

		public static final int GOOGLE_API_NOTIFICATION = 0;
		public static final int GOOGLE_API_SIGN_IN = 1;
		public static final int GOOGLE_API_REQUEST_AUTHORIZATION = 2;
	}

	/**
	 * These values index SOURCE_TYPE_DESC, so the array order must match 0 to 6. For example,
	 * SOURCE_TYPE_DESC[SOURCE_REFRACTOMETER] is "Refractometer".
	 */
	public static final int SOURCE_UNKNOWN = 0;
	public static final int SOURCE_SCALE = 1;
	public static final int SOURCE_THERMOMETER = 2;
	public static final int SOURCE_TRANSDUCER = 3;
	public static final int SOURCE_SENSTAT = 4;
	public static final int SOURCE_REFRACTOMETER = 5;
	public static final int SOURCE_ALL = 6;
	public static final String SOURCE_TYPE_DESC[] = {"Unknown",
            "Scale",
            "Thermometer",
            "Transducer",
            "Senstat",
            "Refractometer",
            "All",
    };

    /**
     * Target codes and action codes share numbers. For example, 1 is both SERVICE_SCALE and
     * SERVICE_START, and only the field they are stored in tells them apart.
     */
    public static final int SERVICE_ALL = 0;
    public static final int SERVICE_SCALE = 1;
    public static final int SERVICE_THERMOMETER = 2;
    public static final int SERVICE_SENSTAT = 3;
    public static final int SERVICE_TIMEBOX = 4;
    public static final int SERVICE_REFRACTOMETER = 5;
    public static final int SERVICE_START = 1;
    public static final int SERVICE_STOP = 0;
    public static final int SERVICE_RESTART = 2;

	/**
	 * Aliased TARGET codes follow their SERVICE counterparts, so renumbering a SERVICE constant
	 * also renumbers the matching target.
	 */
	public static final int TARGET_ALL = SERVICE_ALL;
	public static final int TARGET_SCALE = SERVICE_SCALE;
	public static final int TARGET_THERMOMETER = SERVICE_THERMOMETER;
	public static final int TARGET_TRANSDUCER = SERVICE_SENSTAT;
	public static final int TARGET_SENSTAT = 4;
	public static final int TARGET_REFRACTOMETER = SERVICE_REFRACTOMETER;
	public static final int TARGET_TIMEBOX = 6;

	/**
	 * Two buttons per device, numbered consecutively from 0 to 5.
	 */
	public static final int IMPULSE_SOURCE_SCALE_BUTTON_0 = 0;
	public static final int IMPULSE_SOURCE_SCALE_BUTTON_1 = 1;
	public static final int IMPULSE_SOURCE_THERMOMETER_BUTTON_0 = 2;
	public static final int IMPULSE_SOURCE_THERMOMETER_BUTTON_1 = 3;
	public static final int IMPULSE_SOURCE_TRANSDUCER_BUTTON_0 = 4;
	public static final int IMPULSE_SOURCE_TRANSDUCER_BUTTON_1 = 5;
	
	/**
	 * Value 6 is taken by SENSOR_ACTION_TARE at the end of the class, so a new code added here
	 * should not reuse it.
	 */
	public static final int SENSOR_CONNECT = 1;
	public static final int SENSOR_CONNECTED = 2;
	public static final int SENSOR_DISCONNECT = 3;
	public static final int SENSOR_DISCONNECTED = 4;
	public static final int SENSOR_DATA_AVAILABLE = 5;
	
	public static final int SENSOR_SCAN_START = 7;
	public static final int SENSOR_SCAN_STARTED = 8;
	public static final int SENSOR_SCAN_CANCEL = 9;
	public static final int SENSOR_SCAN_STOP = 10;
	public static final int SENSOR_SCAN_STOPPED = 11;
	public static final int SENSOR_FW_UPDATE = 12;
	public static final int SENSOR_INFO_UPDATE = 13;
	public static final int SENSOR_DOSE_SET = 14;
	public static final int SENSOR_RESET = 15;
	public static final int SENSOR_SAVE_DATA = 16;
	public static final int SENSOR_TARE = 17;
	public static final int SENSOR_ERROR = 18;
	public static final int SENSOR_MEASURING = 19;

    public static final int SENSOR_CALIBRATING = 20;
	public static final int SENSOR_CALIBRATED = 21;
	public static final int SENSOR_ADDRESS_FOUND = 22;

	public static final int NOTE_UPDATE = 1;
	public static final int NOTE_EDIT = 2;
	
	/**
	 * Action codes 1 to 5 overlap the table codes below (1 to 4). Which meaning applies depends on
	 * where the number is carried.
	 */
	public static final int DATABASE_INSERT = 1;
	public static final int DATABASE_UPDATE = 2;
	public static final int DATABASE_DELETE = 3;
	public static final int DATABASE_EDIT = 4;
	public static final int DATABASE_EXECUTE = 5;

	public static final int DATABASE_COFFEE = 1;
	public static final int DATABASE_GRINDERS = 2;
	public static final int DATABASE_LOGS = 3;
	public static final int DATABASE_MACHINES = 4;
	
	/**
	 * Each request code is followed by its past-tense code one higher: stop 0 and 1, start 2 and
	 * 3, pause 4 and 5.
	 */
	public static final int TIMER_START = 2;
	public static final int TIMER_STARTED = 3;
	public static final int TIMER_PAUSE = 4;
	public static final int TIMER_PAUSED = 5;
	public static final int TIMER_STOP = 0;
	public static final int TIMER_STOPPED = 1;
	public static final int TIMER_INFO = 6;
	public static final int TIMER_RESET = 7;

	/**
	 * The OnEvent(int) and OnEvent(int, …) constructors can carry these as their action.
	 */
	public static final int APPLICATION_STATE_BACKGROUND = 0;
	public static final int APPLICATION_STATE_FOREGROUND = 1;
	public static final int APPLICATION_SETTING_CHANGE = 2;
	public static final int APPLICATION_REMOTE_IMPULSE = 3;
	public static final int APPLICATION_HARDWARE_IMPULSE = 4;
	public static final int APPLICATION_SENSOR_CHANGE = 5;
	
	/**
	 * Fills the value 6 that the SENSOR_ action list skips.
	 */
	public static final int SENSOR_ACTION_TARE = 6;

}
