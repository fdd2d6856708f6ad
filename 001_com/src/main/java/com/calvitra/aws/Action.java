/*
 * Jackson-bound action of an email receipt: the S3 bucket and object key where the inbound email
 * was stored. Unknown JSON fields are ignored.
 */
package com.calvitra.aws;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Action {

	private String bucketName;
	private String objectKey;

	public String getBucketName() {
		return bucketName;
	}

	public void setBucketName(final String bucketName) {
		this.bucketName = bucketName;
	}

	public String getObjectKey() {
		return objectKey;
	}

	public void setObjectKey(final String objectKey) {
		this.objectKey = objectKey;
	}

	@Override
	public String toString() {
		return bucketName + "/" + objectKey;
	}
}
