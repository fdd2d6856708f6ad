/*
 * Value object holding the display strings of a title area: icon, header logo, several styled text
 * pieces, a question and a version. Instances are built through Lombok's builder, and every field
 * has a getter and setter.
 */
package com.calvitra.domain;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Builder
public class Title {
  
  public static final String KEY = "title";

  @Getter @Setter
  private String icon;
  @Getter @Setter
  private String headerLogo;
  @Getter @Setter
  private String prefixText;
  @Getter @Setter
  private String normalText;
  @Getter @Setter
  private String boldText;
  @Getter @Setter
  private String colouredBoldText;
  @Getter @Setter
  private String question;
  @Getter @Setter
  private String version;

  /**
   * The builder uses this package-private constructor and passes the arguments by position, so
   * their order must stay aligned with the field order.
   */
  Title(String icon, String headerLogo, String prefixText, String normalText, String boldText, String colouredBoldText, 
               String question, String version){
    this.icon = icon;
    this.headerLogo = headerLogo;
    this.prefixText = prefixText;
    this.normalText = normalText;
    this.boldText = boldText;
    this.colouredBoldText = colouredBoldText;
    this.question = question;
    this.version = version;
  }
}
