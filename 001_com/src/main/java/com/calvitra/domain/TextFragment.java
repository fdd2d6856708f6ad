/*
 * JPA entity mapping a row of the text_scans table: a generated id plus a name and a content
 * string. Lombok supplies the no-argument constructor that JPA needs, the all-arguments
 * constructor that the builder uses, and per-field accessors.
 */
package com.calvitra.domain;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Table(name = "text_scans")
public class TextFragment {
  
  /**
   * The id is assigned from the text_scans_id_seq database sequence when the entity is persisted,
   * so it stays null before saving.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "text_scans_id_seq")
  @SequenceGenerator(name = "text_scans_id_seq", sequenceName = "text_scans_id_seq", allocationSize = 0)
  @Getter @Setter private Long id;
  @Getter @Setter private String textName;
  @Getter @Setter private String textContent;

}
