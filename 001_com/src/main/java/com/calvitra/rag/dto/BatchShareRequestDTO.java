package com.calvitra.rag.dto;

import com.calvitra.rag.domain.PermissionLevel;

import jakarta.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request DTO for batch share operations.
 * Allows sharing a collection with multiple users and/or teams at once.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BatchShareRequestDTO {

	/**
	 * List of user IDs to share with
	 */
	@NotNull
	@Builder.Default
	private List<Long> userIds = new ArrayList<>();

	/**
	 * List of team IDs to share with
	 */
	@NotNull
	@Builder.Default
	private List<Long> teamIds = new ArrayList<>();

	/**
	 * Permission level to grant to all recipients
	 */
	@NotNull
	private PermissionLevel permission;
}
