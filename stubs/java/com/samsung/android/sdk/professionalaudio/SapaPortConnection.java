// Stand-in for the Samsung Professional Audio SDK's SapaPortConnection: a connection from a source port to a
// destination port, by full port names.
package com.samsung.android.sdk.professionalaudio;

public final class SapaPortConnection {

	private final String mSourcePortName;
	private final String mDestinationPortName;

	public SapaPortConnection(String sourcePortName, String destinationPortName) {
		mSourcePortName = sourcePortName;
		mDestinationPortName = destinationPortName;
	}

	/** A port that is null (unknown to the framework) gives a null name. */
	public SapaPortConnection(SapaPort source, SapaPort destination) {
		this(source == null ? null : source.getFullName(), destination == null ? null : destination.getFullName());
	}

	public String getSourcePortName() {
		return mSourcePortName;
	}

	public String getDestinationPortName() {
		return mDestinationPortName;
	}
}
