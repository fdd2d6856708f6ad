/*
 * JSON body answered to AJAX calls: a status code and a message for the user.
 */
package com.calvitra.domain;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class AjaxResponse {
	private Integer status;
	private String message;
}
