/*
 * One chat message with its role, text, time and prompt type, stored as an element of
 * ChatSessionHistory's JSON list; unknown JSON keys are skipped when it is read back.
 */
package com.calvitra.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.sql.Timestamp;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChatHistory implements Serializable {

	@Getter @Setter
	private String role;
	
	@Getter @Setter
	private String message;
	
	@Getter @Setter
	private Timestamp timestamp;
	
	@Getter @Setter
	private String promptType;
	
}
