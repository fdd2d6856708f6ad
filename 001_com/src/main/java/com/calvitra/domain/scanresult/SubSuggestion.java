/*
 * Groups the issue texts reported under one rule id with a hint and a start offset.
 * concatIssueText joins those texts into one display string, either quoted or plain.
 */
package com.calvitra.domain.scanresult;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class SubSuggestion {
    /**
     * Leaves issueText null, so setIssueText must run before concatIssueText is called.
     */
    public SubSuggestion(){}

    public SubSuggestion(String ruleId, String hint) {
        this.ruleId = ruleId;
        this.hint = hint;
        // Only this constructor starts issueText as an empty, mutable list.
        this.issueText = new ArrayList<>();
    }

    public String ruleId;
    public List<String> issueText;
    public String hint;

    public String concatIssueText(boolean formatted) {
        // LinkedHashSet drops repeats but keeps the order in which texts were first seen: ["a",
        // "b", "a"] becomes a, b.
        List<String> issuesWithoutDuplicates = new ArrayList<>(new LinkedHashSet<>(this.issueText));
        StringBuilder toReturn = new StringBuilder();

        for(int i= 0;i< issuesWithoutDuplicates.size();i++){
            String s = issuesWithoutDuplicates.get(i);
            // The separator goes before every item except the first, so an empty list gives "" and
            // one item gives no comma.
            if(i>0) toReturn.append(", ");
            // When formatted, each item is wrapped in double quotes, giving "a", "b"; otherwise
            // the result is a, b.
            if(formatted)toReturn.append("\"").append(s).append("\"");
            else toReturn.append(s);
        }
        return toReturn.toString();
    }

    public int start;

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public List<String> getIssueText() {
        return issueText;
    }

    public void setIssueText(List<String> issueText) {
        this.issueText = issueText;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }
}
