/*
 * Lombok bean with a builder holding a team name, a user name and a miscellaneous string for
 * previewing a team import.
 */
package com.calvitra.domain;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class TeamImportPreview {

   String teamName;
   String userName;
   String miscellaneous;
}
