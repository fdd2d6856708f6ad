/*
 * One failed share in a batch: target kind (USER or TEAM), target id and the error message.
 */
package com.calvitra.rag.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ShareErrorDTO {
	private String type;
	private Long id;
	private String message;
}
