/*
 * Publish.UploadPicture calls progress once per uploaded file, counting up from 1.
 */
package com.branovio.magic.data;

/**
 * Told how many pictures have been uploaded so far.
 */
public interface CallbackCount {
	void progress(int count);
}
