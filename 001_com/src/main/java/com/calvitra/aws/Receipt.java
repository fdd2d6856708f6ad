/*
 * Jackson-bound receipt of an inbound email notification; its Action locates the stored email in
 * S3. Unknown JSON fields are ignored.
 */
package com.calvitra.aws;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Receipt {

	private Action action;

	public Action getAction() {
		return action;
	}

	public void setAction(final Action action) {
		this.action = action;
	}
}
