package com.mivivio;

import android.text.TextUtils;
import android.text.format.DateFormat;

import com.selvalix.spdb.iface.data.WData;
import com.cyvatro.android.CyvaTroApp;
import com.cyvatro.android.misc.MiscMethods;
import com.cyvatro.android.misc.ProxyAuthHelper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;

/**
 *SPCAgent manager
 *
 */
public class SPCManager {
    /**
     * Synchronisation mode: synchronize local DB with CloudDB
     */
    public static final int SPC_SM_SYNCHRONIZE = 0;
    /**
     * Synchronisation mode: replace local DB by CloudDB
     */
    public static final int SPC_SM_REPLACELOCAL = 1;
	/**
	 * Synchronisation mode: replace CloudDB by local DB
	 */
	public static final int SPC_SM_REPLACECLOUD = 2;

	public static final int SPC_LOCALSYNC_AUTH_NOTAPPROVE = 0;
	public static final int SPC_LOCALSYNC_AUTH_APPROVE = 1;
	/**
	 * Status of connection: Disconnected
 	 */
	public static final int SPC_CS_Disconnected = 0;
    /**
     * Status of connection: In Progress
     */
    public static final int SPC_CS_InProgress = 1;
    /**
     * Status of connection: Connected
     */
    public static final int SPC_CS_Connected = 2;

	public static final int SPC_CS_ConfirmationPending = 3;

	public static final int SPC_CS_Expired = 4;

    public static final int SPC_UM_SKIP = 0;

    public static final int SPC_UM_REPLACE = 1;

    private CallbackResponse obj;
    private String updateAvailable;
    private String version;
    private String releaseNotes;
    private String downloadLink;
    
    /**
     Constructor. No params.

     During constructor is called InitializeSPCAgent() function to initialize native part of SPCAgent
     */
    public SPCManager() {
    	// The response object is given to the native agent at start-up, so it must exist before
    	// InitializeSPCAgent runs.
    	obj=new CallbackResponse();
        InitializeSPCAgent(obj);
    }

    boolean debug=false;
    Random random=new Random();
    int counter=0;
    /**
     * Returns a free-looking path in the cache directory. The file is created and deleted at once,
     * so only the name is reserved, and another file could take it before use. If creation fails,
     * a random-number name is built instead.
     */
    public String getTempFile() {
    	String retval=""; 
    	File temp;
		try {
			temp = File.createTempFile("SPCAgent_", ".temp", CyvaTroApp.getAppContext().getCacheDir());
	    	retval = temp.getAbsolutePath();
			temp.delete();
		} catch (Exception e) {
			e.printStackTrace();
			retval = CyvaTroApp.getAppContext().getCacheDir().getAbsolutePath()+ File.separator +"SPCAgent_"+random.nextInt()+".temp";
		}
		
    	return retval;
    }

    public boolean getLoggingState() {
        return this.debug;
    }

    /**
     * Sets the logging flag.
     */
    public void enableLogging() {
        this.debug=true;
    }

    /**
     * Clears the logging flag.
     */
    public void disableLogging() {
        this.debug=false;
    }

    /**
     * Listener receiving the callbacks coming from the native agent.
     */
    private CallbackResponseListener listener;

    /**
     * Sets the callback listener to given object
     * @param listener an object implementing CallbackResponseListener methods
     */
    public void setCallbackResponseListener(CallbackResponseListener listener) {
        this.listener = listener;
    }

    /**
     * Remove actual callback listener object
     */
    public void removeCallbackResponseListener() {
        this.listener = null;
    }

    static {
        // The native library loads when the class is first used. The native methods below fail
        // unless the library is present.
        System.loadLibrary("SPCAgent");
    }

    /**
     * Converts integer value to SPC_RETVAL type value
     * @param code integer value of return code
     * @return SPC_RETVAL enum object, SPC_RET_FAIL if value not found
     */
    public SPC_RETVAL codeToVal(int code) {
        // Maps native return codes 0 to 7 to SPC_RETVAL. Elsewhere in this class the reverse
        // mapping uses ordinal(), so the enum's declaration order must match these codes.
        SPC_RETVAL retval;
        
        switch (code) {
        	case 0:
				retval = SPC_RETVAL.SPC_RET_OK;
				break;
        	case 1:
        		retval = SPC_RETVAL.SPC_RET_PENDING;
				break;
			case 2:
				retval = SPC_RETVAL.SPC_RET_DENIED;
				break;
			case 3:
				retval = SPC_RETVAL.SPC_RET_INVALID_PARAMETER;
				break;
			case 4:
				retval = SPC_RETVAL.SPC_RET_STATUS;
				break;
			case 5:
				retval = SPC_RETVAL.SPC_RET_CONNECTION_FAIL;
				break;
			case 6:
				retval = SPC_RETVAL.SPC_RET_FAIL;
				break;
			case 7:
				retval = SPC_RETVAL.SPC_RET_BUFFER_TOO_SMALL;
				break;
			default:
				retval = SPC_RETVAL.SPC_RET_FAIL;
				break;
        }

        return retval;
    }
    
    /**
     * Forwards a pairing confirmation request to the listener.
     * @param senderName: Name of the sender.
     */
    public void OnConfirmAuth(String senderName, CallbackResponse obj) {
    	if (listener != null)
    		listener.OnConfirmAuthHandler(senderName, obj);
    }
    
    /**
     * Forwards a PIN generated by the agent to the listener.
     * @param pin: generated PIN
     */
    public void OnPinGenerated(String pin, CallbackResponse obj) {
    	if (listener != null)
    		listener.OnPinHandler(pin, obj);
    }
    
    /**
     * Forwards a log message to the listener.
     * @param msg: log message
     */
    public void OnLogHandlerCallback(String msg, CallbackResponse obj) {
    	if (listener != null)
    		listener.OnLogHandler(msg, obj);
    }

    /**
     * Asks the listener to send a packet to another device.
     * @param deviceID DeviceID of the target device
     * @param reqFilename FilePath to file containing request
     * @param respFilename FilePath to file containing response
     */
    public void OnSendPacketCallback(String deviceID, String reqFilename, String respFilename, CallbackResponse obj) {
    	if (listener != null)
    		listener.OnSendPacket(deviceID, reqFilename, respFilename, obj);
    }

    /**
     * Called from the native side during CheckForUpdatesExNative. The values are kept in fields so
     * that CheckForUpdatesEx can copy them once the call returns.
     */
    public void CheckForUpdatesCallback(String updateAvailable, String version, String releaseNotes, String downloadLink, CallbackResponse obj) {
        this.updateAvailable = updateAvailable;
        this.version = version;
        this.releaseNotes = releaseNotes;
        this.downloadLink = downloadLink;
        
        obj.setStatus(true);
    }

    /**
     * Checks for updates of specific component.
     * @param componentNameIn Name of component to be checked.
     * @param componentVersionIn Version installed on device.
     * @param resultOut Product update data. [out]
     * @return return code of the native check; update data is filled only on SPC_RET_OK
     */
    public int CheckForUpdatesEx(String componentNameIn, String componentVersionIn, Map<String,String> resultOut) {
    	// The map is cleared first, so on any non-OK result the caller gets an empty map rather
    	// than stale entries.
    	resultOut.clear();
    	// The native call fills the fields through CheckForUpdatesCallback
    	int retval = CheckForUpdatesExNative(componentNameIn, componentVersionIn);
    	if (retval == SPC_RETVAL.SPC_RET_OK.ordinal()) {
    		resultOut.put("updateAvailable", updateAvailable);
    		resultOut.put("version", version);
    		resultOut.put("releaseNotes", releaseNotes);
    		resultOut.put("downloadLink", downloadLink);
    	}
    	return retval;
    }

    /**
     * Asks the listener for the package ID.
     */
    public void OnGetPackageID(CallbackResponse obj) {
    	if (listener != null)
    		listener.GetPackageID(obj);
    }
    
    /**
     * Forwards a nag screen request to the listener.
     * 
     * @param width: - width of NagScreen
     * @param height: - height of NagScreen
     * @param frequency: - frequency to show NagScreen
     * @param srcAction: - source action
     * @param state: - state
     * @param url: - url
     */
    public void OnNagScreenCallback(int width, int height, int frequency, String srcAction, String state, String url) {
    	if (listener != null)
    		listener.OnNagScreen(width, height, frequency, srcAction, state, url);
    }

	/**
	 * Called when getSecureValue is pushed.
	 */
	public void OnGetSecureValue(String varname, CallbackResponse obj) {
		if(listener != null)
			listener.GetSecureValue(varname, obj);
	}

	/**
	 * Called when setSecureValue is pushed.
	 */
	public void OnSetSecureValue(String varname, String value, CallbackResponse obj) {
		if(listener != null)
			listener.SetSecureValue(varname, value, obj);
	}

	/**
	 * Called when getPublicValue is pushed.
	 */
	public void OnGetPublicValue(String varname, CallbackResponse obj) {
		if(listener != null)
			listener.GetPublicValue(varname, obj);
	}

	/**
	 * Called when setPublicValue is pushed.
	 */
	public void OnSetPublicValue(String varname, String value, CallbackResponse obj) {
		if(listener != null)
			listener.SetPublicValue(varname, value, obj);
	}

	/**
	 * Called when GetLicense is pushed.
	 */
	public void OnGetLicense(CallbackResponse obj) {
		if(listener != null)
			listener.GetLicense(obj);
	}

	/**
	 * Called when GetDeviceID is pushed.
	 */
	public void OnGetDeviceID(CallbackResponse obj) {
		if(listener != null)
			listener.GetDeviceID(obj);
	}

	/**
	 * Called when GetDeviceName is pushed.
	 */
	public void OnGetDeviceName(CallbackResponse obj) {
		if(listener != null)
			listener.GetDeviceName(obj);
	}

	/**
	 * Called when GetClientVersion is pushed.
	 */
	public void OnGetClientVersion(CallbackResponse obj) {
		if(listener != null)
			listener.GetClientVersion(obj);
	}

	/**
	 * Called when GetLanguage is pushed.
	 */
	public void OnGetLanguage(CallbackResponse obj) {
		if(listener != null)
			listener.GetLanguage(obj);
	}

	/**
	 * Called when GetOSType is pushed.
	 */
	public void OnGetOSType(CallbackResponse obj) {
		if(listener != null)
			listener.GetOSType(obj);
	}
    
    /**
     * Asks the listener to acquire the database and passes the result code, date and file path back.
     */
    public void OnAcquireDatabase(CallbackResponse obj) {
    	if (listener != null) {
    		// Log calls pass a null response object. The null-safe accessors and listener handlers
    		// must accept that.
    		OnLogHandlerCallback("Java code: call AcquireDB",null);
        	AcquireSyncResponse resp = new AcquireSyncResponse();
    		listener.AcquireDatabase(resp);
    		// The native side reads the result as the enum ordinal, so the order of the response
    		// code enum must stay the same.
    		setCode(obj, resp.getCode().ordinal());
    		// A null date skips the result value but is still stored as the object, so the native
    		// side can see that no date came back.
    		if (((Calendar)resp.getDate()) != null)
    			setResult(obj, mktimeFix() + (((Calendar)resp.getDate()).getTimeInMillis() / 1000));
    		setObject(obj, ((Calendar)resp.getDate()));
    		setMess(obj, resp.getFilePath());
    	}
    }

	/**
	 * Asks the listener to release the database from the given file.
     * @param filename File path of the database.
     * @param filemode Release mode.
	 */
	public void OnReleaseDatabase(CallbackResponse obj, String filename, int filemode) {
		// This logs before the listener check, so the request is recorded even with no listener
		// set.
		OnLogHandlerCallback("OnReleaseDatabase: "+filename+" "+filemode,null);
		if (listener != null) {
			OnLogHandlerCallback("Java code: call ReleaseDB",null);
        	ReleaseSyncResponse proxy = new ReleaseSyncResponse();
			listener.ReleaseDatabase(proxy, filemode, filename);
			setCode(obj, proxy.getCode().ordinal());
		}
	}

	/**
	 * Asks the listener to merge the local and cloud databases.
     * @param localDbFilePath File path of local DB.
     * @param cloudDbFilePath File path of cloud DB.
	 */
	public void OnMergeDatabase(CallbackResponse obj, String localDbFilePath, String cloudDbFilePath) {
		if (listener != null) {
			OnLogHandlerCallback("Java code: call MergeDB",null);
        	MergeSyncResponse proxy = new MergeSyncResponse();
			listener.MergeDatabase(proxy, localDbFilePath, cloudDbFilePath);
			setCode(obj, proxy.getCode().ordinal());
			if (proxy.getDate() != null)
				setResult(obj, mktimeFix() + proxy.getDate().getTimeInMillis() / 1000);
			setObject(obj, proxy.getDate());
		}
	}

	/**
	 * Asks the listener for the version date of the local DB.
	 */
	public void OnGetDatabaseVersion(CallbackResponse obj) {
		if (listener != null) {
        	VersionSyncResponse resp = new VersionSyncResponse();
			listener.GetDatabaseVersion(resp);
			setCode(obj, resp.getCode().ordinal());
			if (((Calendar)resp.getDate()) != null)
    			setResult(obj, mktimeFix() + (((Calendar)resp.getDate()).getTimeInMillis() / 1000));
			setObject(obj, ((Calendar)resp.getDate()));
        }
	}

	/**
	 * Returns the offset in seconds between the native agent's clock for local midnight and Java's
	 * epoch seconds for the same moment. Dates sent to the agent add this offset and dates read
	 * from it subtract it, so both sides agree on the same calendar day.
	 */
	private long mktimeFix()
	{
		Calendar cal = Calendar.getInstance();
		// Seconds and hours are zeroed but milliseconds are not, so currtime is truncated to whole
		// seconds by the division below.
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		long currtime = cal.getTimeInMillis() / 1000;

		String tm = DateFormat.format("yyyy-MM-dd", cal.getTime()).toString();

		CallbackResponse cbobj = new CallbackResponse();

		// CalculateMktimeShift reports its time for today's local midnight in the code field; the
		// difference from the Java epoch seconds of that midnight is the shift. For example, a
		// native value of 1000 for a Java midnight of 400 gives a shift of 600. A non-zero return
		// gives no shift.
		if (CalculateMktimeShift(tm, cbobj) == 0)
			return (long)cbobj.getCode() - currtime;
		else
			return 0;
	}
	
	public Calendar GetSubscriptionExpDate()
	{
		long date = GetSubscriptionExp();
		Calendar cal = Calendar.getInstance();
		// The native expiry value is in the agent's time base; removing the shift turns it back
		// into Java epoch seconds before multiplying by 1000 for milliseconds.
		date -= mktimeFix();
		cal.setTime(new Date((long)date*1000));
		return cal;
	}

    public int SPC_HttpPost(String serverName, String resource, String headers) {
		int retval;
		try {
            String url= serverName+resource;
            // A slash is added only when neither part has one. If both have one, the URL keeps a
            // double slash.
            if(!serverName.endsWith("/") && !resource.startsWith("/")) url=serverName+"/"+resource;
    		HttpURLConnection request=createConnection(url);
			request.setRequestMethod("POST");
            
    		request.setDoInput(true);
    	    request.setDoOutput(true);

    	    this.OnLogHandlerCallback("Java code: "+url, null);

    	    int fixedLength=-1;
		 	if (headers!=null && headers.trim().length()!=0) {
		 		// Headers arrive as lines of "Name: value". A line without ": " leaves prop with
		 		// one element, and prop[1] then throws. That is caught below and reported as a
		 		// connection failure.
		 		String[] props=headers.split("\n");
		 		for(int i=0; i<props.length;i++) {
		 			String[] prop=props[i].split(": ");
		 			if(CyvaTroApp.DEBUG) this.OnLogHandlerCallback("Java code: "+prop[0].trim()+": "+prop[1].trim(), null);
		 			if (prop[0].trim().equalsIgnoreCase("Content-Length")) {
		 				fixedLength=Integer.parseInt(prop[1].trim());
		 				// The header value is trusted as the body length. If the agent's data
		 				// later differs in size, the write fails and the method returns
		 				// SPC_RET_CONNECTION_FAIL.
		 				request.setFixedLengthStreamingMode(fixedLength);
		 			}
		 			request.setRequestProperty(prop[0].trim(), prop[1].trim());
		 		}
		 		// An empty Content-Type is set when the agent gives none, so the connection does
		 		// not add a default form content type.
		 		if (!headers.toLowerCase(Locale.getDefault()).contains("content-type")) request.setRequestProperty("Content-Type","");
		 	}

		 	// Set buffer based on the connection quality
		 	int bufferSize=1024*500;
		 	if (!MiscMethods.isConnectedFast(CyvaTroApp.getAppContext())) bufferSize=1024*8;
		 	setBufferSize(bufferSize);

		 	// If Content-Length is known, change buffer size to this number
		 	if (fixedLength!=-1)
		 		setBufferSize(fixedLength);

		 	// Collect the request data from SPCAgent until it stops returning SPC_RET_OK
	        ByteArrayOutputStream baos=new ByteArrayOutputStream();

	    	// Each requestData call hands over the next chunk of the request body. Any return
	    	// other than SPC_RET_OK ends the loop, so the last call never adds data and retval
	    	// holds that final code. Empty chunks are only logged.
	    	while(true) {
	    		WData d=new WData();
	    		retval=requestData(d);
	    		byte[] data=d.getValue();

	    		if (retval!=SPC_RETVAL.SPC_RET_OK.ordinal()) break;
	    		if (data!=null && data.length > 0) {
	    			baos.write(data);
	    		} else {
	    			this.OnLogHandlerCallback("Empty WData", null);
	    		}
	        }

	        // Read all request data into array
	        baos.flush();
	        baos.close();
	        byte[] req=baos.toByteArray();

	        // With no Content-Length header from the agent, the collected body length is used, so
	        // streaming mode always matches the bytes written below.
	        if (fixedLength==-1) {
	        	request.setRequestProperty("Content-Length", String.valueOf(req.length));
		        request.setFixedLengthStreamingMode(req.length);
	        }

			// Write the array to request
			this.OnLogHandlerCallback("Sended: "+req.length+" bytes", null);
			Map<String,List<String>> requestHeaders = request.getRequestProperties();
	 		DataOutputStream wr = new DataOutputStream(request.getOutputStream());
	 		wr.write(req);

	 		wr.flush();
			this.OnLogHandlerCallback("request executed", null);

			// Ask for proxy credentials while the proxy requires authentication
			if ( request.getResponseCode() == HttpURLConnection.HTTP_PROXY_AUTH ) {
				ProxyAuthHelper proxyhelper;
				if (((CyvaTroApp) CyvaTroApp.getAppContext()).subscribedActivity()==null)
					proxyhelper = new ProxyAuthHelper(CyvaTroApp.getAppContext());
				else
					proxyhelper = new ProxyAuthHelper(((CyvaTroApp) CyvaTroApp.getAppContext()).subscribedActivity());
				int iteration = 0;
	
				// Repeats while the proxy still returns 407 and the helper's dialog returns true.
				// The iteration count tells the helper how many tries have been made.
				while ( request.getResponseCode() == HttpURLConnection.HTTP_PROXY_AUTH && proxyhelper.proxyAuthDialog(iteration++) ) {
					request = proxyhelper.applyTo(request, requestHeaders);
					// The body is written again through the output stream of the retried connection.
					wr = new DataOutputStream(request.getOutputStream());
					wr.write(req);
					wr.flush();
					this.OnLogHandlerCallback("request executed", null);
				}
			}

			int serverResponseCode = request.getResponseCode();
	        this.OnLogHandlerCallback("Java code: Server responseCode:"+String.valueOf(serverResponseCode), null);

 		   	Map<String,List<String>> headerMap = request.getHeaderFields();
 		   	StringBuilder headersReceived=new StringBuilder("");
 		   	for(Map.Entry<String, List<String>> entry : headerMap.entrySet()){
		   		if (!TextUtils.isEmpty(entry.getKey()))
		   			headersReceived.append(entry.getKey().trim()+"="+entry.getValue().get(0).trim()+"\n");
		   	}
 		   	String head=headersReceived.toString();
 		   	this.responseHeaders(head, head.length());

		 	// The response read buffer follows the announced length on a fast connection;
		 	// otherwise, or when the length is unknown, 8 KB or the earlier size is kept.
		 	if (request.getContentLength()>0) {
		 		// Set buffer based on the connection quality
		 		bufferSize=8192;
		 		if (MiscMethods.isConnectedFast(CyvaTroApp.getAppContext())) bufferSize=request.getContentLength();
		 		this.setBufferSize(bufferSize);
		 	}

	        InputStream is = null;
	        // Any status outside 2xx is read from the error stream.
	        // getErrorStream can return null, and Channels.newChannel then throws, which gives a
	        // connection-failure result.
	        if(serverResponseCode>=200 && serverResponseCode<300) {
		 		is = request.getInputStream();
		 	} else {
		 		is = request.getErrorStream();
		 	}

			ByteArrayOutputStream outstream=new ByteArrayOutputStream();
			ReadableByteChannel src = Channels.newChannel(is);
			WritableByteChannel dest = Channels.newChannel(outstream);

			ByteBuffer buffer = ByteBuffer.allocate(this.getBufferSize());
			// Reads until end of stream. flip and clear switch the same buffer between filling and
			// draining, and the inner loop handles partial writes.
			while (src.read(buffer) != -1) {
			    buffer.flip();
			    while(buffer.hasRemaining()){
			        dest.write(buffer);
			    }
			    buffer.clear();
			}
			src.close();
			dest.close();
			is.close();
 		   	wr.close();
 		    request.disconnect();
 		    byte[] data=outstream.toByteArray();

		 	// Pass the response data to SPCAgent
			WData dt=new WData();
			dt.setValue(data);
		 	// The response body is passed to the agent even for error statuses, after the headers
		 	// were given to it through responseHeaders.
		 	responseData(dt);

			this.OnLogHandlerCallback("Readed: "+data.length+" bytes", null);
			// Log XML responses in debug builds
			if(CyvaTroApp.DEBUG && data!=null && data.length>0 && data[0]==60) this.OnLogHandlerCallback("Content: "+new String(data), null);

			// On success the HTTP status code is returned, not an SPC_RETVAL. Callers tell the two
			// apart by value: a thrown exception returns the ordinal of SPC_RET_CONNECTION_FAIL.
			retval=serverResponseCode;
        } catch (Exception ex) {
            this.OnLogHandlerCallback(getClass().getName()+":postRequest: "+ex.toString(), null);
            ex.printStackTrace();
            retval = SPC_RETVAL.SPC_RET_CONNECTION_FAIL.ordinal();
        }
		return retval;
	}

    /**
     * Same flow as SPC_HttpPost with the PUT method: the agent streams the body, proxy auth is
     * retried, and the response goes back through responseHeaders and responseData.
     */
    public int SPC_HttpPut(String serverName, String resource, String headers) {
		int retval;
		try {
            String url= serverName+resource;
            if(!serverName.endsWith("/") && !resource.startsWith("/")) url=serverName+"/"+resource;
    		HttpURLConnection request = createConnection(url);
			request.setRequestMethod("PUT");
            
    		request.setDoInput(true);
    	    request.setDoOutput(true);

    	    this.OnLogHandlerCallback("Java code: "+url, null);

    	    int fixedLength=-1;
		 	if (headers!=null && headers.trim().length()!=0) {
		 		String[] props=headers.split("\n");
		 		for(int i=0; i<props.length;i++) {
		 			String[] prop=props[i].split(": ");
		 			if(CyvaTroApp.DEBUG) this.OnLogHandlerCallback("Java code: "+prop[0].trim()+": "+prop[1].trim(), null);
		 			if (prop[0].trim().equalsIgnoreCase("Content-Length")) {
		 				fixedLength=Integer.parseInt(prop[1].trim());
		 				request.setFixedLengthStreamingMode(fixedLength);
		 			}
		 			request.setRequestProperty(prop[0].trim(), prop[1].trim());
		 		}
		 		if (!headers.toLowerCase(Locale.getDefault()).contains("content-type")) request.setRequestProperty("Content-Type","");
		 	}

		 	// Set buffer based on the connection quality
		 	int bufferSize=1024*500;
		 	if (!MiscMethods.isConnectedFast(CyvaTroApp.getAppContext())) bufferSize=1024*8;
		 	setBufferSize(bufferSize);

		 	// If Content-Length is known, change buffer size to this number
		 	if (fixedLength!=-1)
		 		setBufferSize(fixedLength);

		 	// Collect the request data from SPCAgent until it stops returning SPC_RET_OK
	        ByteArrayOutputStream baos=new ByteArrayOutputStream();

	    	while(true) {
	    		WData d=new WData();
	    		retval=requestData(d);
	    		byte[] data=d.getValue();

	    		if (retval!=SPC_RETVAL.SPC_RET_OK.ordinal()) break;
	    		if (data!=null && data.length > 0) {
	    			baos.write(data);
	    		} else {
	    			this.OnLogHandlerCallback("Empty WData", null);
	    		}
	        }

	        // Read all request data into array
	        baos.flush();
	        baos.close();
	        byte[] req=baos.toByteArray();

	        if (fixedLength==-1) {
	        	request.setRequestProperty("Content-Length", String.valueOf(req.length));
		        request.setFixedLengthStreamingMode(req.length);
	        }

			// Write the array to request
			this.OnLogHandlerCallback("Sended: "+req.length+" bytes", null);
			Map<String,List<String>> requestHeaders = request.getRequestProperties();
	 		DataOutputStream wr = new DataOutputStream(request.getOutputStream());
	 		wr.write(req);

	 		wr.flush();
			this.OnLogHandlerCallback("request executed", null);

			// Ask for proxy credentials while the proxy requires authentication
			if ( request.getResponseCode() == HttpURLConnection.HTTP_PROXY_AUTH ) {
				ProxyAuthHelper proxyhelper;
				if (((CyvaTroApp) CyvaTroApp.getAppContext()).subscribedActivity()==null)
					proxyhelper = new ProxyAuthHelper(CyvaTroApp.getAppContext());
				else
					proxyhelper = new ProxyAuthHelper(((CyvaTroApp) CyvaTroApp.getAppContext()).subscribedActivity());
				int iteration = 0;
	
				while ( request.getResponseCode() == HttpURLConnection.HTTP_PROXY_AUTH && proxyhelper.proxyAuthDialog(iteration++) ) {
					request = proxyhelper.applyTo(request, requestHeaders);
					wr = new DataOutputStream(request.getOutputStream());
					wr.write(req);
					wr.flush();
					this.OnLogHandlerCallback("request executed", null);
				}
			}

			int serverResponseCode = request.getResponseCode();
	        this.OnLogHandlerCallback("Java code: Server responseCode:"+String.valueOf(serverResponseCode), null);

 		   	Map<String,List<String>> headerMap = request.getHeaderFields();
 		   	StringBuilder headersReceived=new StringBuilder("");
 		   	for(Map.Entry<String, List<String>> entry : headerMap.entrySet()){
		   		if (!TextUtils.isEmpty(entry.getKey()))
		   			headersReceived.append(entry.getKey().trim()+"="+entry.getValue().get(0).trim()+"\n");
		   	}
 		   	String head=headersReceived.toString();
 		   	this.responseHeaders(head, head.length());

		 	if (request.getContentLength()>0) {
		 		// Set buffer based on the connection quality
		 		bufferSize=8192;
		 		if (MiscMethods.isConnectedFast(CyvaTroApp.getAppContext())) bufferSize=request.getContentLength();
		 		this.setBufferSize(bufferSize);
		 	}

	        InputStream is = null;
	        if(serverResponseCode>=200 && serverResponseCode<300) {
		 		is = request.getInputStream();
		 	} else {
		 		is = request.getErrorStream();
		 	}

			ByteArrayOutputStream outstream=new ByteArrayOutputStream();
			ReadableByteChannel src = Channels.newChannel(is);
			WritableByteChannel dest = Channels.newChannel(outstream);

			ByteBuffer buffer = ByteBuffer.allocate(this.getBufferSize());
			while (src.read(buffer) != -1) {
			    buffer.flip();
			    while(buffer.hasRemaining()){
			        dest.write(buffer);
			    }
			    buffer.clear();
			}
			src.close();
			dest.close();
			is.close();
 		   	wr.close();
 		    request.disconnect();
 		    byte[] data=outstream.toByteArray();

		 	// Pass the response data to SPCAgent
			WData dt=new WData();
			dt.setValue(data);
		 	responseData(dt);

			this.OnLogHandlerCallback("Readed: "+data.length+" bytes", null);
			// Log XML responses in debug builds
			if(CyvaTroApp.DEBUG && data!=null && data.length>0 && data[0]==60) this.OnLogHandlerCallback("Content: "+new String(data), null);

			retval=serverResponseCode;
        } catch (Exception ex) {
            this.OnLogHandlerCallback(getClass().getName()+":postRequest: "+ex.toString(), null);
            ex.printStackTrace();
            retval = SPC_RETVAL.SPC_RET_CONNECTION_FAIL.ordinal();
        }
		return retval;
	}

    /**
     * GET sends no body, so the agent's requestData is not called. Header lines are split as in
     * the POST method, and a malformed line fails the same way.
     */
    public int SPC_HttpGet(String serverName, String resource, String headers) {
		int retval;
		try {
            String url= serverName+resource;
            if(!serverName.endsWith("/") && !resource.startsWith("/")) url=serverName+"/"+resource;
    		HttpURLConnection request = createConnection(url);
    		request.setRequestMethod("GET");
            
    	    this.OnLogHandlerCallback("Java code: "+url, null);

	 	   if (headers!=null && headers.trim().length()!=0) {
		 	   String[] props=headers.split("\n");
		 	   for(int i=0; i<props.length;i++) {
		 		   	String[] prop=props[i].split(": ");
		 			if(CyvaTroApp.DEBUG) this.OnLogHandlerCallback("Java code: "+props[i], null);
		 		   	request.setRequestProperty(prop[0].trim(), prop[1].trim());
		 	   }
	 	   }

	 	   Map<String,List<String>> requestHeaders = request.getRequestProperties();
	 	   request.connect();

		 	// Ask for proxy credentials while the proxy requires authentication
		 	if ( request.getResponseCode() == HttpURLConnection.HTTP_PROXY_AUTH ) {
		 		ProxyAuthHelper proxyhelper;
				if (((CyvaTroApp) CyvaTroApp.getAppContext()).subscribedActivity()==null)
					proxyhelper = new ProxyAuthHelper(CyvaTroApp.getAppContext());
				else
					proxyhelper = new ProxyAuthHelper(((CyvaTroApp) CyvaTroApp.getAppContext()).subscribedActivity());
				int iteration = 0;
	
				while ( request.getResponseCode() == HttpURLConnection.HTTP_PROXY_AUTH && proxyhelper.proxyAuthDialog(iteration++) ) {
					request = proxyhelper.applyTo(request, requestHeaders);
					// connect is called again on the connection returned by the helper, so that
					// getResponseCode checks the retried request.
					request.connect();
				}
			}

 		   	int serverResponseCode = request.getResponseCode();
		    this.OnLogHandlerCallback("Java code: Server responseCode:"+String.valueOf(serverResponseCode), null);

	 		Map<String,List<String>> headerMap = request.getHeaderFields();
	 		StringBuilder headersReceived=new StringBuilder("");
	 		for(Map.Entry<String, List<String>> entry : headerMap.entrySet()){
		   		if (!TextUtils.isEmpty(entry.getKey()))
		   			headersReceived.append(entry.getKey().trim()+"="+entry.getValue().get(0).trim()+"\n");
		   	}
	 		String head=headersReceived.toString();
		   	this.responseHeaders(head, head.length());

	 		// Set buffer based on the connection quality
	 		int bufferSize=1024*500;
		 	if (!MiscMethods.isConnectedFast(CyvaTroApp.getAppContext())) bufferSize=1024*8;
		 	
		 	setBufferSize(bufferSize);
		 	// If Content-Length is known, change buffer size to this number
		 	if (request.getContentLength()>0) {
		 		// Set buffer based on the connection quality
		 		bufferSize=8192;
		 		if (MiscMethods.isConnectedFast(CyvaTroApp.getAppContext())) bufferSize=request.getContentLength();
		 		this.setBufferSize(bufferSize);
		 	}

	        InputStream is = null;
	        if(serverResponseCode>=200 && serverResponseCode<300) {
		 		is = request.getInputStream();
		 	} else {
		 		is = request.getErrorStream();
		 	}

			ByteArrayOutputStream outstream=new ByteArrayOutputStream();
			ReadableByteChannel src = Channels.newChannel(is);
			WritableByteChannel dest = Channels.newChannel(outstream);

			ByteBuffer buffer = ByteBuffer.allocate(this.getBufferSize());
			while (src.read(buffer) != -1) {
			    buffer.flip();
			    while(buffer.hasRemaining()){
			        dest.write(buffer);
			    }
			    buffer.clear();
			}
			src.close();
			dest.close();
			is.close();
 		    request.disconnect();
 		    byte[] data=outstream.toByteArray();

		 	// Pass the response data to SPCAgent
			WData dt=new WData();
			dt.setValue(data);
		 	responseData(dt);

			this.OnLogHandlerCallback("Readed: "+data.length+" bytes", null);
			// Log XML responses in debug builds
			if(CyvaTroApp.DEBUG && data!=null && data.length>0 && data[0]==60) this.OnLogHandlerCallback("Content: "+new String(data), null);

			retval=serverResponseCode;
        } catch (Exception ex) {
        	this.OnLogHandlerCallback(getClass().getName()+":getRequest: "+ex.toString(), null);
        	ex.printStackTrace();
        	retval= SPC_RETVAL.SPC_RET_CONNECTION_FAIL.ordinal();
        }
		return retval;
	}
    
    private HttpURLConnection createConnection(String uri) throws Exception {
    	HttpURLConnection request;
		// The host is converted through getIDNUrl, then normalized through URI, which removes "."
		// and ".." path segments. A URL that fails to parse throws to the caller's catch.
		URL url = new URL(MiscMethods.getIDNUrl(uri)).toURI().normalize().toURL();
		if(url.getProtocol().equalsIgnoreCase("https")) {
			request = (HttpsURLConnection)url.openConnection();
		} else {
			request = (HttpURLConnection)url.openConnection();
		}
		// Only the connect timeout is set. Reads have no timeout set here.
		request.setConnectTimeout(5000);
    	return request;
    }
    
    /** Null-safe accessors for CallbackResponse */
    public void reset(CallbackResponse obj) {
    	if(obj != null)
    		obj.reset();
    }
    public void setMess(CallbackResponse obj, String s) {
    	if(obj != null)
    		obj.setMess(s);
    }
    public String getMess(CallbackResponse obj) {
    	if(obj != null)
    		return obj.getMess();
    	return null;
    }
    public void setResult(CallbackResponse obj, long l) {
    	if(obj != null)
    		obj.setResult(l);
    }
    public long getResult(CallbackResponse obj) {
    	if(obj != null)
    		return obj.getResult();
    	return -1;
    }
    public void setCode(CallbackResponse obj, int i) {
    	if(obj != null)
    		obj.setCode(i);
    }
    public void setCode(CallbackResponse obj, SPC_RETVAL i) {
    	if(obj != null)
    		obj.setCode(i.ordinal());
    }
    public void setSuccessfulCode(CallbackResponse obj, boolean b) {
    	if(obj != null)
    		obj.setStatus(b);
    }
    public int getCode(CallbackResponse obj) {
    	if(obj != null)
    		return obj.getCode();
    	return -1;
    }
    public Object getObject(CallbackResponse obj) {
    	if(obj != null)
    		return obj.getObject();
    	return null;
    }
    public void setObject(CallbackResponse obj, Object ob) {
    	if(obj != null)
    		obj.setObject(ob);
    }
    public boolean getSuccessful(CallbackResponse obj) {
    	if(obj != null)
    		return obj.getStatus();
    	return false;
    }

    /**
     * Call-outs to the SPC Agent native library.
     */
    public native int SetAuthCredentials(String login, String password);
    public native int HomeCall();
    public native int ConnectAccount(String email, String password, String DeviceName);
    public native int DisconnectAccount();
    public native int ActivateSubscription(String activationCode);
    public native int ActivateLifetimeSubscription(String authorizationID, CallbackResponse obj);
    /**
     * Call-outs to the SPC Agent native library.
    */
    private native int InitializeSPCAgent(CallbackResponse obj);
    public native int FinalizeSPCAgent();
    public native int RegisterAccount(String email, String password);
    public native int RegisterLogHandler();
    public native int UnregisterLogHandler();
    public native int CloudDatabaseExists(CallbackResponse obj);
    public native int GetConnectionStatus(CallbackResponse obj);
    public native int GetLastStatus(CallbackResponse obj);
    public native int getBufferSize();
    private native long GetSubscriptionExp();
    public native int GetLicenseType(CallbackResponse obj);
    private native int CalculateMktimeShift(String date, CallbackResponse obj);
    public native int SetServerName(String serverUrl);
    public native int GetAltEmail(CallbackResponse obj);
    public native int SetAltEmail(String value);
    public native int GetAuthCredentials(CallbackResponse obj);
    protected native int LocalSyncSynchronize(String pin);
    
    public native int Synchronize(int mode);
    public native int GetURLWithParameters(String type, String url, CallbackResponse obj);
    public native int ReportError(String page);
    private native int CheckForUpdatesExNative(String componentName, String componentVersion);
    public native int LocalSyncProcessMessage(String text, String message);
    public native int LocalSyncResetPIN(String value);
    public native void setBufferSize(int bytes);
    
    /**
     * Call-backs of the SPC Agent native library used for interchange of http request and response packets.
    */
    private native int requestData(WData data);
    private native int responseData(WData data);
    private native int responseHeaders(String head, int len);
    
    
}
