/*
 * Receives encoded audio packets and takes back spent input arrays.
 */
package com.dravilix.encoder.codec.callback;

public interface AudioCallback
{

	boolean encode(int flags, int size, byte[] buffer,long pts,long dts);

	void recycle(byte[] buffer);
}
