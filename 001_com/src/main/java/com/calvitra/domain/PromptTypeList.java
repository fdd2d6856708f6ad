/*
 * One prompt type offered by the prompt editor: the enum name and the code (label) stored in
 * prompts.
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
public class PromptTypeList {
    private String name;
    private String code;
}
