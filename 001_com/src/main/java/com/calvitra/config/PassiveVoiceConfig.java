/*
 * Binds the passive-voice.* flags, such as passive-voice.passive-english-enabled, into a
 * component; unset flags stay false.
 */
package com.calvitra.config;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Getter
@Setter
@Component
@ConfigurationProperties("passive-voice")
public class PassiveVoiceConfig {
    private boolean passiveEnglishEnabled;
    private boolean passiveFrenchEnabled;
}
