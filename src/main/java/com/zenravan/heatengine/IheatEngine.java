package com.zenravan.heatengine;

/**
 * Engine interface used by the UI and the background service. Most calls return an int status code
 * instead of throwing. getParameters returns normalized values, and HeatBgService maps entry i
 * through Param.get(i).denormalize before saving, so the array order must match Param indices.
 */
public interface IheatEngine 
{
	/**
	 * Tells the engine that a license error occurred.
	 */
	public int notifyLicenseError();
	
	/**
	 * Queries whether the latency setting can currently be changed.
	 */
	public int canChangeLatency();
	
	/**
	 * Tempo in beats per minute.
	 */
	float getBPM();
	
	/**
	 * Sets the tempo in beats per minute.
	 */
	public int setBPM(float aBPM);
	
	/**
	 * Destructor.
	 */
	public void destroy();
	
	/**
	 * Returns whether the object has already been destroyed.
	 */
	public Boolean isDestroyed();
	
	/**
	 * Suggested block size for the audio API.
	 * 
	 * @return number of samples
	 */
	public int perfectBlocksize();

	/**
	 * Sets the audio block size.
	 * @param blockSize
	 * @return success
	 */
	public int setBlockSize(int blockSize);
	
	/**
	 * Get the current audio system type.
	 * 
	 * @return audio system type
	 */
	public int getAudioSystemType();


	/** Starts recording the output to a wave file.
	 *
	 * @param filePath The full file path to be written to.
	 * @return Success
	 */
	public int startRecording(String filePath);

	
	/** Stops the current recording.
	 */
	public int stopRecording();

	/**
	 * Kills all voices on high CPU load.
	 */
	public int killVoicesOnHighCPULoad(int status);

	/**
	 * Debug function to query the number of recorded bytes
	 */
	public int getRecordedBytes();
	

	/**
	 * Load patchData
	 * @param paramsVersion The version of the parameter set the patch was saved with
	 * @param params The patch's parameters, "key,value;key,value;..."
	 * @return return code
	 */
	public int loadPatch(int paramsVersion, String params);

	/**
	 * Host callback for current params count.
	 * @return return params count.
	 */
	public int getParamCount();

	/**
	 * Returns a summary of performance statistics.
	 */
	public String getStats();
	
	/**
	 * The flag and the returned status are plain ints whose meaning is set by the implementing
	 * engine.
	 */
	public int setProfilingFlag(int flag);
	
	/**
	 * Takes no index, unlike setParameter. Values for each parameter are read through
	 * getParameters.
	 */
	public float getParameter();
	

	//
	// MIDI methods
	//

	/**
	 * Send a 3 byte MIDI message.
	 * @return return code
	 */
	public int sendMidi(int status, int data1, int data2);
	
	
	//
	// Sub instance methods
	//
	
 	/**
	 * Notifies the engine that the app is in the background.
	 */
	public int notifyAppInBackground(int inBackground);
	
	 /**
	 * Connect the audio to another host instance.
	 */
	public int connectToHostInstance(String host, int port, String name);
	
	/**
	 * Get params default.
	 */
	public float[] getParamsDefault();
	
	
	/**
	 * Get params min.
	 */
	public float[] getParamsMin();

	/**
	 * Get params max.
	 */
	public float[] getParamsMax();
	
	/**
	 * Get param labels.
	 * @return return param labels.
	 */
	public String getParamLabels();

	/**
	 * Get params step.
	 * @return return params step.
	 */
	public float[] getParamsStep();
	
	/**
	 * Get params version.
	 * @return return params version.
	 */
	public int getParamsVersion();

	/**
	 * Sets the overall volume in dB.
	 */
	public int setVolume(float db);
	
	/**
	 * Demo mode set.
	 */
	public int setDemoMode(int aDemoMode);
	
	
	/**
	 * Takes an int mode and returns an int status code. The set of valid modes is defined by the
	 * implementation.
	 */
	public int setProcessingMode(int processingMode);
	
	/**
	 * Host callback for getParams.
	 * @return return params.
	 */
	public float[] getParameters();
	
	/**
	 * Host callback for get param version.
	 * @return return param version.
	 */
	public int getParameterVersion();
	
	/**
	 * Host callback for force a single parameter value.
	 */
	public int setParameter(int paramId, float value);
	
	/**
	 * Host callback for setParameter.
	 */
	public int setParameter(int paramId, float value, Boolean updateParam);
	
	/**
	 * Format param value.
	 * @param index index
	 * @param val val.
	 * @return return formatted param value.
	 */
	public String formatParamValue(int index, float val);

	/**
	 * Get param unit labels.
	 * @return return param unit labels.
	 */
	public String getParamUnitLabels();

	/**
	 * Get param group names.
	 * @return return param group names.
	 */
	public String getParamGroupNames();

	/**
	 * Get param enum strings.
	 * @return return param enum strings.
	 */
	public String getParamEnumStrings();

}
