package com.samsung.android.sdk.professionalaudio;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * SapaService class, use for SapaService control.
 * SapaService uses the audio driver for low latency interface.
 *
 *<p>
 * Coding sample
 * <pre class="prettyprint">
 * try {
 * 		 // instantiate sapa engine
 * 		 mSapaService = new SapaService();
 * } catch (InstantiationException e) {
 * 		 Toast.makeText(mContext, "InstantiationException", Toast.LENGTH_SHORT).show();
 * }
 * ...
 * // register the processor and set the auto start.
 * mSapaService.register(mSapaProcessor, true);
 *
 * ...
 *
 * // start the local backend with system default latency mode.
 * mSapaService.start(SapaService.START_PARAM_DEFAULT_LATENCY);
 * </pre>
 *</p>
 *@see SapaPort, SapaPortConnection, SapaPluginInfo, SapaProcessor
 */
public final class SapaService {

	/**
	 * This is static, so every SapaService object shares it, and each constructor call replaces it
	 * with SapaServiceInternal.getInstance(). It stays null until the first successful
	 * construction. Some methods check it and return null or false; the others call it directly.
	 */
	static SapaServiceInternal mInstance;
	
    /** For use with the {@link #start} method.
     *  This parameter uses AudioDevice default configuration.
     */
    public final static int START_PARAM_DEFAULT_LATENCY = 0x0;
    
    /** For use with the {@link #start} method.
     *  This parameter is applied to lowest latency profile.
     */
    public final static int START_PARAM_LOW_LATENCY = 0x1;
    
    /** For use with the {@link #start} method.
     *  This parameter is applied to middle latency profile.
     */
    public final static int START_PARAM_MID_LATENCY = 0x2;
    
    /** For use with the {@link #start} method.
     *  This parameter is applied to high latency profile.
     */
    public final static int START_PARAM_HIGH_LATENCY = 0x4;
    
    /**
     * This flag is package-private and is not listed among the public start parameters. start sets
     * it itself from the global USB setting.
     */
    static final int START_PARAM_JACK_USE_USB = 0x40;
   
    /** For use with the {@link #start} method.
     *  This parameter do not process the capture frame.
     */
    public final static int START_PARAM_EXCEPT_CAPTURE = 0x20;
    
    /** For use with the {@link #start} method.
     *  This parameter uses dummy injection.
     */
    public final static int START_PARAM_USE_DUMMY = 0x10;
    
    /** For use with the {@link Parameters#getAudioDeviceControlStatus} method.
     * USB audio device type.
     */
    public static final int AUDIO_DEVICE_USB = 0x1;
    /** Status of the audio control
     * Audio device control is enabled.
     */
    public static final int STATUS_ENABLED = 0x1;
    /** Status of the audio control
     * Audio device control is disabled.
     */
    public static final int STATUS_DISABLED = 0x0;
    /** Status of the audio control
     * Do not attach audio device.
     */
    public static final int STATUS_DEVICE_NOT_FOUND = 0x2;
    
    /**
     * Returns a SapaService instance
     * @throws InstantiationException if the initialize function is not called.
     *
     */
    public SapaService() throws InstantiationException {
    	// The initialization check must come before getInstance, so no instance is obtained when
    	// Sapa.initialize() has not run.
    	if (!Sapa.mIsInitialized)
			throw new InstantiationException("Sapa is NOT initialized - Need to call Sapa.initialize()");
    	mInstance = SapaServiceInternal.getInstance();
    }
    /**
     *Connect the output port(s) of sapaPort1 to the input port(s) of sapaPort2.<br>
     *The sapaPort1 and sapaPort2 must not be NULL
     *value. The output port(s) must be for AudioSource, plugin, or system output port. The input port(s) 
     *must be for AudioSink, plugin, or system input port.
     *
     * @param sapaPort1 The SapaPort which have the output port(s).
     * @param sapaPort2 The SapaPort which have the input port(s).
     * @see #disconnect(SapaPort, SapaPort)
     */
	public void connect(SapaPort sapaPort1, SapaPort sapaPort2){
		 // The connection is built from the ports' full names, so only the names of the two ports
		 // reach the engine.
		 mInstance.connect(new SapaPortConnection(sapaPort1.getFullName(), sapaPort2.getFullName()));
	}
	
	/**
     *Connect the output port(s) of sapaPortConnection.srcPortName to the input port(s) of sapaPortConnection.sinkPortName.<br>
     *The sapaPortConnection must not be NULL value.
     *
     * @param sapaPortConnection The SapaPortConnection instance which have the set of source port name and sink port name.
     * @see #disconnect(SapaPortConnection)
     */
	public void connect(SapaPortConnection sapaPortConnection) {
		mInstance.connect(sapaPortConnection);
	}
	/**
	 * Disconnect the output port(s) of sapaPort1 from the input port(s) of sapaPort2.<br>
	 *The sapaPort1 and sapaPort2 must not be NULL
     *value. The output port(s) must be for AudioSource, plugin, or system output port. The input port(s) 
     * must be for AudioSink, plugin, or system input port. If these ports are not connected, it will be ignored.
     * @param sapaPort1 The SapaPort which have the output port(s).
     * @param sapaPort2 The SapaPort which have the input port(s).
	 * @see #disconnect(SapaPortConnection)
	 * @see #connect(SapaPort, SapaPort)
	 */
	public void disconnect(SapaPort sapaPort1, SapaPort sapaPort2) {
		 // The request is built from full names exactly as in connect, so the same pair of ports
		 // undoes that connection.
		 mInstance.disconnect(new SapaPortConnection(sapaPort1.getFullName(), sapaPort2.getFullName()));
	}

	/**
	 * Disconnect the output port(s) of sapaPortConnection.srcPortName from the input port(s) of sapaPortConnection.sinkPortName.<br>
	 *The sapaPortConnection must not be NULL value.
     * If these ports are not connected, it will be ignored.
	 * @param sapaPortConnection The SapaPortConnection instance which have the set of source port name and sink port name.
	 * @see #disconnect(SapaPort, SapaPort)
	 * @see #connect(SapaPort, SapaPort)
	 */
	public void disconnect(SapaPortConnection sapaPortConnection) {
		mInstance.disconnect(sapaPortConnection);
	}

	/**
	 * Disconnect all connection.
	 * @see #disconnect(SapaPort, SapaPort)
	 * @see #disconnect(SapaPortConnection)
	 */

	public void disconnectAllConnection() {
		mInstance.disconnectAllConnection();
	}

	/**
	 * Get all connections.<br>
	 * If there is no connection in the engine, null is returned.
	 * @return The list of {SapaPortConnection}. This includes audio source to plugin, plugin to plugin, plugin to audio sink, and audio source to audio sink.
	 * @see #connect(SapaPort, SapaPort)
	 * @see #connect(SapaPortConnection)
	 */
	public List<SapaPortConnection> getAllConnection() {
		return mInstance.getAllConnection();
	}
	
	/**
	 * Get all installed sapaprocessor..<br>
	 * @return The list of {SapaPluginInfo}
	 */
	public List<SapaPluginInfo> getAllPlugin() {
		return mInstance.getAllPlugin();
	}
	
	/**
	 * Get all available ports.<br>
	 * If there is no available port, null is returned.
	 * @return The list of {SapaPort}. This includes audio source 
     * to capture to plugin and plugin to playback to audio sink ports.
	 */
	public List<SapaPort> getAllPort() {
		return mInstance.getAllPort();
	}
	
	/**
	 * Get the loopback port with the given base name.<br>
	 * If there is no matching loopback port, null is returned.
     * If there is multiple loopback ports, The first port is returned.
     * @param baseid The base name of the loopback port.
	 * @return The {SapaPort} whose full name is "loopback:" followed by the base name.
	 */
	public SapaPort getLoopbackPort(String baseid) {
		if (mInstance == null)
			return null;
		
		List<SapaPort> allPorts = mInstance.getAllPort();
		
		for (SapaPort sp : allPorts) {
			// The match is exact on the full name, so baseid "x" matches only "loopback:x". A null
			// baseid is concatenated as the text "null".
			if (sp.getFullName().contentEquals("loopback:" + baseid))
				return sp;
		}
		return null;
	}
    
	/**
	 * Get all loopback ports.<br>
	 * If there is no any loopback port, null is returned.
     * @return The list of {SapaPort} whose full name starts with "loopback:".
	 */
	public List<SapaPort> getLoopbackPorts() {
		if (mInstance == null)
			return null;
		
		List<SapaPort> allPorts = mInstance.getAllPort();
		List<SapaPort> loopbackPoints = new ArrayList<SapaPort>();
		
		for (SapaPort sp : allPorts) {
			// This is a prefix test, so every port whose full name begins with "loopback:" is
			// collected in list order.
			if (sp.getFullName().startsWith("loopback:"))
				loopbackPoints.add(sp);
		}
		// No match yields null rather than an empty list.
		return loopbackPoints.isEmpty()?null:loopbackPoints;
	}
    
    
    /**
	 * Get the current parameter values.<br>
	 * This function returns the current sample rate and the buffer size.<br>
	 * So, the application can know the system default configuration.
	 * @return The current parameter values.
	 * @see Parameters
	 */
	public Parameters getParameters() {
		return mInstance.getParameters();
	}
	
	Settings getSettings() {
		return mInstance.getSettings();
	}
	
	/**
	 * Get the port for system capture or playback..<br>
	 * If there is no matching port, or the name is a reserved system capture or playback name, null is returned.
     * If there is multiple matching ports, The first port is returned.
     * @param portName The port name without the "in:" or "out:" prefix.
	 * @return The {SapaPort} whose full name is "in:" or "out:" followed by the port name.
	 */
	public SapaPort getSystemPort(String portName) {
		 SapaPort found = null;
		 // Each early exit returns null: no instance, a null name, or a reserved name.
		 if (mInstance == null)
			 return found;
		 if (portName == null)
			 return found;
		 // Names with the reserved capture or playback prefixes are refused before the search, so
		 // those ports cannot be fetched through this method.
		 if (portName.startsWith("__system_capture_"))
			 return found;

		 if (portName.startsWith("__system_playback_"))
			 return found;
		 List<SapaPort> allPorts = mInstance.getAllPort();
		 // For each port the "in:" name is tested before the "out:" name, and the first port in
		 // list order wins. For example, portName "mic" matches "in:mic" or "out:mic", whichever
		 // comes first.
		 for(SapaPort sp: allPorts) {
			 if (sp.getFullName().contentEquals("in:" + portName)) {
				 found = sp;
				 break;
			 }
			 if (sp.getFullName().contentEquals("out:" + portName)) {
				 found = sp;
				 break;
			 }
		 }
		 
		 return found;
	}

    /**
	 * Get the system input and output ports.<br>
	 * If there is no such port, null is returned.
     * @return The list of {SapaPort} whose full name starts with "in:" or "out:",
     * except the reserved system capture and playback ports.
	 */
	public List<SapaPort> getSystemPorts() {
		if (mInstance == null)
			return null;
		
		List<SapaPort> allPorts = mInstance.getAllPort();
		List<SapaPort> systemPorts = new ArrayList<SapaPort>();
		
		for (SapaPort sp : allPorts) {
			// Only "in:" and "out:" ports are considered. "in:__system_capture_1" is skipped,
			// while "in:foo" and "out:bar" are kept.
			if (sp.getFullName().startsWith("in:") || sp.getFullName().startsWith("out:")) {
				if (sp.getFullName().startsWith("in:__system_capture_") || sp.getFullName().startsWith("out:__system_playback_"))
					continue;
				systemPorts.add(sp);
			}
		}
		// An empty result is returned as null rather than an empty list, so callers must check for
		// null.
		return systemPorts.isEmpty()?null:systemPorts;
	}
	boolean isAudioUSBDeviceAttached()
	{
		if (mInstance == null)
			return false;
		return mInstance.isAudioUSBDeviceAttached();
	}
   
	/**
	 * Checks the parameter port is the one of the port from the port list of the current backend engine.<br>
	 * If the port does not exist, the function returns false.
     * @param port The SapaPort instance to find from the current backend engine.
	 * @return The result of equal check.
	 * @throws IllegalArgumentException if port is null.
	 */
	public boolean isAvailablePort(SapaPort port) {
		if (port == null)
			throw new IllegalArgumentException("argument port is null");
		List<SapaPort> allPorts = mInstance.getAllPort();
		SapaPort foundPort = null;
		for (SapaPort sp: allPorts) {
			// Membership is decided by SapaPort.equals against each port currently reported by the
			// engine. It is not based on reference identity.
			if (sp.equals(port)) {
				foundPort = sp;
				break;
			}
		}
		return foundPort != null;
	}
	
	/**
	 * Returns the status of the backend engine is running or not.
	 * @return <code>true</code> if the backend engine is running.
	 * Otherwise, <code>false</code>.
	 */
	public boolean isStarted() {
		return mInstance.isStarted();
	}
    /**
	 * Register SapaProcessor as the target processor for backend engine.<br>
	 * Register SapaProcessor is the mandatory for the backend engine.
	 * @param sapaProcessor The SapaProcessor instance to register to the backend.
	 * @throws InstantiationException The backend engine could not
	 * find the suggested processor with argument sapaProcessor.<br>
	 * if the backend does not create the processor, this exception occurs.
	 * @see #unregister(SapaProcessor)
	 */
	public void register(SapaProcessor sapaProcessor) throws InstantiationException {
		// Registering without an explicit flag always passes autoAdd as true.
		mInstance.register(sapaProcessor,  true);
	}
	
	/**
	 * Register SapaProcessor as the target processor for backend engine.<br>
	 * Register SapaProcessor is the mandatory for the backend engine.
	 * @param sapaProcessor The SapaProcessor instance to register to the backend.
	 * @param autoAdd notify that the register process will create the corresponding sapaport automatically.
	 * @throws InstantiationException The backend engine could not
	 * find the suggested processor with argument sapaProcessor.<br>
	 * if the backend does not create the processor, this exception occurs.
	 * @see #unregister(SapaProcessor)
	 */
	public void register(SapaProcessor sapaProcessor, boolean autoAdd) throws InstantiationException {
		mInstance.register(sapaProcessor,  autoAdd);
	}
	
	/**
	 * This returns false while mInstance is null, so the attached state is not recorded.
	 */
	boolean setAudioUSBDeviceAttached(boolean attached)
	{
		if (mInstance == null)
			return false;
		
		return mInstance.setAudioUSBDeviceAttached(attached);
	}
	
	/**
	 * This does nothing while mInstance is null.
	 */
	void setGlobalLatencySettingValueChanged(int latencyControl) {
		if (mInstance != null)
			mInstance.setGlobalLatencySettingValueChanged(latencyControl);
	}
	
	/**
	 * This does nothing while mInstance is null.
	 */
	void setGlobalUSBSettingValueChanged(int usbControl) {
		if (mInstance != null)
			mInstance.setGlobalUSBSettingValueChanged(usbControl);
	}
	
	/**
	 * Activate or deactivate the power saving mode.
	 * @param enabled The flag to set the power saving mode.
	 * @return flag to notify that the call was successful.
	 */
	public boolean setPowerSavingEnabled(boolean enabled) {
		// This returns false without reaching the engine when no instance exists.
		if (mInstance == null)
			return false;
		return mInstance.setPowerSavingEnabled(enabled);
		
	}
	
	void setSettings(Settings settings) {
		mInstance.setSettings(settings);
	}
	
	/**
	 * Set the position of frame number for each sapaProcessor
	 * @param frame The position of frame
	 */
	public void setTransportFrame(int frame){
		mInstance.setTransportFrame(frame);
	}
	
	/**
	 * Set the transport position as bar, beat and tick for each sapaProcessor
	 * @param bar The bar position.
	 * @param beat The beat position.
	 * @param tick The tick position.
	 */
	public void setTransportPosition(int bar, int beat, int tick){
		mInstance.setTransportPosition( bar, beat, tick);
	}
	
	/**
	 * Set the time period in seconds for the master timeout period
	 * @param to The timeout period in seconds
	 */
	public void setTransportTimeout(double to) {
		mInstance.setTransportTimeout(to);
	}
	
	/**
	 * This returns false while mInstance is null.
	 */
	boolean setUseUSBEnabled(boolean enabled)
	{
		if (mInstance == null)
			return false;
		
		return mInstance.setUseUSBEnabled(enabled);
	}

	/**
	 * Request the backend to start and connect the audio paths between sapa processors.
     * Normally, call this at activity onStart().
	 *This function should be used with the start parameters.<br>
	 *The enumerated constants can be combined with bitwise OR to form the parameter for the system backend.<br>
	 *The following table contains valid combinations of <code>SapaService.START_PARAM</code> constants.
	 *
	 *<table border="1">
	 *<tr><td><b>Backend Mode</b></td>
	 *<td><b>SapaService Constants</b></td>
	 *<td><b>Description</b></td></tr>
	 *<tr>
	 *<td>The default system latency</td><td>{@link #START_PARAM_DEFAULT_LATENCY}</td>
	 *		<td>Apply the system default latency mode. Use default option of the Parameter from getParameters().</td>
	 *</tr>
	 *<tr>
	 *<td>Lowest latency</td><td>{@link #START_PARAM_LOW_LATENCY}</td>
	 *<td>Apply the lowest latency mode. Registered SapaProcessor will be created  and called with the lowest blocksize.
	 *It returns the sampling rate and blocksize for the current available hardware and system configuration. We can get this value via getParameters().</td>
	 *</tr>
	 *<tr>
	 *<td>Middle latency</td><td>{@link #START_PARAM_MID_LATENCY}</td>
	 *<td>Apply the Middle latency mode. Registered SapaProcessor will be created  and called with the middle blocksize.
	 *It returns the sampling rate and blocksize for the current available hardware and system configuration. We can get this value via getParameters().</td>
	 *</tr>
	 *<tr>
	 *<td>Highest latency</td><td>{@link #START_PARAM_HIGH_LATENCY}</td>
	 *<td>Apply the highest latency mode. Registered SapaProcessor will be created  and called with the highest blocksize.
	 *It returns the sampling rate and blocksize for the current available hardware and system configuration. We can get this value via getParameters().</td>
	 *</tr>
	 *<tr><td>No Capture</td><td>{@link #START_PARAM_EXCEPT_CAPTURE}</td>
	 *<td>Remove all capture device from the backend system, and all audio capture frames will be regarded as silence. Backend engine will mixes all playback audio which includes all input capture.</td></tr>
	 *<tr><td>One Capture Dummy</td><td>{@link #START_PARAM_USE_DUMMY}</td>
	 *<td>If the Capture device does not exist, an dummy capture will be created to the backend system. If START_PARAM_EXCEPT_CAPTURE does not set, ignore this flag.</td></tr>
	 *</table>
	 * 
	 * @param startParams The start parameters this is combined bitwise OR
     * of {@link #START_PARAM_DEFAULT_LATENCY},
	 * {@link #START_PARAM_LOW_LATENCY},
	 * {@link #START_PARAM_HIGH_LATENCY},
	 * {@link #START_PARAM_EXCEPT_CAPTURE},
	 * {@link #START_PARAM_USE_DUMMY}
	 * .
	 * @throws IllegalArgumentException if startParams is invalid.
	 * @see #stop(boolean)
	 */
	public void start(int startParams) {
		// Only the bits in 0x77 are accepted: 0x1, 0x2, 0x4, 0x10, 0x20 and 0x40. For example,
		// 0x21 (low latency without capture) passes, while 0x8 or 0x80 throws. The package-private
		// USB bit 0x40 is inside the mask, so a caller passing it is not rejected.
		if ((startParams & 0x77) != startParams)
			throw new IllegalArgumentException("invalid argument");
		// getSettings may return null. In that case the latency and USB adjustments below are
		// skipped and startParams is passed through as given.
		Settings settings = getSettings();
		
		// no latency flag given: take the latency from the global settings
		if (settings != null && ((startParams & 0x7) == 0)) {
			// This is reached only when none of the three latency bits (0x7) are set. A new
			// Settings holds 0, which is DEFAULT_LATENCY_MID, and setDefaultLatency refuses other
			// values, so the default branch maps anything else to mid as well.
			int setting = settings.getDefaultLatency();
			
			switch (setting) {
			case Settings.DEFAULT_LATENCY_HIGH:
				startParams |= SapaService.START_PARAM_HIGH_LATENCY;
				break;
			case Settings.DEFAULT_LATENCY_LOW:
				startParams |= SapaService.START_PARAM_LOW_LATENCY;
				break;
			case Settings.DEFAULT_LATENCY_MID:
			default:
				startParams |= SapaService.START_PARAM_MID_LATENCY;
				break;
			}
		}
		
		// The USB bit is added only when the global choice is USB_USE_SAPA and a USB audio device
		// is flagged as attached. isAudioUSBDeviceAttached returns false while mInstance is null.
		if (settings!=null && settings.getUSBControl() == Settings.USB_USE_SAPA && isAudioUSBDeviceAttached())
		{
			startParams |= SapaService.START_PARAM_JACK_USE_USB;
		}
		// The engine is started before any broadcast, so the ASK_CONTROL prompt is sent only after
		// start has been requested. With USB_ASK_ALWAYS the USB bit is never set above.
		mInstance.start(startParams);
		// The prompt goes out only when the choice is USB_ASK_ALWAYS, a USB device is flagged as
		// attached and Sapa holds a context to send from.
		if (settings!=null && settings.getUSBControl() == Settings.USB_ASK_ALWAYS && isAudioUSBDeviceAttached() && Sapa.getContext() != null) {
			// Any failure while sending the broadcast is discarded, so start returns normally once
			// mInstance.start has been called.
			try {
				Intent broadCast = new Intent();
				broadCast.setAction("com.samsung.android.sdk.professionalaudio.action.ASK_CONTROL");
				Sapa.getContext().sendBroadcast(broadCast);
			} catch (Exception e) {} catch (Throwable e) {}
		}
	}
	
	/**
     * Start local backend process manually to synchronize the start time with the audio start time.
     */
	public void startTransport(){
		mInstance.startTransport();
	}
    
	/**
	 * Request the backend to stop and request disconnection the audio paths between sapa processors.<br>
	 * 
	 * @param force a flag notify to stop all plugins even the sapaprocessor's autostart flag is false.
	 * @see #start(int)
	 */
	public void stop(boolean force) {
		mInstance.stop(force);
	}

	/**
     * Stop local backend process.
     */
	public void stopTransport(){
		mInstance.stopTransport();
	}
    
    
	/**
	 * Unregister an instance of SapaProcessor as the target sapa processor for backend engine. <br>
     * This request disconnection from the audio path and call the destroy action of SapaProcessor.

     * @param sapaProcessor The SapaProcessor instance to unregister.
	 * @see #register(SapaProcessor)
	 */
	public void unregister(SapaProcessor sapaProcessor) {
		mInstance.unregister(sapaProcessor);
	}
	   /**
     * Class for viewing the backend parameters.
     * <p>
     * Getting the backend parameters from SapaService.SapaService Object <br>
     * We could get supported backend parameters
     * such as buffer size and sample rate
     * from this class
     *
     * @see SapaService.SapaService Object
     */
    public static final class Parameters {
        /* 240 Buffer size for the system backend  */
        public static final int BUFFER_SIZE_240 = 240;
        /* 480 Buffer size for the system backend  */
        public static final int BUFFER_SIZE_480 = 480;
        /* 960 Buffer size for the system backend  */
        public static final int BUFFER_SIZE_960 = 960;
        /* 44100 Sample rate for the system backend  */
        public static final int SAMPLE_RATE_44100 = 44100;
        /* 48000 Sample rate for the system backend  */
        public static final int SAMPLE_RATE_48000 = 48000;
        
        /* The high latency configurations */
        public static final String LATENCY_HIGH = "high";
        /* The mid latency configurations */
        public static final String LATENCY_MID = "mid";
        /* The low latency configurations */
        public static final String LATENCY_LOW = "low";
        
        private int mAvailableSapaProcessorCount;
        private int mBufferSize;
        private String mLatency;
        private int mSampleRate;
        
        /**
         * The status starts as device-not-found and changes only when setUSBAudioControl receives
         * USB_USE_ANDROID or USB_USE_SAPA.
         */
        private int mUSBAudioDeviceControlStatus = STATUS_DEVICE_NOT_FOUND;
        
        public int getAudioDeviceControlStatus(int audio_type) {
        	// Only AUDIO_DEVICE_USB is recognised. Every other type reports
        	// STATUS_DEVICE_NOT_FOUND.
        	if (audio_type == SapaService.AUDIO_DEVICE_USB)
        		return mUSBAudioDeviceControlStatus;
        	return STATUS_DEVICE_NOT_FOUND;
        }

        /**
         * Get the number of SapaProcessors available in the backend engine.

         * @return count of the available SapaProcessors
         */
        public int getAvailableSapaProcessorCount() {
        	return mAvailableSapaProcessorCount;
        }
    
        /**
         * Get the supported audio buffer sizes for Audio Audio backend engine. <br>
         *
         */
        public int getBufferSize() {
        	return mBufferSize;
        } 
    
        /**
         * Get the supported audio latency configurations for SapaService Audio backend engine. <br>
         *
         */
        public String getLatency() {
        	return mLatency;
        } 
    
    
        /**
         * Get the supported audio sample rates for SapaService Audio library<br>
         *
         */
        public int getSampleRate() {
        	return mSampleRate;
        } 
    
        void setAvailableSapaProcessorCount(int value) {
        	mAvailableSapaProcessorCount = value;
        }
        void setBufferSize(int value) {
        	mBufferSize = value;
        }
        /**
         * Only the three known strings are stored, and the shared constant is assigned, so
         * getLatency returns one of LATENCY_HIGH, LATENCY_MID or LATENCY_LOW. Null or any other
         * text keeps the previous value, which is null until first set.
         */
        void setLatency(String value) {
        	if (value != null) {
		        if (value.contentEquals(LATENCY_HIGH)) {
		        	mLatency = LATENCY_HIGH;
		        } else if (value.contentEquals(LATENCY_MID)) {
		        	mLatency = LATENCY_MID;
		        } else if (value.contentEquals(LATENCY_LOW)) {
		        	mLatency = LATENCY_LOW;
		        } 
        	}
        }
	
        void setSampleRate(int value) {
        	mSampleRate = value;
        }

        // the USB control setting: Android releases the USB audio device, SAPA locks it
        void setUSBAudioControl(int usbFlag) {
        	// USB_ASK_ALWAYS and unknown values leave the previous status unchanged.
        	if (usbFlag == Settings.USB_USE_ANDROID)
        		mUSBAudioDeviceControlStatus = STATUS_DISABLED;
        	else if (usbFlag == Settings.USB_USE_SAPA)
        		mUSBAudioDeviceControlStatus = STATUS_ENABLED;
        }
	
    } 
    /**
     * Global latency and USB choices consulted by start. Both fields default to 0, which means
     * DEFAULT_LATENCY_MID and USB_ASK_ALWAYS.
     */
    final static class Settings {
    	private int mDefaultLatency;
    	private int mUSBControl;
    	
    	/**
    	 * The USB choice constants. 0 is the value a new Settings starts with.
    	 */
    	public static final int USB_ASK_ALWAYS = 0;
    	public static final int USB_USE_SAPA = 1;
    	public static final int USB_USE_ANDROID = 2;
    	
    	/**
    	 * The latency choice constants. 0 is the value a new Settings starts with, so mid is the
    	 * initial default.
    	 */
    	public static final int DEFAULT_LATENCY_MID = 0;
    	public static final int DEFAULT_LATENCY_HIGH = 1;
    	public static final int DEFAULT_LATENCY_LOW = 2;
    	
    	
    	public int getDefaultLatency() {
    		return mDefaultLatency;
    	}
    	public int getUSBControl() {
    		return mUSBControl;
    	}
    		
    	/**
    	 * Values outside the three latency constants are ignored and the current value is kept.
    	 */
    	public void setDefaultLatency(int value) {
    		if (value == DEFAULT_LATENCY_HIGH ||
    			value == DEFAULT_LATENCY_MID ||
    			value == DEFAULT_LATENCY_LOW)
    			mDefaultLatency = value;
    	}
    	
    	/**
    	 * Values outside the three USB constants are ignored and the current value is kept.
    	 */
    	public void setUSBControl(int value) {
    		if (value == USB_USE_ANDROID ||
    			value == USB_USE_SAPA ||
    			value == USB_ASK_ALWAYS)
    			mUSBControl = value;
    	}
    }
    
    
}
