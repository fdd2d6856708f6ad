/*
 * Carries fourteen integer threshold settings, each with its own Lombok getter and setter, and
 * turns them into a Thresholds entity owned by a given User. An instance can come from the
 * builder, from the all-argument constructor, or from the no-argument constructor followed by
 * setters.
 */
package com.calvitra.domain.dto;

import com.calvitra.domain.Thresholds;
import com.calvitra.domain.User;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The all-argument constructor is declared next to the no-argument one because Lombok's builder
 * needs an all-argument constructor once another constructor exists.
 */
@Builder
@AllArgsConstructor()
@NoArgsConstructor()
@SuppressWarnings("PMD.TooManyMethods")
public class ThresholdDTO {
    @Getter
    @Setter
    private int longSentenceGood;
    @Getter
    @Setter
    private int longSentenceBad;
    @Getter
    @Setter
    private int avgSentenceGood;
    @Getter
    @Setter
    private int avgSentenceBad;
    @Getter
    @Setter
    private int passiveGood;
    @Getter
    @Setter
    private int passiveBad;
    @Getter
    @Setter
    private int readabilityGood;
    @Getter
    @Setter
    private int readabilityBad;
    @Getter
    @Setter
    private int longSentenceCutoff;
    @Getter
    @Setter
    private int veryLongSentenceCutoff;
    @Getter
    @Setter
    private int gradeLevelGood;
    @Getter
    @Setter
    private int gradeLevelBad;
    @Getter
    @Setter
    private int lixGood;
    @Getter
    @Setter
    private int lixBad;

   /**
    * Builds a new Thresholds holding the passed user and all fourteen values, read through the
    * getters, and the order of the builder calls has no effect. Any field never set keeps the int
    * default of 0, so a DTO made with no arguments gives thresholds that are all zero.
    */
   public Thresholds convertToThresholds(User user) {

       return Thresholds.builder()
               .user(user)
               .longSentenceGood(this.getLongSentenceGood())
               .longSentenceBad(this.getLongSentenceBad())
               .avgSentenceGood(this.getAvgSentenceGood())
               .avgSentenceBad(this.getAvgSentenceBad())
               .passiveGood(this.getPassiveGood())
               .passiveBad(this.getPassiveBad())
               .readabilityBad(this.getReadabilityBad())
               .readabilityGood(this.getReadabilityGood())
               .lixBad(this.getLixBad())
               .lixGood(this.getLixGood())
               .longSentenceCutoff(this.getLongSentenceCutoff())
               .veryLongSentenceCutoff(this.getVeryLongSentenceCutoff())
               .gradeLevelGood(this.getGradeLevelGood())
               .gradeLevelBad(this.getGradeLevelBad())
               .build();
    }
}
